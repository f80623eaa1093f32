package com.lanviza.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.lanviza.core.Module;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities: remembers the resumed one, reports pauses, resumes and screen
 * changes, and tells when the app goes to the background (its last started activity stops) and
 * comes back.
 */
public class SessionSink implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final Module listener;
    /**
     * A weak reference, so a finished activity is not kept alive by this sink.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private int startedCount = 0;
    /**
     * Starts false, so the app's first start does not report onForeground.
     */
    private boolean inBackground = false;

    public SessionSink(Context context, Module listener) {
        // Holds the application context, not the passed one, so no activity is retained through
        // it.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1 && inBackground) {
            inBackground = false;
            listener.onForeground(context);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        listener.onActivityResumed(activity);
        listener.onScreenChanged(activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the paused activity itself clears the reference, so a late pause cannot drop an
        // activity resumed since.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<Activity>(null);
        }
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at 0 in case a stop arrives without a counted start, such as an activity started
        // before this sink was registered.
        startedCount = Math.max(0, startedCount - 1);
        if (startedCount == 0) {
            inBackground = true;
            listener.onBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
