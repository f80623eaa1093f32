/*
 * Chooses how screenshots are taken and runs that choice on the current root views. The
 * constructor builds a ScreenshotCapturer configured from SdkConfig according to the Mode. It then
 * picks the delegate strategy: UnityCapture when the class named by Keys.UNITY_PLAYER_CLASS loads,
 * a no-op when the plugin class is found, and the capturer otherwise. setExternalCapture can later
 * replace the delegate, and deliverBitmap passes bitmaps on only while that external delegate is
 * installed. captureScreen reads the root views and runs the delegate either immediately or on the
 * main looper.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.config.SdkConfig;
import com.lanviza.session.SessionSink;
import com.lanviza.utils.Keys;
import com.lanviza.utils.RootViews;

public class CaptureManager {

    public static enum Mode {
        SINGLE_USE, MULTIPLE_USE;

        public static Mode parse(String value) {
            // Enum.valueOf throws IllegalArgumentException for a name that matches no constant and
            // NullPointerException for null.
            return Enum.valueOf(Mode.class, value);
        }

        public static Mode[] copyValues() {
            // Callers get their own array, so changing it cannot affect later calls.
            return values().clone();
        }
    }

    /**
     * Its capture does nothing, so while it is the delegate captureScreen never calls the listener
     * for non-empty roots.
     */
    private static ScreenshotStrategy NOOP_STRATEGY = new ScreenshotStrategy() {
        @Override
        public void capture(View[] roots) {

        }
    };

    private final ScreenshotStrategy capturer;
    private final CaptureListener callback;

    /**
     * The field starts as NOOP_STRATEGY. The constructor always sets it, and setExternalCapture
     * may replace it afterwards.
     */
    private ScreenshotStrategy delegate = NOOP_STRATEGY;

    public CaptureManager(final Mode mode, SdkConfig config, SessionSink sink, SecureViewRegistry viewHider,
                          CaptureListener callback) {

        Class<?> unityPlayerClass = null;

        // A missing class is not an error here: the exception is swallowed and unityPlayerClass
        // stays null.
        try {
            unityPlayerClass = Class.forName(Keys.UNITY_PLAYER_CLASS);
            Log.d(Constants.TAG, "unityPlayerClass was found.");
        } catch (ClassNotFoundException e) { }

        final ScreenshotCapturer capturer = new ScreenshotCapturer(viewHider, callback);

        switch (mode) {
            case MULTIPLE_USE:
                capturer.setEditTextMode(config.isEditTextMode());
                capturer.setInvalidateBackgrounds(config.shouldInvalidateBackgrounds());
                capturer.setInvalidateNativeScript(config.shouldInvalidateNativeScript());
                capturer.setRefreshAppBar(config.shouldRefreshAppBar());
                capturer.setCollectTexts(config.shouldCollectTexts());
                capturer.setCollectLayout(config.shouldCollectLayout());
                break;
            // SINGLE_USE copies only three flags, so editTextMode, invalidateNativeScript and
            // refreshAppBar keep the capturer's false defaults.
            case SINGLE_USE:
                capturer.setInvalidateBackgrounds(config.shouldInvalidateBackgrounds());
                capturer.setCollectLayout(config.shouldCollectLayout());
                capturer.setCollectTexts(config.shouldCollectTexts());
                break;
        }

        this.capturer = capturer;

        // The order of these checks decides precedence: when both classes are present,
        // UnityCapture wins over the no-op.
        if (unityPlayerClass != null) {
            this.delegate = new UnityCapture(unityPlayerClass, sink, capturer, callback);
        } else if (isFlutterPresent()) {
            // with Flutter present, nothing is captured by default
            this.delegate = NOOP_STRATEGY;
        } else {
            this.delegate = capturer;
        }

        this.callback = callback;
    }

    public void captureScreen(boolean looper) {
        final View[] views = RootViews.getRootViews();

        // This happens on the calling thread even when looper is true, so the listener hears about
        // empty roots at once.
        if (views == null || views.length == 0) {
            // no root views to capture
            callback.onCaptured(null, null, null, null);
            return;
        }

        // capture on the main thread if requested
        if (looper) {
            final Handler mainLoop = new Handler(Looper.getMainLooper());
            mainLoop.post(new Runnable() {
                @Override
                public void run() {
                    // The runnable reads the delegate field when it runs, not when it is posted,
                    // so a setExternalCapture call in between changes which strategy captures.
                    delegate.capture(views);
                }
            });
        } else {
            this.delegate.capture(views);
        }
    }

    public void setExternalCapture(Runnable action) {
        // The fallback is always the configured capturer, not the delegate being replaced, even
        // when that delegate was UnityCapture or the no-op.
        this.delegate = new ExternalCapture(action, capturer, callback);
    }

    public boolean deliverBitmap(final Bitmap bitmap) {
        // Without an ExternalCapture delegate the bitmap is dropped and false tells the caller so.
        if (delegate instanceof ExternalCapture) {
            ((ExternalCapture) delegate).onBitmap(bitmap);
            return true;
        }
        return false;
    }

    private boolean isFlutterPresent() {
        try {
            Class.forName(Keys.FLUTTER_PLUGIN_CLASS);
            Log.d(Constants.TAG, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException e) { }
        return false;
    }}
