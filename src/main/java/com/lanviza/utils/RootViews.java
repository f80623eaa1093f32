package com.lanviza.utils;

import android.util.Log;
import android.view.View;

import com.lanviza.Constants;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Reads the root views of the app's windows from the window manager.
 */
public class RootViews {

    /**
     * The views held in WindowManagerGlobal's mViews, copied under its lock, in the order the
     * windows were added; null when they cannot be read.
     */
    public static View[] getRootViews() {
        try {
            // WindowManagerGlobal is hidden platform API reached through reflection. Any failure
            // here, including an Error, ends in null.
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);

            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Field lockField = globalClass.getDeclaredField("mLock");
            lockField.setAccessible(true);

            // The window manager changes mViews under mLock, so it is read under the same lock.
            synchronized (lockField.get(global)) {
                Object views = viewsField.get(global);
                // The field may be a List or an array. Both are copied so the caller iterates
                // outside the lock.
                if (views instanceof List) {
                    return ((List<?>) views).toArray(new View[0]);
                }
                if (views instanceof View[]) {
                    return ((View[]) views).clone();
                }
            }
            return null;
        } catch (Throwable t) {
            Log.d(Constants.TAG, "Could not read root views: " + t);
            return null;
        }
    }
}
