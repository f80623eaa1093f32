/*
 * Builds an event by passing 16 to Event, with data holding type 2.
 */
package com.lanviza.events;

import com.lanviza.library.data.EventMap;

public class DefaultTypeEvent extends Event {
	public DefaultTypeEvent() {
		super(16);
		EventMap data = new EventMap();
		data.put("type", 2);
		setData(data);
	}
}
