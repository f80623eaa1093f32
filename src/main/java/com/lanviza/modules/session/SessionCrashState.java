/*
 * Records in shared preferences that a crash happened and reports it on the next run. onCrash
 * stores a flag and the crash time. didLastSessionCrash reads the flag once, caches it in crashed
 * and removes the stored flag, so only the first read after a crash sees true. init performs that
 * first read, and reset or clearState force the cached answer to false.
 */
package com.lanviza.modules.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanviza.core.Module;
import com.lanviza.Constants;
import com.lanviza.modules.capture.CapturedFrame;

public class SessionCrashState extends Module {

    private static final String didCrashKey = "lanviza.didLastSessionCrash";
    private static final String crashTimeKey = "lanviza.lastSessionCrashedTime";

    private Boolean crashed = null;

    @Override
    public void init(Context context) {
        didLastSessionCrash(context);
    }

    @Override
    public void reset() {
        clearState();
    }

    @Override
    public void onCrash(Context context, CapturedFrame frame) {
        if (context == null) {
            Log.d(Constants.TAG, "onCrash: Context cannot be null");
            return;
        }
        // Clearing the cache makes the next didLastSessionCrash call in this process read the flag
        // stored below.
        crashed = null;
        // Unlike apply, commit writes synchronously, so both values are stored before onCrash
        // returns.
        getPreferences(context).edit()
                .putBoolean(didCrashKey, true)
                .putLong(crashTimeKey, System.currentTimeMillis())
                .commit();
    }

    public boolean didLastSessionCrash(Context context) {
        if (context == null) {
            Log.d(Constants.TAG, "didLastSessionCrash: Context cannot be null");
            return false;
        }
        if (crashed == null) {
            SharedPreferences preferences = getPreferences(context);
            crashed = preferences.getBoolean(didCrashKey, false);

            // Forget it
            preferences.edit().remove(didCrashKey).apply();
        }
        return crashed;
    }

    public long lastSessionCrashedTime(Context context) {
        if (context == null) {
            Log.d(Constants.TAG, "lastSessionCrashedTime: Context cannot be null");
            return -1;
        }
        // Returns -1 when no crash was ever recorded. The time is kept after the flag is removed,
        // so it can refer to an older crash.
        return getPreferences(context).getLong(crashTimeKey, -1);
    }


    public void clearState() {
        crashed = false;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences( "lanviza.preferences", Context.MODE_PRIVATE);
    }
}
