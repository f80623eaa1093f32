package com.lanviza.modules.metrics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanviza.config.SdkConfig;
import com.lanviza.core.Module;
import com.lanviza.core.SdkContext;
import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The battery metric. While a session runs with the battery option on, the sticky battery intent
 * is read every second and an event of type 11 (data: "level" in percent, "charging") is queued
 * when the level or the charging state differs from the last one queued.
 */
public class MetricsModule extends Module {

    public static final int BATTERY_EVENT = 11;
    private static final long PERIOD_MS = 1000;

    private final SdkContext sdk;
    private Context context;
    private Timer timer;
    /**
     * -1 matches no real percentage, so the first reading of a session always queues an event.
     */
    private int lastLevel = -1;
    private boolean lastCharging = false;

    public MetricsModule(SdkContext sdk) {
        this.sdk = sdk;
    }

    @Override
    public void init(Context context) {
        // The application context, so the module does not hold on to an activity.
        Context app = (context == null) ? null : context.getApplicationContext();
        // Where getApplicationContext gives null, the given context is kept.
        this.context = (app != null) ? app : context;
    }

    @Override
    public synchronized void onSessionStarted(Context context, JSONObject response) {
        // A second session start keeps the running timer; reset must cancel it first.
        if (timer != null) {
            return;
        }
        // A daemon timer never keeps the process alive; delay 0 takes the first reading at once.
        timer = new Timer("lanviza-battery", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, 0, PERIOD_MS);
    }

    @Override
    public synchronized void reset() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The next session reports its first reading.
        lastLevel = -1;
    }

    /**
     * Runs on the timer thread; the lock shared with reset keeps a tick from overlapping it.
     */
    synchronized void sample() {
        SdkConfig config = sdk.getSdkConfig();
        // Checked every tick, so turning the battery option off stops events without stopping the
        // timer.
        if (context == null || config == null || !config.isBatteryEnabled() || !sdk.isSessionActive()) {
            return;
        }

        // A null receiver only reads the sticky intent, nothing is registered.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return;
        }
        // Example: level 45 on scale 200 gives 22; integer division rounds down.
        int percent = level * 100 / scale;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        if (percent == lastLevel && charging == lastCharging) {
            return;
        }
        EventSink queue = sdk.getEventQueue();
        if (queue == null) {
            return;
        }
        // Updated only once the event can be queued, so with no queue the change is reported on a
        // later tick.
        lastLevel = percent;
        lastCharging = charging;

        EventMap data = new EventMap();
        data.put("level", percent);
        data.put("charging", charging);
        queue.addEvent(new Event(BATTERY_EVENT, data));
    }
}
