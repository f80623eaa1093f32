package com.lanviza.modules.metrics.collectors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;

/**
 * The active network. Queues an event of type 3 when it differs from the last run. Data:
 * "connected", and "type"/"subtype" (the network's type names) when a network is active.
 */
public class ConnectivityTracker implements Runnable {

    public static final int EVENT_TYPE = 3;

    private final EventSink sink;
    private final ConnectivityManager connectivityManager;
    private EventMap last;

    public ConnectivityTracker(EventSink sink, ConnectivityManager connectivityManager) {
        this.sink = sink;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void run() {
        if (connectivityManager == null) {
            return;
        }

        EventMap data = new EventMap();
        // A null NetworkInfo means no active network: "connected" is false and type and subtype
        // are left out.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        data.put("connected", info != null && info.isConnected());
        if (info != null) {
            data.put("type", info.getTypeName());
            // The subtype name can be null, for example on networks without a subtype. It is then
            // left out rather than stored as null.
            if (info.getSubtypeName() != null) {
                data.put("subtype", info.getSubtypeName());
            }
        }

        // The first run always queues an event, because nothing has been recorded yet.
        if (data.equals(last)) {
            return;
        }
        last = data;
        sink.addEvent(new Event(EVENT_TYPE, data));
    }
}
