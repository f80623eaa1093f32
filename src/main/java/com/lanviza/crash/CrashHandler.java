package com.lanviza.crash;

/**
 * The basic crash handler. Single part of the code responsible for
 * handling uncaught exceptions.
 *
 */
public class CrashHandler {

    // private fields
    private static Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Holds the handler that was "defaultHandler" before the latest swap (on the first swap, the
     * app's own handler), so the re-entrant path in handleUncaught has somewhere to go.
     */
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static CrashCallback callback;

    // marked on the crash. If we're being called again while it is set,
    // the crash is passed straight on to the previous crash handler.
    private static boolean handling = false;

    // crashes from all threads emit their callbacks here.
    private final static Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(final Thread thread, final Throwable error) {
            handleUncaught(thread, error);
        }

    };

    /**
     * Check if CrashHandler does already handle a crash inside it's previous
     * crash handler.
     *
     * @return true if CrashHandler handling crash
     */
    public static boolean isHandling() {
        return handling;
    }

    /**
     * Sets crash callback (sort of global listener) that's called on unhandled
     * exception.
     *
     * @param callback Crash handler callback
     */
    public static void setCallback(CrashCallback callback) {
        CrashHandler.callback = callback;

        // The identity check keeps repeated calls from capturing our own handler as the default,
        // which would loop a crash back into handleUncaught.
        if (Thread.getDefaultUncaughtExceptionHandler() != uncaughtHandler) {
            CrashHandler.previousHandler = CrashHandler.defaultHandler != null ? CrashHandler.defaultHandler : Thread.getDefaultUncaughtExceptionHandler();
            CrashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        }
    }

    /**
     * Restores back default exception handler, which resembles handler assigned
     * before we started handling unhandled exceptions.
     */
    public static void restoreDefaultHandler() {
        // Only restores when setCallback actually captured a handler; if the process started with
        // none, ours stays installed.
        if (defaultHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }

    private static void handleUncaught(final Thread thread, final Throwable error) {
        // Guards against a second crash raised from inside the callback or the default handler;
        // the flag is never cleared, so every later crash also takes this path.
        if (handling) {
            // if we're already handling a crash, we assume
            // something went wrong with our callback
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, error);
            }
            return;
        }

        // Set before the callback runs so that a crash raised while this one is handled lands in
        // the branch above instead of recursing.
        handling = true;

        try {
            if (callback != null) {
                callback.onCrash(thread, error);
            }
        } finally {
            // pass it on, even when the callback throws, to the handler that was the default
            // before we replaced it (above, in setCallback), if the process had one
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, error);
            }
        }
    }
}
