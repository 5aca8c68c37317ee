/*
 * Wraps an insertion-ordered map whose keys are always strings. setObject and objectForKey convert
 * any key with String.valueOf, so key 5 and key "5" name the same entry.
 */
package com.altero.pugpig.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mutable string-keyed map with the Cocoa argument order (value first, then key).
 */
public class Dictionary {
    public final Map<String, Object> map = new LinkedHashMap<>();

    public Dictionary() {
    }

    public void setObject(Object value, Object key) {
        map.put(String.valueOf(key), value);
    }

    public Object objectForKey(Object key) {
        return map.get(String.valueOf(key));
    }

    public void removeObjectForKey(String key) {
        map.remove(key);
    }

    /**
     * This is the map's live key view, not a copy.
     */
    public Collection<String> allKeys() {
        return map.keySet();
    }

    public int count() {
        return map.size();
    }
}
