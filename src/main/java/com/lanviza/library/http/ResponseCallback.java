package com.lanviza.library.http;

/**
 * Hears how a request ended. Every method does nothing unless overridden; onFinish follows either
 * onSuccess or onFailure.
 */
public class ResponseCallback {
    public void onSuccess(String response) {
    }

    /**
     * @param response the server's answer, or null when none arrived
     */
    public void onFailure(Throwable error, String response) {
    }

    /**
     * ServerApi calls this from a finally block, so it runs even when onSuccess or onFailure
     * throws.
     */
    public void onFinish() {
    }
}
