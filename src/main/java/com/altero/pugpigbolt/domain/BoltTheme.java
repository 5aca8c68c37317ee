/*
 * Reads one theme JSON from the bundle and turns its values into colours, typefaces, font styles
 * and drawables for the app's screens. Toolbar values, image maps and help-screen themes are
 * resolved once in the constructor and kept in final fields. The navigator, timeline and content
 * getters read the kept JSON again on every call. Each colour goes through ColourUtils.parseColour
 * with its own default. Fonts and images are bundle file names, and come back null when the key is
 * absent or empty. Each configured help screen gets a HelpScreenTheme built from the shared
 * top-level help_screen_ keys, overlaid by that screen's own section.
 */
package com.altero.pugpigbolt.domain;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.graphics.drawable.DrawableCompat;

import com.altero.pugpigbolt.util.ColourUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Colours, fonts, font styles and images of each screen area, read from a theme file of the
 * bundle (theme.json, or darkTheme.json for dark mode). Keys are the member names; colours are
 * "#RRGGBB" text, fonts and images are names of bundle files. Unset values fall back to defaults.
 */
public class BoltTheme {
    /** Text size and letter case of a text style. */
    public static class FontStyle {
        /**
         * Multiplier on the caller's base text size. It is 1 when the style object or its "scale"
         * key is absent.
         */
        final float scale;
        /**
         * "upper" and "lower" change the text in transform. Any other value, including the default
         * "none", leaves the text unchanged.
         */
        final String textCase;

        /**
         * A null json (the style key missing from the theme) gives scale 1 and case "none".
         * Callers can therefore pass optJSONObject results straight in.
         */
        FontStyle(JSONObject json) {
            scale = json != null ? (float) json.optDouble("scale", 1.0) : 1f;
            textCase = json != null ? json.optString("case", "none") : "none";
        }

        /** Sets the text size: size (sp) times the style's scale. */
        public void apply(TextView textView, int size) {
            // For example, size 16 with scale 1.25 gives 20sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * scale);
        }

        /**
         * Null text becomes "" rather than null. Upper and lower casing use the device's default
         * locale, so the result can vary by locale.
         */
        public CharSequence transform(String text) {
            if (text == null) {
                return "";
            }
            switch (textCase) {
                case "upper": return text.toUpperCase(Locale.getDefault());
                case "lower": return text.toLowerCase(Locale.getDefault());
                default: return text;
            }
        }
    }

    /** The look of one onboarding screen. */
    public class HelpScreenTheme {
        public final int help_screen_backgroundColour;
        public final int help_screen_title_font_colour;
        public final int help_screen_body_font_colour;
        public final int help_screen_action_button_tint_colour;
        public final int help_screen_action_button_background_colour;
        public final int help_screen_action_button_border_colour;
        public final int help_screen_next_button_tint_colour;
        public final int help_screen_next_button_background_colour;
        public final int help_screen_next_button_border_colour;
        public final int help_screen_skip_button_tint_colour;
        public final int help_screen_skip_button_background_colour;
        public final FontStyle help_screen_title_fontstyle;
        public final FontStyle help_screen_body_fontstyle;
        /**
         * Kept so the font getters below can resolve typefaces from the merged object when asked.
         */
        private final JSONObject json;

        /**
         * json must be non-null because optJSONObject is called on it directly; BoltTheme always
         * passes a freshly merged object. Unset colours default to a white background, black title
         * and dark grey body.
         */
        HelpScreenTheme(JSONObject json) {
            this.json = json;
            help_screen_backgroundColour = colour(json, "help_screen_backgroundColour", Color.WHITE);
            help_screen_title_font_colour = colour(json, "help_screen_title_font_colour", Color.BLACK);
            help_screen_body_font_colour = colour(json, "help_screen_body_font_colour", Color.DKGRAY);
            help_screen_action_button_tint_colour = colour(json, "help_screen_action_button_tint_colour", Color.WHITE);
            help_screen_action_button_background_colour = colour(json, "help_screen_action_button_background_colour", Color.BLACK);
            help_screen_action_button_border_colour = colour(json, "help_screen_action_button_border_colour", Color.BLACK);
            help_screen_next_button_tint_colour = colour(json, "help_screen_next_button_tint_colour", Color.WHITE);
            help_screen_next_button_background_colour = colour(json, "help_screen_next_button_background_colour", Color.BLACK);
            help_screen_next_button_border_colour = colour(json, "help_screen_next_button_border_colour", Color.BLACK);
            help_screen_skip_button_tint_colour = colour(json, "help_screen_skip_button_tint_colour", Color.BLACK);
            // Unlike the other buttons, which default to black, the skip button's background
            // defaults to transparent.
            help_screen_skip_button_background_colour = colour(json, "help_screen_skip_button_background_colour", Color.TRANSPARENT);
            help_screen_title_fontstyle = new FontStyle(json.optJSONObject("help_screen_title_fontstyle"));
            help_screen_body_fontstyle = new FontStyle(json.optJSONObject("help_screen_body_fontstyle"));
        }

        /**
         * Each font getter asks the bundle for the typeface on every call. It returns null when
         * the key is absent or empty.
         */
        public Typeface getHelp_screen_title_font() { return font(json, "help_screen_title_font"); }
        public Typeface getHelp_screen_body_font() { return font(json, "help_screen_body_font"); }
        public Typeface getHelp_screen_action_button_font() { return font(json, "help_screen_action_button_font"); }
        public Typeface getHelp_screen_next_button_font() { return font(json, "help_screen_next_button_font"); }
        public Typeface getHelp_screen_skip_button_font() { return font(json, "help_screen_skip_button_font"); }
    }

    private final BoltBundle bundle;
    private final JSONObject json;

    /**
     * Button key to bundle image name. The map is empty, never null, when the theme has no such
     * object.
     */
    public final Map<String, String> toolbar_buttonIcons;
    public final Typeface saved_toolbar_titleFont;
    public final int saved_toolbar_tintColour;
    public final int saved_toolbar_backgroundColour;
    public final Typeface custom_web_toolbar_titleFont;
    public final int custom_web_toolbar_tintColour;
    public final int custom_web_toolbar_backgroundColour;
    public final Typeface settings_toolbar_titleFont;
    public final int settings_toolbar_tintColour;
    public final int settings_toolbar_backgroundColour;
    /** The timeline toolbar's logo; null when the theme names none. */
    public final Drawable timeline_toolbarImage;
    public final Map<String, String> help_screenBackgroundImages;
    public final Map<String, String> help_screenImages;
    /**
     * Keyed by BoltConfig.HelpScreen name, so only screens listed in the config have an entry.
     */
    public final Map<String, HelpScreenTheme> help_screen_theme = new HashMap<>();

    public BoltTheme(BoltBundle bundle, BoltConfig config, String fileName) {
        this.bundle = bundle;
        this.json = bundle.readJSON(fileName);
        toolbar_buttonIcons = stringMap("toolbar_buttonIcons");
        saved_toolbar_titleFont = font(json, "saved_toolbar_titleFont");
        saved_toolbar_tintColour = colour(json, "saved_toolbar_tintColour", Color.BLACK);
        saved_toolbar_backgroundColour = colour(json, "saved_toolbar_backgroundColour", Color.WHITE);
        custom_web_toolbar_titleFont = font(json, "custom_web_toolbar_titleFont");
        custom_web_toolbar_tintColour = colour(json, "custom_web_toolbar_tintColour", Color.BLACK);
        custom_web_toolbar_backgroundColour = colour(json, "custom_web_toolbar_backgroundColour", Color.WHITE);
        settings_toolbar_titleFont = font(json, "settings_toolbar_titleFont");
        settings_toolbar_tintColour = colour(json, "settings_toolbar_tintColour", Color.BLACK);
        settings_toolbar_backgroundColour = colour(json, "settings_toolbar_backgroundColour", Color.WHITE);
        // optString gives "" for a missing key, so the isEmpty test turns an unset image into
        // null.
        String toolbarImage = json.optString("timeline_toolbarImage");
        timeline_toolbarImage = TextUtils.isEmpty(toolbarImage) ? null : bundle.getImageDrawable(toolbarImage);
        help_screenBackgroundImages = stringMap("help_screenBackgroundImages");
        help_screenImages = stringMap("help_screenImages");
        // Every configured help screen gets a theme: its own section over the shared defaults.
        JSONObject screens = json.optJSONObject("help_screen_theme");
        for (BoltConfig.HelpScreen screen : config.helpScreens) {
            // A fresh object per screen keeps one screen's overrides from leaking into the next.
            JSONObject merged = new JSONObject();
            JSONObject own = screens != null ? screens.optJSONObject(screen.name) : null;
            // Order matters: top-level keys are copied first, then the screen's own section
            // overwrites them. For example, top-level help_screen_backgroundColour "#FFFFFF" and
            // screen "intro" with "#000000" give intro black and every other screen white.
            for (JSONObject source : new JSONObject[]{json, own}) {
                for (Iterator<String> keys = source != null ? source.keys() : null; keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    // Only keys with the help_screen_ prefix are copied, so HelpScreenTheme sees
                    // no other theme values.
                    if (key.startsWith("help_screen_")) {
                        try {
                            // get and put declare the checked JSONException; if one is thrown,
                            // that key is simply left out of the merged object.
                            merged.put(key, source.get(key));
                        } catch (org.json.JSONException ignored) {
                        }
                    }
                }
            }
            help_screen_theme.put(screen.name, new HelpScreenTheme(merged));
        }
    }

    /**
     * Every value is read with optString, so a missing key yields an empty map rather than null.
     */
    private Map<String, String> stringMap(String key) {
        Map<String, String> map = new HashMap<>();
        JSONObject object = json.optJSONObject(key);
        for (Iterator<String> keys = object != null ? object.keys() : null; keys != null && keys.hasNext(); ) {
            String name = keys.next();
            map.put(name, object.optString(name));
        }
        return map;
    }

    /**
     * optString gives "" for an absent key, and trim strips stray whitespace around the "#RRGGBB"
     * text. Static, so the inner HelpScreenTheme constructor can call it with its own merged JSON.
     */
    private static int colour(JSONObject json, String key, int defaultColour) {
        return ColourUtils.parseColour(json.optString(key).trim(), defaultColour);
    }

    /**
     * Not static because it needs the bundle; HelpScreenTheme's getters reach it through their
     * enclosing BoltTheme.
     */
    private Typeface font(JSONObject json, String key) {
        String name = json.optString(key);
        return TextUtils.isEmpty(name) ? null : bundle.getTypeface(name);
    }

    /** The text with the font applied to all of it; a null font leaves it plain. */
    public static CharSequence styledStringWithFont(String text, Typeface font) {
        // Returns the input unchanged, whether null or a plain String.
        if (text == null || font == null) {
            return text;
        }
        SpannableString styled = new SpannableString(text);
        // The span covers the whole text, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // text later inserted at either edge unstyled.
        styled.setSpan(new TypefaceSpan(font), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /**
     * Returns null for a null drawable.
     */
    public Drawable getTintedDrawable(Drawable drawable, @ColorInt int tint) {
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same image. wrap() lets DrawableCompat apply the tint on older
        // platform versions.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, tint);
        return tinted;
    }

    /** The bundle image of that name, or null. */
    public Drawable getIcon(String name) {
        return TextUtils.isEmpty(name) ? null : bundle.getImageDrawable(name);
    }

    /**
     * These getters re-read the theme JSON on every call, but the results never change after
     * construction.
     */
    public FontStyle getNavigator_title_fontstyle() { return new FontStyle(json.optJSONObject("navigator_title_fontstyle")); }
    public Typeface getNavigator_title_font() { return font(json, "navigator_title_font"); }
    public int getNavigator_title_text_colour() { return colour(json, "navigator_title_text_colour", Color.BLACK); }
    public int getNavigator_selected_tint_colour() { return colour(json, "navigator_selected_tint_colour", Color.BLUE); }

    /** The navigator's placeholder image; a plain grey when the theme names none. */
    public Drawable getNavigator_placeholder_image() {
        // A missing key gives "", which getIcon turns into null before the grey fallback.
        Drawable image = getIcon(json.optString("navigator_placeholder_image"));
        return image != null ? image : new ColorDrawable(Color.LTGRAY);
    }

    public int getTimeline_pull_to_refresh_icon_colour() { return colour(json, "timeline_pull_to_refresh_icon_colour", Color.BLACK); }
    public int getTimeline_pull_to_refresh_background_colour() { return colour(json, "timeline_pull_to_refresh_background_colour", Color.WHITE); }
    public int getTimeline_error_intro_text_colour() { return colour(json, "timeline_error_intro_text_colour", Color.BLACK); }
    public Typeface getTimeline_error_intro_font() { return font(json, "timeline_error_intro_font"); }
    public int getTimeline_error_description_text_colour() { return colour(json, "timeline_error_description_text_colour", Color.DKGRAY); }
    public Typeface getTimeline_error_description_font() { return font(json, "timeline_error_description_font"); }
    public int getTimeline_error_retry_button_tint_colour() { return colour(json, "timeline_error_retry_button_tint_colour", Color.WHITE); }
    public int getTimeline_error_retry_button_background_colour() { return colour(json, "timeline_error_retry_button_background_colour", Color.DKGRAY); }
    public Typeface getTimeline_error_retry_button_font() { return font(json, "timeline_error_retry_button_font"); }
    public int getTimeline_backgroundColour() { return colour(json, "timeline_backgroundColour", Color.WHITE); }
    /**
     * The default is an ARGB colour with alpha 0x4D (77 of 255, roughly 30% opaque), so selected
     * PDF text stays visible beneath it.
     */
    public int getContent_pdf_selection_colour() { return colour(json, "content_pdf_selection_colour", 0x4D2196F3); }
    public int getContent_toolbar_tintColour() { return colour(json, "content_toolbar_tintColour", Color.BLACK); }
    public int getContent_toolbar_backgroundColour() { return colour(json, "content_toolbar_backgroundColour", Color.WHITE); }
}
