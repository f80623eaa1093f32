/*
 * Has the same shape as the level, tag and text event that passes 1, but passes 29 to Event; the
 * three values go under fixed keys and the given time is set.
 */
package com.lanviza.events;

import com.lanviza.library.data.EventMap;

public class TextLogEvent extends Event {

	private static final String TAG_KEY = "tag";
	private static final String LEVEL_KEY = "level";
	private static final String TEXT_KEY = "text";

	public TextLogEvent(double time, String level, String tag, String text) {
		super(29);
		EventMap data = new EventMap();
		data.put(LEVEL_KEY, level);
		data.put(TAG_KEY, tag);
		data.put(TEXT_KEY, text);
		setData(data);
		setTime(time);
	}
}
