package com.altero.pugpigbolt.util;

import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Colours from config text: "#RRGGBB", "#AARRGGBB", "RRGGBB" or a colour name.
 */
public class ColourUtils {
    /** Marks a colour that is missing or unreadable. */
    public static final int UNSET = 0x010101;

    public static int loadColour(JSONObject json, String key) {
        // A null object or missing key gives "", hence UNSET.
        return parseColour(json != null ? json.optString(key).trim() : null, UNSET);
    }

    public static int parseColour(String text, int defaultColour) {
        if (TextUtils.isEmpty(text)) {
            return defaultColour;
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            try {
                // Retries with "#", so bare "FF0000" parses. Names such as "red" succeed on the
                // first try.
                return Color.parseColor("#" + text);
            } catch (IllegalArgumentException ignored) {
                return defaultColour;
            }
        }
    }
}
