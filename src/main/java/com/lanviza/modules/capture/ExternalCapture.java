/*
 * Takes screenshots by running a caller's action. The caller later hands the bitmap back through
 * onBitmap, which reports it with the time elapsed since the action started. If the action throws,
 * the fallback strategy captures the roots instead.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;

public class ExternalCapture implements ScreenshotStrategy {

    private long startTime = 0;
    private final Runnable action;
    private final ScreenshotStrategy fallback;
    private final CaptureListener callback;

    public ExternalCapture(Runnable action, ScreenshotStrategy fallback, CaptureListener callback) {
        this.action = action;
        this.fallback = fallback;
        this.callback = callback;
    }

    @Override
    public void capture(View[] roots) {
        try {
            // The start time is taken before the action runs, so the reported time includes the
            // action itself. For example, a start at 1000 ms and a bitmap at 1250 ms give 250.
            startTime = System.currentTimeMillis();
            action.run();
        } catch (Throwable t) {
            Log.e(Constants.TAG, "Error during taking screenshots by external provider.", t);
            // Only a throw from the action switches to the fallback. An action that returns
            // normally but never delivers a bitmap produces no callback.
            fallback.capture(roots);
        }
    }

    public void onBitmap(Bitmap bitmap) {
        callback.onScreenshot(bitmap, System.currentTimeMillis() - startTime);
    }
}
