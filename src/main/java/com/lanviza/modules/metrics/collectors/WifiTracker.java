package com.lanviza.modules.metrics.collectors;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;

/**
 * Wifi state. Queues an event of type 4 when it differs from the last run. Data: "enabled",
 * "connected", and "ssid"/"rssi" (dBm) while connected.
 */
public class WifiTracker implements Runnable {

    public static final int EVENT_TYPE = 4;

    private final EventSink sink;
    private final WifiManager wifiManager;
    private EventMap last;

    public WifiTracker(EventSink sink, WifiManager wifiManager) {
        this.sink = sink;
        this.wifiManager = wifiManager;
    }

    @Override
    public void run() {
        if (wifiManager == null) {
            return;
        }

        EventMap data = new EventMap();
        boolean enabled = wifiManager.isWifiEnabled();
        // getConnectionInfo is only asked while wifi is enabled; otherwise connected is false.
        WifiInfo info = enabled ? wifiManager.getConnectionInfo() : null;
        // Either a completed supplicant handshake or a known network id counts as connected.
        boolean connected = info != null
                && (info.getSupplicantState() == SupplicantState.COMPLETED || info.getNetworkId() != -1);
        data.put("enabled", enabled);
        data.put("connected", connected);
        // ssid and rssi are only added while connected, so a disconnect removes them and queues an
        // event.
        if (connected) {
            if (info.getSSID() != null) {
                data.put("ssid", info.getSSID());
            }
            data.put("rssi", info.getRssi());
        }

        if (data.equals(last)) {
            return;
        }
        last = data;
        sink.addEvent(new Event(EVENT_TYPE, data));
    }
}
