package com.altero.pugpigbolt.util;

import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAmount;

/**
 * Periods and durations in their ISO-8601 text form ("P30D", "PT12H"), as Period/Duration
 * toString() writes them.
 */
public class TimeUtils {
    /** The Period or Duration the text names, or null when it names neither. */
    public static TemporalAmount temporalAmountFromString(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Period is tried first, so "P30D" is a Period. "PT12H" fails as a Period and parses
            // as a Duration.
            return Period.parse(text);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return Duration.parse(text);
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }

    public static boolean isPositive(TemporalAmount amount) {
        if (amount instanceof Period) {
            Period period = (Period) amount;
            // A period with any negative unit, e.g. "P1M-1D", is not positive.
            return !period.isZero() && !period.isNegative();
        }
        if (amount instanceof Duration) {
            Duration duration = (Duration) amount;
            return !duration.isZero() && !duration.isNegative();
        }
        // Null and any other amount type count as not positive.
        return false;
    }

    /** Whether the amount has passed since the instant, counted in the device's time zone. */
    public static boolean hasElapsedAmountSinceInstant(TemporalAmount amount, Instant since) {
        // Adds in the device's zone, so "P1D" across a daylight-saving change is one calendar day,
        // not 24 hours.
        Instant end = since.atZone(ZoneId.systemDefault()).plus(amount).toInstant();
        // Reaching the end exactly counts as elapsed.
        return !end.isAfter(Instant.now());
    }
}
