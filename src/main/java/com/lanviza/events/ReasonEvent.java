/*
 * Builds an event by passing 16 to Event, with data holding type 16 and the given reason.
 */
package com.lanviza.events;

import com.lanviza.library.data.EventMap;

public class ReasonEvent extends Event {

	public ReasonEvent(int reason) {
		super(16);
		EventMap data = new EventMap();
		data.put("type", 16);
		data.put("reason", reason);
		setData(data);
	}
}
