package com.lanviza.modules.logcat;

import android.util.Log;

import com.lanviza.Constants;

/**
 * Reads log lines on its own thread and hands them to a LogListener. A paused reader keeps reading
 * but drops what it reads, so nothing piles up; a stopped reader ends its thread and cannot be
 * started again.
 */
public abstract class LogReader {

    protected final LogListener listener;

    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    /**
     * Guarded by this object's lock, unlike the volatile flags.
     */
    private boolean errorReported = false;
    private Thread thread;

    protected LogReader(LogListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the reading thread; later calls, and calls after stop, do nothing.
     */
    public synchronized void start() {
        if (thread != null || stopped) {
            return;
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    read();
                } catch (Throwable t) {
                    // A failure caused by stop closing the stream is expected and not logged.
                    if (!stopped) {
                        Log.e(Constants.TAG, "Log reader failed", t);
                    }
                }
                // Reading only ends on its own when it failed; reportError ignores a stopped reader.
                reportError();
                // close runs here as well as in stop, so implementations must tolerate being
                // called twice.
                close();
            }
        }, getThreadName());
        // Daemon, so a blocked read never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends reading for good. Safe to call from the reader's own thread (for example from onError).
     */
    public void stop() {
        Thread current;
        synchronized (this) {
            if (stopped) {
                return;
            }
            // Set before close, so when the read breaks the thread sees a stop, not a failure.
            stopped = true;
            current = thread;
        }

        close();
        // The thread does not interrupt itself when stop is called from onError on the reader's
        // thread.
        if (current != null && current != Thread.currentThread()) {
            current.interrupt();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    protected boolean isStopped() {
        return stopped;
    }

    /**
     * Reads until stopped or until reading fails; runs on the reader's thread. Returning while not
     * stopped counts as a failure.
     */
    protected abstract void read() throws Exception;

    /**
     * Releases what read() blocks on (stream, process), so its thread can end.
     */
    protected abstract void close();

    protected abstract String getThreadName();

    /**
     * Hands a line to the listener unless the reader is paused or stopped.
     */
    protected void deliver(long epochTimeMs, String level, String tag, String message) {
        if (paused || stopped) {
            return;
        }

        // A throwing listener loses only that line; reading goes on.
        try {
            listener.onLog(epochTimeMs, level, tag, message);
        } catch (Throwable t) {
            Log.e(Constants.TAG, "Log listener failed", t);
        }
    }

    /**
     * Tells the listener once that reading failed, unless the reader was stopped.
     */
    protected void reportError() {
        synchronized (this) {
            // Checked under the same lock as stop, so a stop that finished first suppresses
            // onError.
            if (stopped || errorReported) {
                return;
            }
            errorReported = true;
        }

        try {
            listener.onError();
        } catch (Throwable t) {
            Log.e(Constants.TAG, "Log listener failed on error", t);
        }
    }
}
