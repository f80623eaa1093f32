package com.lanviza.modules.logging;

import com.lanviza.core.Module;
import com.lanviza.core.SdkContext;
import com.lanviza.events.Event;
import com.lanviza.utils.StackTraceUtils;

import java.util.HashMap;

/**
 * Queues the exceptions and errors the app logs as type-22 events with their message and stack
 * trace. Events queued before a session starts are sent once it does.
 */
public class LoggingModule extends Module {

    static final int EVENT_TYPE = 22;

    private final SdkContext sdk;

    public LoggingModule(SdkContext sdk) {
        this.sdk = sdk;
    }

    @Override
    public void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        // An exception without a message is named by its class.
        String message = throwable.getMessage();
        if (message == null) {
            message = throwable.getClass().getName();
        }
        queue(message, StackTraceUtils.getStackTraceString(throwable), true);
    }

    /**
     * The stack trace is the caller's, taken where the error was logged.
     */
    @Override
    public void logError(String message) {
        if (message == null) {
            return;
        }
        // The trace's top frame is logError itself, with the caller below it.
        queue(message, StackTraceUtils.getStackTraceString(new Throwable(message)), false);
    }

    private void queue(String message, String stackTrace, boolean isException) {
        HashMap<String, Object> data = new HashMap<String, Object>(3);
        data.put("message", message);
        data.put("stackTrace", stackTrace);
        // isException tells thrown exceptions from logged errors, which share type 22.
        data.put("isException", isException);
        sdk.getEventQueue().addEvent(new Event(EVENT_TYPE, data));
    }
}
