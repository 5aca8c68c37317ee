/*
 * Parses store period strings, returning the fallback for null, empty or unparsable text.
 * isPositive accepts only non-null periods that are neither zero nor negative; for example, "P1W"
 * passes and "P0D" does not.
 */
package com.altero.pugpig.util;

import java.time.Period;

/**
 * ISO-8601 periods as the stores give them ("P1W", "P1M").
 */
public class PPPeriodUtils {
    public static Period periodFromString(String iso8601, Period fallback) {
        try {
            return iso8601 == null || iso8601.isEmpty() ? fallback : Period.parse(iso8601);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static boolean isPositive(Period period) {
        return period != null && !period.isZero() && !period.isNegative();
    }
}
