/*
 * Holds a bitmap together with its ScreenLayout overlay as a read-only pair; either part may be
 * null, since the constructor stores whatever it gets.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;

import com.lanviza.utils.ScreenLayout;

public class CapturedFrame {
    private Bitmap bitmap = null;
    private ScreenLayout overlay = null;

    public CapturedFrame(Bitmap bitmap, ScreenLayout overlay) {
        this.bitmap = bitmap;
        this.overlay = overlay;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ScreenLayout getOverlay() {
        return overlay;
    }
}
