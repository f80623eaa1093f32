package com.lanviza.modules.metrics.collectors;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;

import java.util.List;

/**
 * The device location. Queues an event of type 10 when it differs from the last one queued. Data:
 * "latitude", "longitude", "accuracy" (m), "altitude" (m), "speed" (m/s), "time" (fix time, epoch
 * ms). The location is the one the app last set, or before that the newest last known fix of the
 * enabled providers.
 */
public class LocationTracker implements Runnable {

    public static final int EVENT_TYPE = 10;

    private final EventSink sink;
    private final LocationManager locationManager;
    /**
     * volatile because setLocation may be called from any thread while the collector thread reads
     * it.
     */
    private volatile Location location;
    private EventMap last;

    public LocationTracker(EventSink sink, LocationManager locationManager) {
        this.sink = sink;
        this.locationManager = locationManager;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * synchronized because the app may call update() while the collector thread runs it, and both
     * read and write last.
     */
    public synchronized void update() {
        // A location set by the app always wins. System fixes are only used until one is set.
        Location current = (location != null) ? location : lastKnownLocation();
        if (current == null) {
            return;
        }

        EventMap data = new EventMap();
        data.put("latitude", current.getLatitude());
        data.put("longitude", current.getLongitude());
        data.put("accuracy", current.getAccuracy());
        data.put("altitude", current.getAltitude());
        data.put("speed", current.getSpeed());
        // The fix time is part of the data, so a new fix at the same position still counts as a
        // change.
        data.put("time", current.getTime());

        if (data.equals(last)) {
            return;
        }
        last = data;
        sink.addEvent(new Event(EVENT_TYPE, data));
    }

    @Override
    public void run() {
        update();
    }

    private Location lastKnownLocation() {
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        try {
            // getProviders(true) lists only enabled providers. The fix with the latest getTime()
            // is kept.
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
        } catch (SecurityException ignored) {
            // no location permission
        }
        return newest;
    }
}
