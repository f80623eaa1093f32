package com.lanviza.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.StubTestBase;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.stubs.StubServer;
import com.lanviza.utils.Keys;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

@Config(shadows = MetricsTest.ShadowUidTraffic.class)
public class MetricsTest extends StubTestBase {

    /** The app's traffic counters, unsupported in Robolectric: 100 bytes more each way per reading. */
    @Implements(TrafficStats.class)
    public static class ShadowUidTraffic {
        /**
         * Starts at 1000. Each rx read adds 100, and tx returns the current value, so two readings
         * differ by 100.
         */
        static long bytes = 1000;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return bytes += 100;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return bytes;
        }
    }

    /** The data of the session's first event of this type holding key=value (any for a null key), or null. */
    private JSONObject data(int type, String key, Object value) {
        for (JSONObject event : stub.events(stub.sessionTokens().get(0))) {
            JSONObject data = event.optJSONObject("data");
            // The first event of the type wins. With a null key, any event of that type matches.
            // Values are compared as strings.
            if (event.optInt("type") == type && (key == null || String.valueOf(value).equals(String.valueOf(data.opt(key))))) {
                return data;
            }
        }
        return null;
    }

    @Test
    public void collectorsQueueTheirReadings() throws Exception {
        // Enables each collector whose reading is checked below.
        stub.settings().options = "wifi,phone-signal,network,battery,user-interactions,video,x-enabled-metrics=motion";
        // the device: a battery, an accelerometer, the app's task
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The app's task, whose class name the type 7 event must report.
        task.baseActivity = task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        SessionManager manager = beginStarted();
        // The sensor event is sent only after a listener is registered, otherwise it would reach
        // no one.
        await(() -> !shadowOf(sensors).getListeners().isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2f, 9.5f}).build());
        await(() -> {
            manager.flushEvents();
            // rx of 100 is the difference between two readings of the shadow counter.
            return data(9, "z", 9.5) != null && data(6, "rx", 100) != null && data(8, "frameType", 0) != null;
        });
        assertTrue(data(2, null, null).has(Keys.memoryMetric));
        assertEquals(true, data(3, null, null).get("connected"));
        assertEquals(true, data(4, null, null).get("enabled"));
        // the example app does not ask for READ_PHONE_STATE
        assertTrue(hasEvent(16, "type", 10));
        assertEquals(activity.getComponentName().getClassName(), data(7, null, null).get(Keys.classNameKey));
        assertEquals(40, data(11, null, null).get("level"));
        // unchanged readings queue nothing more
        assertEquals(2, stub.events(stub.sessionTokens().get(0)).stream().filter(e -> e.optInt("type") == 11 || e.optInt("type") == 4).count());
    }

    @Test
    public void appCallsActivitiesAndTouchesBecomeEvents() {
        // "gps" lets the location update become an event.
        stub.settings().options = "gps";
        SessionManager manager = beginStarted();
        Location location = new Location("gps");
        location.setLatitude(52.5);
        manager.updateLocation(location);
        manager.addAudioSample(new AudioSample(new byte[]{1, 2, 3}, "audio/aac", 1234));

        Intent intent = new Intent("com.example.OPEN").addCategory("com.example.LIST").putExtra("item", 7);
        Activity opened = Robolectric.buildActivity(Activity.class, intent).setup().get();
        TextView plain = new TextView(opened);
        View secret = new View(opened);
        LinearLayout layout = new LinearLayout(opened);
        // Both views are 100 by 100, so the touch at +50 lands inside each.
        layout.addView(plain, 100, 100);
        layout.addView(secret, 100, 100);
        opened.setContentView(layout);
        // A touch on a registered secure view is recorded without its coordinates.
        manager.registerSecureView(secret);
        // touches count once the next scan hooked the window
        await(() -> {
            touch(plain);
            touch(secret);
            manager.flushEvents();
            return data(26, "view", View.class.getName()) != null && data(26, "view", TextView.class.getName()) != null;
        });
        assertTrue(data(26, "view", TextView.class.getName()).has("x"));
        assertFalse(data(26, "view", View.class.getName()).has("x"));

        JSONObject opening = data(21, Keys.encodedAF, "com.example.OPEN");
        assertEquals(Activity.class.getName(), opening.opt(Keys.encodedAC));
        // Categories and extra keys are sent, not the extra values.
        assertEquals("[\"com.example.LIST\"]", String.valueOf(opening.opt(Keys.encodedB)));
        assertEquals("[\"item\"]", String.valueOf(opening.opt(Keys.encodedC2)));
        assertEquals(52.5, data(10, null, null).opt("latitude"));
        StubServer.Request audio = stub.requests(StubServer.AUDIO).get(0);
        assertArrayEquals(new byte[]{1, 2, 3}, audio.body);
        // Audio goes up under the session token, with the format as a parameter.
        assertEquals(stub.sessionTokens().get(0) + " audio/aac", audio.token + " " + audio.params.get("format"));
    }

    private static void touch(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // Dispatched from the root view at the view's centre, the way a real touch arrives.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50, 0));
    }
}
