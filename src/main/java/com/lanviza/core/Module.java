package com.lanviza.core;

import android.app.Activity;
import android.content.Context;

import com.lanviza.modules.capture.CapturedFrame;

import org.json.JSONObject;

import java.io.File;

/**
 * A part of the SDK that follows the session's life. Every hook does nothing unless overridden.
 */
public abstract class Module {

    /**
     * Called when a session starts.
     */
    public void init(Context context) {
    }

    /**
     * Called when the session stops.
     */
    public void reset() {
    }

    /**
     * Called with the server's answer once a session has started.
     */
    public void onSessionStarted(Context context, JSONObject response) {
    }

    public void onCrash(Context context, CapturedFrame frame) {
    }

    /**
     * Called when the server could not be reached.
     */
    public void onOffline() {
    }

    /**
     * The base class drops the throwable, message or file; only a module that overrides these
     * keeps them.
     */
    public void logException(Throwable throwable) {
    }

    public void logError(String message) {
    }

    public void attachFile(File file) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onBackground() {
    }

    public void onForeground(Context context) {
    }

    public void onScreenChanged(String name) {
    }
}
