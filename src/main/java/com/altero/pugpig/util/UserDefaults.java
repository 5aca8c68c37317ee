/*
 * Maps an NSUserDefaults-style interface onto one static SharedPreferences, which must be assigned
 * before any call. Plain values go to matching preference types. A Dictionary becomes JSON text
 * behind the "dict:" marker, and both readers check that marker, so stringForKey and
 * dictionaryForKey never return each other's values. Nested Dictionaries and collections come back
 * as nested Dictionaries and Lists.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * NSUserDefaults over the app's SharedPreferences ({@link #settings}, set by App). Dictionaries
 * are stored as JSON text marked with a prefix.
 */
public class UserDefaults {
    public static SharedPreferences settings;

    private static final String DICTIONARY_PREFIX = "dict:";

    public UserDefaults() {
    }

    public Iterable<String> allKeys() {
        // Returns a copy of the key set, so callers may remove keys while iterating over it.
        return new ArrayList<>(settings.getAll().keySet());
    }

    public boolean boolForKeyWithDefault(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public void setBool(boolean value, String key) {
        settings.edit().putBoolean(key, value).apply();
    }

    public String stringForKey(String key) {
        Object value = settings.getAll().get(key);
        // A boolean or number gives null rather than its text, and so does stored dictionary text.
        return value instanceof String && !((String) value).startsWith(DICTIONARY_PREFIX) ? (String) value : null;
    }

    public Dictionary dictionaryForKey(String key) {
        Object value = settings.getAll().get(key);
        if (!(value instanceof String) || !((String) value).startsWith(DICTIONARY_PREFIX)) return null;
        try {
            return toDictionary(new JSONObject(((String) value).substring(DICTIONARY_PREFIX.length())));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setObject(Object value, String key) {
        SharedPreferences.Editor editor = settings.edit();
        // Ints and longs are both stored with putLong, so an Integer reads back as a Long. Other
        // numbers become floats, so a double 0.1 is kept only as 0.1f. A plain string beginning
        // with "dict:" is later read as dictionary text.
        if (value == null) editor.remove(key);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer || value instanceof Long) editor.putLong(key, ((Number) value).longValue());
        else if (value instanceof Number) editor.putFloat(key, ((Number) value).floatValue());
        else if (value instanceof Dictionary) editor.putString(key, DICTIONARY_PREFIX + toJSON(value));
        else editor.putString(key, value.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // which is why synchronize can stay empty.
        editor.apply();
    }

    public void removeObjectForKey(String key) {
        settings.edit().remove(key).apply();
    }

    /** Changes are applied as they are made; nothing is left to write. */
    public void synchronize() {
    }

    /**
     * Works recursively: a Dictionary becomes a JSONObject and any Collection a JSONArray. Other
     * values are passed to JSONObject.put as they are, and an entry it rejects, such as a NaN
     * double, is skipped.
     */
    private static Object toJSON(Object value) {
        if (value instanceof Dictionary) {
            JSONObject object = new JSONObject();
            for (java.util.Map.Entry<String, Object> entry : ((Dictionary) value).map.entrySet()) {
                try {
                    object.put(entry.getKey(), toJSON(entry.getValue()));
                } catch (JSONException ignore) {
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) array.put(toJSON(item));
            return array;
        }
        return value;
    }

    private static Dictionary toDictionary(JSONObject object) {
        Dictionary dictionary = new Dictionary();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            dictionary.setObject(fromJSON(object.opt(key)), key);
        }
        return dictionary;
    }

    /**
     * Reverses toJSON recursively: objects become Dictionaries, arrays become ArrayLists, and
     * other values stay as org.json returns them.
     */
    private static Object fromJSON(Object value) {
        if (value instanceof JSONObject) return toDictionary((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJSON(((JSONArray) value).opt(i)));
            return list;
        }
        return value;
    }
}
