package com.lanviza.modules.metrics.collectors;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.core.SdkContext;
import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;

/**
 * Network traffic of the app's uid. Queues an event of type 6 with the bytes received ("rx") and
 * sent ("tx") since the last run when either is non-zero. The first run only records the starting
 * point; traffic while the session is not active moves the starting point without an event.
 */
public class DataTracker implements Runnable {

    public static final int EVENT_TYPE = 6;

    private final EventSink sink;
    private final SdkContext sdk;
    private final int uid = Process.myUid();
    /**
     * -1 marks "no reading yet". A real counter is never negative once UNSUPPORTED is excluded.
     */
    private long lastRx = -1;
    private long lastTx = -1;

    public DataTracker(EventSink sink, SdkContext sdk) {
        this.sink = sink;
        this.sdk = sdk;
    }

    @Override
    public void run() {
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return;
        }

        // Example: rx 1000 then 1500 gives rxDelta 500. The deltas are taken before the baseline
        // moves.
        long rxDelta = rx - lastRx;
        long txDelta = tx - lastTx;
        boolean first = lastRx < 0;
        // The baseline moves on every supported run, even when no event follows. Skipped traffic
        // is therefore never reported later.
        lastRx = rx;
        lastTx = tx;
        // A counter that went back (reset by the system) only moves the starting point.
        if (first || rxDelta < 0 || txDelta < 0 || (rxDelta == 0 && txDelta == 0) || !sdk.isSessionActive()) {
            return;
        }

        EventMap data = new EventMap();
        data.put("rx", rxDelta);
        data.put("tx", txDelta);
        sink.addEvent(new Event(EVENT_TYPE, data));
    }
}
