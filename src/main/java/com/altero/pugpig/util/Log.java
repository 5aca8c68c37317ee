package com.altero.pugpig.util;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Debug log of the older core: printf-style messages under the tag "Pugpig".
 */
public class Log {
    public static void log(String format, Object... args) {
        String message;
        try {
            // With no args the format is used raw, so a lone "%" cannot throw; Locale.US keeps "."
            // decimals.
            message = args.length == 0 ? format : String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            message = format;
        }
        android.util.Log.d("Pugpig", message);
    }
}
