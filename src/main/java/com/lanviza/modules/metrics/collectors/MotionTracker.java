package com.lanviza.modules.metrics.collectors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;

/**
 * The accelerometer. Queues an event of type 9 with the latest "x", "y", "z" (m/s^2) when they
 * differ from the last run. The listener is registered on the first run and unregisters itself
 * once no run came for IDLE_MS (the collectors were paused or stopped); the next run registers it
 * again.
 */
public class MotionTracker implements Runnable, SensorEventListener {

    public static final int EVENT_TYPE = 9;
    private static final long IDLE_MS = 5000;

    private final EventSink sink;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private boolean registered = false;
    /**
     * Read in onSensorChanged on the sensor thread to detect that runs have stopped.
     */
    private volatile long lastRunMs = 0;
    private volatile float[] latest;
    private float[] lastSent;

    public MotionTracker(EventSink sink, SensorManager sensorManager) {
        this.sink = sink;
        this.sensorManager = sensorManager;
        this.sensor = (sensorManager == null) ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public void run() {
        lastRunMs = SystemClock.elapsedRealtime();
        synchronized (this) {
            if (!registered && sensor != null) {
                // registerListener returns false on failure. registered then stays false, and the
                // next run tries again.
                registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        float[] values = latest;
        // Equal x, y and z to the last sent values queue nothing. Before the first sensor reading
        // there is nothing to send.
        if (values == null || (lastSent != null && values[0] == lastSent[0]
                && values[1] == lastSent[1] && values[2] == lastSent[2])) {
            return;
        }
        lastSent = values;

        EventMap data = new EventMap();
        data.put("x", values[0]);
        data.put("y", values[1]);
        data.put("z", values[2]);
        sink.addEvent(new Event(EVENT_TYPE, data));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values != null && event.values.length >= 3) {
            // A new array per reading, so run() never sees a half-written triple.
            latest = new float[]{event.values[0], event.values[1], event.values[2]};
        }
        // Unregistering here stops sensor work while no runs come. Without it the listener would
        // stay registered after the collectors pause.
        if (SystemClock.elapsedRealtime() - lastRunMs > IDLE_MS) {
            synchronized (this) {
                sensorManager.unregisterListener(this);
                registered = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // only the values are tracked
    }
}
