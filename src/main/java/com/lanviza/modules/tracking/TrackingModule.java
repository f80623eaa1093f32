package com.lanviza.modules.tracking;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.core.Module;
import com.lanviza.core.SdkContext;
import com.lanviza.events.Event;
import com.lanviza.utils.Keys;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;

/**
 * While a session is active, queues a type-21 event for each resumed activity naming it and the
 * intent that opened it: the calling activity (only set for startActivityForResult), the intent's
 * type, action, categories and extras keys. Absent values are left out.
 */
public class TrackingModule extends Module {

    static final int EVENT_TYPE = 21;

    private final SdkContext sdk;

    public TrackingModule(SdkContext sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Activities resumed outside an active session are not recorded.
        if (activity == null || !sdk.isSessionActive()) {
            return;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        // The Keys.encoded* names are the event's field keys. Only their presence depends on the
        // intent.
        data.put(Keys.encodedAC, activity.getClass().getName());

        ComponentName caller = activity.getCallingActivity();
        if (caller != null) {
            data.put(Keys.encodedAD, caller.getClassName());
        }

        Intent intent = activity.getIntent();
        if (intent != null) {
            putIfSet(data, Keys.encodedAE, intent.getType());
            putIfSet(data, Keys.encodedAF, intent.getAction());

            Set<String> categories = intent.getCategories();
            if (categories != null) {
                // Categories go as a JSON array of names. The order follows the set's iteration
                // order.
                data.put(Keys.encodedB, new JSONArray(categories));
            }

            // Reading the extras unparcels them, which throws for classes this process can't load.
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Only the extras keys are recorded, never their values.
                    data.put(Keys.encodedC2, new JSONArray(extras.keySet()));
                }
            } catch (RuntimeException e) {
                // A failing extras read only drops the keys. The event is still queued with the
                // other fields.
                Log.w(Constants.TAG, "Could not read the extras of " + activity.getClass().getName(), e);
            }
        }

        sdk.getEventQueue().addEvent(new Event(EVENT_TYPE, data));
    }

    private static void putIfSet(HashMap<String, Object> data, String key, String value) {
        if (value != null) {
            data.put(key, value);
        }
    }
}
