package com.lanviza.modules.metrics.collectors;

import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts sent frames and their bytes per frame type (0 is a screenshot). Each run queues one event
 * of type 8 per frame type sent since the last run. Data: "frameType", "frames", "bytes".
 */
public class FrameTracker implements Runnable {

    public static final int EVENT_TYPE = 8;

    private final EventSink sink;
    // frame type -> {frames, bytes} since the last run
    private Map<Integer, long[]> counts = new TreeMap<>();

    public FrameTracker(EventSink sink) {
        this.sink = sink;
    }

    public synchronized void record(int type, int bytes) {
        long[] count = counts.get(type);
        if (count == null) {
            count = new long[2];
            counts.put(type, count);
        }
        count[0]++;
        count[1] += bytes;
    }

    @Override
    public void run() {
        Map<Integer, long[]> sent;
        // The map is swapped under the lock and sent outside it. A record() during sending lands
        // in the new map, so it is counted in the next run.
        synchronized (this) {
            if (counts.isEmpty()) {
                return;
            }
            sent = counts;
            counts = new TreeMap<>();
        }

        // TreeMap order: one event per frame type, in ascending type order.
        for (Map.Entry<Integer, long[]> entry : sent.entrySet()) {
            EventMap data = new EventMap();
            data.put("frameType", entry.getKey());
            data.put("frames", entry.getValue()[0]);
            data.put("bytes", entry.getValue()[1]);
            sink.addEvent(new Event(EVENT_TYPE, data));
        }
    }
}
