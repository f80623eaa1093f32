/*
 * Callbacks that the capture strategies report to. onCaptured gets a drawn frame with optional
 * layout, texts and targets, or four nulls when nothing could be drawn; onScreenshot gets an
 * externally supplied bitmap with elapsed milliseconds.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.utils.ScreenLayout;

import java.util.List;
import java.util.Set;

public interface CaptureListener {
    void onEvent(CaptureEvent event, long time);
    void onScreenshot(Bitmap bitmap, long time);
    void onCaptured(Bitmap bitmap, ScreenLayout layout, Set<String> texts, List<ViewTarget> targets);

    /**
     * Called by ScreenshotCapturer.
     */
    SurfaceHolder wrapHolder(SurfaceHolder holder);
};
