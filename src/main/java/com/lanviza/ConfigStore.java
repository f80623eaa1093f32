package com.lanviza;

import com.lanviza.upload.EventSink;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the attributes given to begin and the screenshot scale, and queues the tester's session
 * tags, metrics, labels and recording switches as typed events.
 */
public class ConfigStore {
    private final EventSink eventQueue;
    /**
     * Always a private copy, so later changes to the caller's map have no effect here.
     */
    private Map<String, String> attributes = new HashMap<String, String>();
    private float scaleFactor = 0;

    public ConfigStore(EventSink eventQueue) {
        this.eventQueue = eventQueue;
    }

    /**
     * Replaces the attributes; null clears them.
     */
    public void setAttributes(Map<String, String> attributes) {
        // Copied, so the caller keeps ownership of its map.
        this.attributes = attributes == null ? new HashMap<String, String>() : new HashMap<String, String>(attributes);
    }

    public String getOption(String name) {
        return attributes.get(name);
    }

    /**
     * The default is used only when the name is absent; an empty string is returned as it is.
     */
    public String getOption(String name, String defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * "true" and "false" in any case; anything else gives the default.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        String value = attributes.get(name);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    public void setScaleFactor(float factor) {
        this.scaleFactor = factor;
    }

    /**
     * 0 until the app sets a factor.
     */
    public float getScaleFactor() {
        return scaleFactor;
    }

    public void addSessionTag(String tag) {
        // Each call queues one event. Adding and removing a tag share the key "tag" and differ
        // only in type, 20 or 21.
        eventQueue.addTypedEvent(20, "tag", tag);
    }

    public void removeSessionTag(String tag) {
        eventQueue.addTypedEvent(21, "tag", tag);
    }

    public void logMetric(String key, String value, float timestamp) {
        // Capacity 3 for the three entries; timestamp is stored as a boxed Float.
        Map<String, Object> metric = new HashMap<String, Object>(3);
        metric.put("key", key);
        metric.put("value", value);
        metric.put("timestamp", timestamp);
        eventQueue.addTypedEvent(22, "metric", metric);
    }

    public void setUserLabel(String label) {
        eventQueue.addTypedEvent(23, "label", label);
    }

    public void startGestureRecording() {
        // Start and stop share type 24 and differ only in the boolean.
        eventQueue.addTypedEvent(24, "gestureRecording", true);
    }

    public void stopGestureRecording() {
        eventQueue.addTypedEvent(24, "gestureRecording", false);
    }

    public void startSettingsTracking() {
        // Start and stop share type 25 and differ only in the boolean.
        eventQueue.addTypedEvent(25, "settingsTracking", true);
    }

    public void stopSettingsTracking() {
        eventQueue.addTypedEvent(25, "settingsTracking", false);
    }

    public void flushEvents() {
        eventQueue.flush();
    }
}
