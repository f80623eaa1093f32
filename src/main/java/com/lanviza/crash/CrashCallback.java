package com.lanviza.crash;

/**
 * Crash callback gets notified on "final" uncaught exception.
 *
 */
public interface CrashCallback {

    /**
     * Called when crash has been caused.
     *
     * @param thread     Thread
     * @param error      Error causing the crash
     */
    void onCrash(Thread thread, Throwable error);

}
