package com.lanviza.modules.logcat;

import com.lanviza.Constants;

/**
 * Drops log lines that must not be recorded: the SDK's own lines and lines without tag or message.
 */
public class LogFilter {

    public boolean accept(String level, String tag, String message) {
        if (tag == null || message == null) {
            return false;
        }

        // Lines under the SDK's own tag are dropped, so the SDK does not record its own logging.
        return !Constants.TAG.equals(tag);
    }
}
