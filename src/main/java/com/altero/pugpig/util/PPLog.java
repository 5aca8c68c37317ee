package com.altero.pugpig.util;

/**
 * Debug log of the older core.
 */
public class PPLog {
    public static void Log(String format, Object... args) {
        // The array goes on as is, not wrapped as a single argument.
        Log.log(format, args);
    }
}
