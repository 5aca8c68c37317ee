package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * NSURL-style construction: null for a string that is not a URL.
 */
public class URLUtils {
    public static URL URLWithString(String string) {
        if (string == null) return null;
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            // Relative text fails here, as there is no base: "a.html" gives null.
            return null;
        }
    }

    /** Resolves relative against base; an empty relative gives the base itself. */
    public static URL URLWithString(String relative, URL base) {
        if (base == null) return URLWithString(relative);
        if (relative == null || relative.isEmpty()) return base;
        try {
            return new URL(base, relative);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
