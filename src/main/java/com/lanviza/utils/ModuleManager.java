package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;

import com.lanviza.core.Module;
import com.lanviza.modules.capture.CapturedFrame;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each session hook on to every module, in the order they were added.
 */
public class ModuleManager {
    /**
     * Copy-on-write: each loop walks a snapshot, so a module added during a dispatch misses that
     * call and no concurrent modification error occurs.
     */
    private final List<Module> modules = new CopyOnWriteArrayList<Module>();

    public void addModule(Module module) {
        modules.add(module);
    }

    /**
     * Called on each session start: every module is initialised with the app context.
     */
    public void setContext(Context context) {
        // A module that throws ends the loop, and the modules after it miss that call.
        for (Module module : modules) {
            module.init(context);
        }
    }

    /**
     * Modules stay registered after this and are initialised again by the next setContext.
     */
    public void stop() {
        for (Module module : modules) {
            module.reset();
        }
    }

    public void onSessionStarted(Context context, JSONObject response) {
        for (Module module : modules) {
            module.onSessionStarted(context, response);
        }
    }

    public void onCrash(Context context, CapturedFrame frame) {
        for (Module module : modules) {
            module.onCrash(context, frame);
        }
    }

    public void onOffline() {
        for (Module module : modules) {
            module.onOffline();
        }
    }

    public void logException(Throwable throwable) {
        for (Module module : modules) {
            module.logException(throwable);
        }
    }

    public void logError(String message) {
        for (Module module : modules) {
            module.logError(message);
        }
    }

    public void attachFile(File file) {
        for (Module module : modules) {
            module.attachFile(file);
        }
    }

    public void onActivityPaused(Activity activity) {
        for (Module module : modules) {
            module.onActivityPaused(activity);
        }
    }

    public void onActivityResumed(Activity activity) {
        for (Module module : modules) {
            module.onActivityResumed(activity);
        }
    }
}
