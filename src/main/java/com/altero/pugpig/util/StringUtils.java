package com.altero.pugpig.util;

import android.content.Context;

import com.altero.pugpig.app.Application;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * String helpers of the older core (not the app's own StringUtils).
 */
public class StringUtils {
    /** Formats with fixed (US) number formatting, for URLs and names. */
    public static String machineFormat(String format, Object... args) {
        // Locale.US keeps "1.5" rather than "1,5" in any device locale.
        return String.format(Locale.US, format, args);
    }

    /** The app's string resource of that name, or the default when there is none. */
    public static String getLocalizedString(String key, String defaultValue) {
        Context context = Application.context();
        // Id 0 means no such resource; no context also gives the default.
        int id = context == null ? 0 : context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? defaultValue : context.getString(id);
    }

    public static String stringWithData(byte[] data, String encoding) {
        // Unknown encoding names throw rather than fall back.
        return data == null ? null : new String(data, Charset.forName(encoding));
    }

    public static byte[] stringDataUsingEncoding(String string, String encoding) {
        return string == null ? null : string.getBytes(Charset.forName(encoding));
    }

    public static long longFromString(String string, long defaultValue) {
        try {
            // " 42 " gives 42; null, "4.2" or an overflowing number give the default.
            return Long.parseLong(string.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
