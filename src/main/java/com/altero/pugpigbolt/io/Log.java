package com.altero.pugpigbolt.io;

import android.content.Context;

import java.util.Locale;

/**
 * The app logger. Messages are printf-style formats ("%s") with their arguments; a message given
 * without arguments is logged as it is. Debug and verbose messages are only logged in debug mode.
 */
public class Log {
    private final String tag;
    private final boolean debug;

    public Log(Context context, String tag, boolean debug) {
        this.tag = tag;
        this.debug = debug;
    }

    /**
     * Without arguments the message is not parsed as a format, so a literal '%' in it cannot
     * throw; a null message becomes "null". Locale.US keeps number formatting the same on every
     * device.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(format) : String.format(Locale.US, format, args);
    }

    public void v(String format, Object... args) {
        if (debug) {
            android.util.Log.v(tag, format(format, args));
        }
    }

    public void d(String format, Object... args) {
        if (debug) {
            android.util.Log.d(tag, format(format, args));
        }
    }

    public void i(String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public void w(String format, Object... args) {
        android.util.Log.w(tag, format(format, args));
    }
}
