package com.lanviza;

/**
 * Values shared across the SDK.
 */
public class Constants {
    /**
     * Tag of every log line the SDK writes; the log reader drops lines with it.
     */
    public static final String TAG = "LanviZa";
}
