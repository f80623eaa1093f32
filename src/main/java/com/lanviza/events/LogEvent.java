/*
 * Builds an event by passing 1 to Event, stores the level, tag and text under fixed keys, and sets
 * the given time.
 */
package com.lanviza.events;

import com.lanviza.library.data.EventMap;

public class LogEvent extends Event {

	private static final String TAG_KEY = "tag";
	private static final String LEVEL_KEY = "level";
	private static final String TEXT_KEY = "text";

	public LogEvent(double time, String level, String tag, String text) {
		super(1);
		EventMap data = new EventMap();
		data.put(LEVEL_KEY, level);
		data.put(TAG_KEY, tag);
		data.put(TEXT_KEY, text);
		setData(data);
		setTime(time);
	}

}
