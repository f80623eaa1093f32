package com.lanviza.events;

import com.lanviza.library.data.EventMap;
import com.lanviza.utils.ScreenLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One recorded event: its type, its time in seconds and its data. The time is the creation time
 * (seconds since the epoch) unless the caller sets another.
 */
public class Event {
    private final int type;
    private double time;
    private EventMap data = new EventMap();

    public Event(int type) {
        this.type = type;
        // Milliseconds become fractional seconds: 12345 ms since the epoch gives 12.345.
        this.time = System.currentTimeMillis() / 1000.0;
    }

    /**
     * Entries are copied into the event's own map, so later changes to the argument do not show.
     * Null leaves the data empty.
     */
    public Event(int type, Map data) {
        this(type);
        if (data != null) {
            this.data.putAll(data);
        }
    }

    public int getType() {
        return type;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double seconds) {
        this.time = seconds;
    }

    /**
     * The live map, so changes made through it appear in toJson.
     */
    public EventMap getData() {
        return data;
    }

    /**
     * The given map is used as is, not copied.
     */
    public void setData(EventMap data) {
        this.data = data;
    }

    /**
     * {"type": .., "time": .., "data": {..}}; a ScreenLayout value is written as its own JSON.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject values = new JSONObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            // Values JSONObject.wrap cannot convert come back as null, and put then leaves that
            // key out.
            values.put(entry.getKey(), value instanceof ScreenLayout ? ((ScreenLayout) value).toJson() : JSONObject.wrap(value));
        }

        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("time", time);
        json.put("data", values);
        return json;
    }

    @Override
    public String toString() {
        return "Event(" + type + ", " + time + ", " + data + ")";
    }
}
