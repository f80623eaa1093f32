package com.lanviza.modules.metrics.collectors;

import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;

/**
 * Cellular state. Queues an event of type 5 when it differs from the last run. Data: "operator"
 * (network operator name), "networkType" (TelephonyManager.NETWORK_TYPE_*), "signal" (level 0-4,
 * Android 9 and later). A value the app may not read (SecurityException) is left out.
 */
public class PhoneStateTracker implements Runnable {

    public static final int EVENT_TYPE = 5;

    private final EventSink sink;
    private final TelephonyManager telephonyManager;
    private EventMap last;

    public PhoneStateTracker(EventSink sink, TelephonyManager telephonyManager) {
        this.sink = sink;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void run() {
        if (telephonyManager == null) {
            return;
        }

        // Each value has its own try, so one denied permission does not drop the others.
        EventMap data = new EventMap();
        try {
            String operator = telephonyManager.getNetworkOperatorName();
            if (operator != null) {
                data.put("operator", operator);
            }
        } catch (SecurityException ignored) {
            // not readable without permission
        }
        try {
            data.put("networkType", telephonyManager.getNetworkType());
        } catch (SecurityException ignored) {
            // READ_PHONE_STATE is required from Android 11
        }
        // getSignalStrength needs Android 9 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                SignalStrength signal = telephonyManager.getSignalStrength();
                if (signal != null) {
                    data.put("signal", signal.getLevel());
                }
            } catch (SecurityException ignored) {
                // not readable without permission
            }
        }

        // With every value unreadable, nothing is queued and last stays unchanged.
        if (data.isEmpty() || data.equals(last)) {
            return;
        }
        last = data;
        sink.addEvent(new Event(EVENT_TYPE, data));
    }
}
