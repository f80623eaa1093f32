package com.lanviza.library.data;

import java.util.HashMap;

/**
 * The data carried by an event.
 */
public class EventMap extends HashMap<String, Object> {
}
