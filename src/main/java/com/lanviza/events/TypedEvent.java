/*
 * Builds an event by passing 16 to Event, with data holding the caller's type.
 */
package com.lanviza.events;

import com.lanviza.library.data.EventMap;

public class TypedEvent extends Event {

	public TypedEvent(int type) {
		super(16);
		EventMap data = new EventMap();
		data.put("type", type);
		setData(data);
	}
}
