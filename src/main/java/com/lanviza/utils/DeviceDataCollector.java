package com.lanviza.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanviza.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Describes the device a session runs on.
 */
public class DeviceDataCollector {

    /**
     * Never returns null. On a JSONException the object holds only the fields put before the
     * failure.
     */
    public JSONObject collect(Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("model", Build.MODEL);
            data.put("brand", Build.BRAND);
            data.put("device", Build.DEVICE);
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("sdkInt", Build.VERSION.SDK_INT);
            data.put("locale", Locale.getDefault().toString());
            data.put("timeZone", TimeZone.getDefault().getID());
            data.put("cpuCores", Runtime.getRuntime().availableProcessors());
            // In bytes. This is the heap limit of this process, not the device's RAM.
            data.put("maxMemory", Runtime.getRuntime().maxMemory());
            // Without a context the three screen fields are left out.
            if (context != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Pixels for the current orientation, so width and height swap when the device
                // rotates.
                data.put("screenWidth", metrics.widthPixels);
                data.put("screenHeight", metrics.heightPixels);
                data.put("screenDensity", metrics.densityDpi);
            }
        } catch (JSONException e) {
            Log.d(Constants.TAG, "Could not collect device data", e);
        }
        return data;
    }
}
