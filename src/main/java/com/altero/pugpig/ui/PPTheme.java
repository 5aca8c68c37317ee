/*
 * Answers the older core's theme and styling calls from the app theme. currentTheme reads three
 * colours into a new instance, and the lookup and styling methods use only those. Key and style
 * names are otherwise not used beyond the ".BackgroundColor" suffix test.
 */
package com.altero.pugpig.ui;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.ColourUtils;

/**
 * The older core's theme, keyed "Area.Property", answered from the app's theme: every
 * "*.BackgroundColor" is the app's background; other colours are unset (65793).
 */
public class PPTheme {
    private static final int UNSET = ColourUtils.UNSET;
    private final int background;
    private final int buttonBackground;
    private final int buttonText;

    /**
     * The colours are copied as ints at construction, so an instance does not follow later theme
     * changes; call currentTheme again to get fresh values.
     */
    private PPTheme(BoltTheme theme) {
        background = theme.getTimeline_backgroundColour();
        buttonBackground = theme.getTimeline_error_retry_button_background_colour();
        buttonText = theme.getTimeline_error_retry_button_tint_colour();
    }

    public static PPTheme currentTheme() {
        return new PPTheme(App.getTheme());
    }

    public static void setIconForegroundColor(ImageView view, int color) {
        view.setImageTintList(ColorStateList.valueOf(color));
    }

    public static float dpToPixels(float dp) {
        // Uses the system display density; for example, 16 dp at density 2.0 gives 32 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public int colorForKey(String key, int defaultColor) {
        return key.endsWith(".BackgroundColor") ? background : defaultColor;
    }

    public int colorForKey(String key) {
        return colorForKey(key, UNSET);
    }

    public float floatForKey(String key, float defaultValue) {
        return defaultValue;
    }

    /** Black or white text, whichever reads on the background (the app's when unset). */
    public void styleTextViewWithName(TextView view, String name, int textSize, int backgroundColor) {
        view.setTextSize(textSize);
        styleTextView(view, backgroundColor == UNSET ? background : backgroundColor);
    }

    public void styleTextViewWithName(TextView view, String name) {
        styleTextView(view, background);
    }

    private static void styleTextView(TextView view, int backgroundColor) {
        // Forcing full alpha makes a colour without alpha be judged by its RGB alone. A luminance
        // above 0.5 picks black: white (1.0) gives black text, and 0x336699 (about 0.13) gives
        // white.
        view.setTextColor(ColorUtils.calculateLuminance(backgroundColor | 0xFF000000) > 0.5 ? Color.BLACK : Color.WHITE);
    }

    /**
     * Every button gets the theme's retry-button background as its tint and the retry-button tint
     * colour as its text, whatever name and background are passed.
     */
    public void styleButtonWithName(Button button, String name, int backgroundColor) {
        button.setBackgroundTintList(ColorStateList.valueOf(buttonBackground));
        button.setTextColor(buttonText);
    }
}
