package com.lanviza.utils;

import android.util.Log;

import com.lanviza.Constants;

/**
 * Logs errors the SDK recovers from.
 */
public class ErrorLogger {
    /**
     * Logs at error level, where most recovered failures in these utils log at debug.
     */
    public static void log(String message, Throwable t) {
        Log.e(Constants.TAG, message, t);
    }
}
