package com.altero.pugpigbolt.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-tolerant org.json helpers. parse and parseArray never return null: bad or empty input gives
 * an empty object or array.
 */
public class JSONUtils {
    public static JSONObject parse(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                // Malformed text falls through to an empty object, the same result as "{}".
                return new JSONObject(json);
            } catch (JSONException ignored) {
            }
        }
        return new JSONObject();
    }

    public static JSONArray parseArray(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONArray(json);
            } catch (JSONException ignored) {
            }
        }
        return new JSONArray();
    }

    public static boolean isEmpty(JSONObject object) {
        // Null counts as empty.
        return object == null || object.length() == 0;
    }

    /** The string under key, or "" when it is missing or null. */
    public static String string(JSONObject object, String key) {
        return string(object, key, "");
    }

    public static String string(JSONObject object, String key, String defaultValue) {
        // A JSON null gives the default rather than the text "null".
        if (object == null || !object.has(key) || object.isNull(key)) {
            return defaultValue;
        }
        // Non-string values come back as text, e.g. 5 gives "5".
        return object.optString(key, defaultValue);
    }

    public static String string(JSONArray array, int index) {
        // An index out of range counts as null and gives "".
        if (array == null || array.isNull(index)) {
            return "";
        }
        return array.optString(index, "");
    }

    /** The array at index, or an empty array when there is none. */
    public static JSONArray getJSONArray(JSONArray array, int index) {
        // A missing or non-array element gives a new array that is not part of the source. Adding
        // to it leaves the source unchanged.
        JSONArray result = array != null ? array.optJSONArray(index) : null;
        return result != null ? result : new JSONArray();
    }

    public static List<String> getStringArrayList(JSONArray array) {
        List<String> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Null elements are skipped, so list positions need not match the array's indexes.
                if (!array.isNull(i)) {
                    result.add(array.optString(i));
                }
            }
        }
        return result;
    }

    public static void put(JSONObject object, String key, Object value) {
        try {
            // A JSONException here is swallowed and the object is left as it was.
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /** Inserts value at index, moving the later elements up by one. */
    public static void insert(JSONArray array, JSONObject value, int index) {
        try {
            // Shifts from the end backwards so no element is overwritten before it moves.
            // Inserting x at 1 in [a, b, c] gives [a, x, b, c]. Past the end, put pads the gap
            // with nulls.
            for (int i = array.length(); i > index; i--) {
                array.put(i, array.get(i - 1));
            }
            array.put(index, value);
        } catch (JSONException ignored) {
        }
    }
}
