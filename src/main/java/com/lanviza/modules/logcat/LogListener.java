package com.lanviza.modules.logcat;

/**
 * Receives the log lines a LogReader reads, on the reader's own thread.
 */
public interface LogListener {

    /**
     * @param epochTimeMs when the line was logged, in ms since the epoch
     * @param level       one priority letter (V, D, I, W, E, F)
     */
    void onLog(long epochTimeMs, String level, String tag, String message);

    /**
     * Called at most once per reader, when it can no longer read; the reader's thread then ends.
     */
    void onError();
}
