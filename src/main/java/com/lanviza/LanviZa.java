package com.lanviza;

import android.content.Context;

import com.lanviza.session.SessionManager;

/**
 * The SDK's static front: one SessionManager serves every call.
 */
public class LanviZa {

    /**
     * Decides which log lines are recorded as log events.
     */
    public interface LogEventFilter {
        boolean accept(String level, String tag, String message);
    }

    /**
     * The manager behind begin and stop; the app reaches the other jobs through it.
     */
    public static final SessionManager manager = new SessionManager();

    /**
     * begin and stop only forward to manager.
     */
    public static void begin(Context context, String appToken) {
        manager.beginSession(context, appToken);
    }

    public static void stop() {
        manager.stopSession();
    }
}
