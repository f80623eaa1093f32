package com.lanviza.session;

import com.lanviza.upload.EventSink;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends each class name to the sink at most once, buffering names seen before a sink is attached.
 */
public class MethodRecorder {

    private volatile EventSink sink;
    private final HashSet<String> pendingMethods = new HashSet<String>();
    private final HashSet<String> recordedMethods = new HashSet<String>();


    /**
     * Attaches the event sink and sends any methods that were
     * recorded before it was available.
     */
    public void attachSink(EventSink sink)
    {
        this.sink = sink;

        // Drains the buffer under the same lock recordMethod uses to add, so names added
        // concurrently are not lost between the send and the clear.
        synchronized (pendingMethods)
        {
            if (pendingMethods.size() > 0)
            {
                for (String className : pendingMethods)
                    sendMethod(className);

                pendingMethods.clear();
            }
        }
    }

    void recordMethod(String className)
    {
        // There is no sink yet, so keep any such
        // method for later, upon when we have the sink. The check runs under the lock the drain
        // holds, so a name is either drained or sent directly.
        synchronized (pendingMethods) {
            if (this.sink == null) {
                pendingMethods.add(className);
                return;
            }
        }

        sendMethod(className);
    }

    /**
     * Duplicates are dropped here, so a name buffered before attach and recorded again afterwards
     * is sent only once.
     */
    private synchronized void sendMethod(String className) {
        // If this method has already been
        // recorded, not need to record it again
        if (recordedMethods.contains(className)) {
            return;
        }

        sink.addTypedEvent(27, "method", className);

        recordedMethods.add(className);
    }

    Set<String> getRecordedMethods() {
        return Collections.unmodifiableSet(this.recordedMethods);
    }

    Set<String> getPendingMethods() {
        return Collections.unmodifiableSet(this.pendingMethods);
    }
}
