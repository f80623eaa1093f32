package com.lanviza.modules.metrics.collectors;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Build;

import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;
import com.lanviza.utils.Keys;

import java.util.List;

/**
 * The top activity of the app's front task. Queues an event of type 7 when it differs from the
 * last run. Data: "taskName" (class of the task's root activity), "packageName" and "className" of
 * the top activity.
 */
public class ActivityStateTracker implements Runnable {

    public static final int EVENT_TYPE = 7;

    private final EventSink sink;
    private final ActivityManager activityManager;
    private EventMap last;

    public ActivityStateTracker(EventSink sink, ActivityManager activityManager) {
        this.sink = sink;
        this.activityManager = activityManager;
    }

    @Override
    public void run() {
        // With no ActivityManager every run does nothing and no event is ever queued.
        if (activityManager == null) {
            return;
        }

        ComponentName[] task = topTask();
        // The top activity is required, since packageName and className come from it. The base
        // activity may be null, and then taskName is left out.
        if (task == null || task[1] == null) {
            return;
        }

        EventMap data = new EventMap();
        if (task[0] != null) {
            data.put(Keys.taskNameKey, task[0].getClassName());
        }
        data.put(Keys.packageNameKey, task[1].getPackageName());
        data.put(Keys.classNameKey, task[1].getClassName());

        // Only a change of task or top activity queues an event, so repeated runs on the same
        // screen send nothing.
        if (data.equals(last)) {
            return;
        }
        last = data;
        sink.addEvent(new Event(EVENT_TYPE, data));
    }

    /**
     * Base and top activity of the first running task, from getRunningTasks, or from the app's
     * own tasks (Android 6 and later) when that gives none.
     */
    private ComponentName[] topTask() {
        // Element 0 is the base activity and element 1 the top one; run() relies on this order.
        try {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                return new ComponentName[]{tasks.get(0).baseActivity, tasks.get(0).topActivity};
            }
        } catch (SecurityException ignored) {
            // older systems need GET_TASKS
        }

        // This fallback also covers a SecurityException and an empty or top-less result from
        // getRunningTasks. Only the first app task is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            if (appTasks != null && !appTasks.isEmpty()) {
                ActivityManager.RecentTaskInfo info = appTasks.get(0).getTaskInfo();
                if (info != null) {
                    return new ComponentName[]{info.baseActivity, info.topActivity};
                }
            }
        }
        return null;
    }
}
