/*
 * Formats durations for display. getReadableTime gives a clock-style string, and
 * getReadableAbbreviatedTime gives short unit labels in the listener's locale. Both return an
 * empty string for zero or negative input, take milliseconds or seconds, and truncate to whole
 * seconds.
 */
package com.altero.pugpigaudio.util;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.os.Build;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

    public static String getReadableTime(long time) {
        return getReadableTime(time, TimeUnit.MILLISECONDS);
    }

    public static String getReadableTime(long time, TimeUnit timeUnit) {
        // Zero and negative durations give "" rather than "00:00".
        if (time <= 0) {
            return "";
        }

        // Only SECONDS is scaled; every other unit is read as milliseconds.
        if (TimeUnit.SECONDS == timeUnit) {
            time *= 1000;
        }

        // Example: 3,725,000 ms gives 3725 s, so seconds is 5, minutes is 62 % 60 = 2 and hours is
        // 1, which prints "01:02:05".
        long seconds = (time / 1000) % 60;
        long minutes = (time / (1000 * 60)) % 60;
        // Hours do not wrap: 25 hours (90,000,000 ms) shows as "25:00:00".
        long hours = time / (1000 * 60 * 60);

        // The hour field appears only when hours is non-zero, so 125,000 ms prints "02:05".
        return ((hours != 0)
                ? String.format(PugpigAudioPlayer.getUIEventListener().getLocale(), "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(PugpigAudioPlayer.getUIEventListener().getLocale(), "%02d:%02d", minutes, seconds));
    }

    public static String getReadableAbbreviatedTime(long time, TimeUnit timeUnit) {
        if (time <= 0) {
            return "";
        }

        if (TimeUnit.SECONDS == timeUnit) {
            time *= 1000;
        }

        long seconds = (time / 1000) % 60;
        long minutes = (time / (1000 * 60)) % 60;
        // Example: 90,061,000 ms is 25 hours plus 61 s, giving days 1, hours 25 % 24 = 1, minutes
        // 1 and seconds 1.
        long hours = (time / (1000 * 60 * 60)) % 24;
        // Days do not wrap, so 8 days shows as 8 days; hours here wrap at 24 into the days.
        long days = time / (1000 * 60 * 60 * 24);

        // The largest non-zero unit picks the branch, and smaller units are still printed when
        // zero, so 86,400,000 ms gives 1 day, 0 hours, 0 minutes. Seconds appear only below one
        // minute.
        if (days > 0) {
            // MeasureFormat, available from API 24, gives locale-aware narrow unit labels. Older
            // devices fall back to a fixed pattern in Locale.US such as "1d 1h 1m".
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    MeasureFormat.getInstance(PugpigAudioPlayer.getUIEventListener().getLocale(), MeasureFormat.FormatWidth.NARROW).formatMeasures(new Measure(days, MeasureUnit.DAY), new Measure(hours, MeasureUnit.HOUR), new Measure(minutes, MeasureUnit.MINUTE))
                    : String.format(Locale.US, "%dd %dh %dm", days, hours, minutes));
        } else if (hours > 0) {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    MeasureFormat.getInstance(PugpigAudioPlayer.getUIEventListener().getLocale(), MeasureFormat.FormatWidth.NARROW).formatMeasures(new Measure(hours, MeasureUnit.HOUR), new Measure(minutes, MeasureUnit.MINUTE))
                    : String.format(Locale.US, "%dh %dm", hours, minutes));
        } else if (minutes > 0) {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    MeasureFormat.getInstance(PugpigAudioPlayer.getUIEventListener().getLocale(), MeasureFormat.FormatWidth.NARROW).formatMeasures(new Measure(minutes, MeasureUnit.MINUTE))
                    : String.format(Locale.US, "%dm", minutes));
        } else {
            // Any input of 1 to 999 ms lands here with seconds at 0, so it prints zero seconds
            // rather than "".
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    MeasureFormat.getInstance(PugpigAudioPlayer.getUIEventListener().getLocale(), MeasureFormat.FormatWidth.NARROW).formatMeasures(new Measure(seconds, MeasureUnit.SECOND))
                    : String.format(Locale.US, "%ds", seconds));
        }
    }
}
