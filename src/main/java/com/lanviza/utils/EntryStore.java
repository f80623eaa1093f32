package com.lanviza.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds objects in memory under numeric ids, so an activity can be handed what an intent extra
 * cannot carry.
 */
public class EntryStore {
    private static final EntryStore INSTANCE = new EntryStore();

    private final Map<Integer, Object> entries = new HashMap<Integer, Object>();
    /**
     * Ids count up from 1. An entry stays held until remove is called with its id.
     */
    private int nextId = 1;

    public static EntryStore getInstance() {
        return INSTANCE;
    }

    public synchronized Integer put(Object entry) {
        Integer id = nextId++;
        entries.put(id, entry);
        return id;
    }

    /**
     * Null for an unknown or removed id.
     */
    public synchronized Object get(Integer id) {
        return entries.get(id);
    }

    public synchronized void remove(Integer id) {
        entries.remove(id);
    }
}
