package com.altero.pugpigbolt.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.altero.pugpigbolt.App;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strings from the app's resources, overridden by the active bundle's localized strings: a bundle
 * string whose key is the resource's name replaces the resource.
 */
public class StringUtils {
    /** The active bundle's localized strings, by key. */
    public static Map<String, String> localizedOverrides = new HashMap<>();

    /**
     * Captures the name in "{{name}}". A name cannot contain "}".
     */
    private static final Pattern SUBSTITUTION = Pattern.compile("\\{\\{([^}]*)\\}\\}");

    /** The string resource (or its bundle override), formatted with args when there are any. */
    public static String getLocalisableString(@StringRes int resId, Object... args) {
        Context context = App.getContext();
        // Keys are bare resource names, without package or type, e.g. "retry" for R.string.retry.
        String override = localizedOverrides.get(context.getResources().getResourceEntryName(resId));
        String text = override != null ? override : context.getString(resId);
        // Formats only when args are given, so a literal "%" in a string shown without args stays
        // as it is.
        return args.length > 0 ? String.format(text, args) : text;
    }

    /** The bundle string under key; "" when there is none. */
    public static String getNamedLocalisableString(String key) {
        String text = localizedOverrides.get(key);
        return text != null ? text : "";
    }

    /** The bundle string under key with each "{{name}}" replaced by substitutions.call(name). */
    public static String getNamedLocalisableStringWithSubstitutions(String key, ICallableWith<String, String> substitutions) {
        String text = getNamedLocalisableString(key);
        // Without substitutions, or with no bundle string, the text is returned unchanged.
        if (substitutions == null || TextUtils.isEmpty(text)) {
            return text;
        }
        Matcher matcher = SUBSTITUTION.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = substitutions.call(matcher.group(1));
            // quoteReplacement keeps "$" and "\" in the value literal. A null value leaves the
            // "{{name}}" placeholder in place.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** Compares dotted versions numerically, e.g. "1.10" > "1.9"; a missing part counts as 0. */
    public static int versionCompare(String a, String b) {
        // Example: "1.10" against "1.9" compares 10 with 9, giving a positive result. "2" against
        // "2.0" gives 0.
        String[] as = a.trim().split("\\.");
        String[] bs = b.trim().split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int compare = Long.compare(part(as, i), part(bs, i));
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Keeps only a part's leading digits: "3-beta" gives 3 and "rc1" gives 0. A part beyond
        // long range throws NumberFormatException.
        String digits = parts[index].replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
