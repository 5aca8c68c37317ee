package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A configuration bundle: config.json, theme.json, darkTheme.json, strings/<language>.json (the
 * localized strings) and the images and fonts they name. Version 0 is the stock bundle shipped in
 * the assets under "bundle/"; a later version is a downloaded bundle unzipped into its local
 * container, getLocalBundleContainerPathForVersion(version).
 */
public class BoltBundle {
    public static BoltBundle activeBundle;

    private static final String STOCK_ROOT = "bundle/";

    public final int version;
    /** The bundle language that best matches the device's languages; null when it has none. */
    public Locale preferredLocale;
    private final List<String> languages = new ArrayList<>();

    public BoltBundle(int version) {
        this.version = version;
        // Null when the directory is missing or cannot be listed; that leaves the bundle with no
        // languages.
        String[] files = list("strings");
        for (String file : files != null ? files : new String[0]) {
            if (file.endsWith(".json")) {
                // Drops the 5 characters of ".json": "en-GB.json" becomes "en-GB".
                languages.add(file.substring(0, file.length() - 5));
            }
        }
        // Sorted so that languages.get(0) is the alphabetically first language, the last fallback
        // in defaultLanguage.
        Collections.sort(languages);
        revalidateLocales();
    }

    public static File getLocalBundleContainerPathForVersion(int version) {
        return new File(App.getContext().getFilesDir(), "bundles/" + version);
    }

    private static Context context() {
        return App.getContext();
    }

    private String[] list(String dir) {
        try {
            // Version 0 reads the assets under "bundle/"; any other version reads its unzipped
            // container under files/bundles/<version>.
            return version == 0 ? context().getAssets().list(STOCK_ROOT + dir) : new File(getLocalBundleContainerPathForVersion(version), dir).list();
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream open(String name) throws IOException {
        return version == 0 ? context().getAssets().open(STOCK_ROOT + name) : new FileInputStream(new File(getLocalBundleContainerPathForVersion(version), name));
    }

    private String readText(String name) throws IOException {
        try (InputStream in = open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream (-1).
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The bundle file as JSON; throws IllegalStateException when it is missing or not JSON. */
    public JSONObject readJSON(String name) {
        try {
            return new JSONObject(readText(name));
        } catch (IOException | JSONException e) {
            // Wrapped in one unchecked type so validate can catch every read or parse failure as a
            // RuntimeException.
            throw new IllegalStateException("Bundle " + version + ": unreadable " + name, e);
        }
    }

    /** Whether the bundle's config and themes can all be read. */
    public boolean validate() {
        try {
            // Throws IllegalStateException when config.json cannot be read or parsed.
            BoltConfig config = new BoltConfig(this);
            readJSON("theme.json");
            // darkTheme.json is required only when the settings menu offers dark mode.
            if (config.hasSettingsItem("darkmode")) {
                readJSON("darkTheme.json");
            }
            // A bundle whose config has no tabs counts as invalid.
            return !config.tabs.isEmpty();
        } catch (RuntimeException e) {
            App.getLog().w("Bundle %d is invalid: %s", version, e);
            return false;
        }
    }

    /**
     * Picks the preferred locale again from the device's current languages: the first device
     * language the bundle has, else the bundle's default_locale (config.json), else its first
     * in alphabetical order.
     */
    public void revalidateLocales() {
        // Cleared first, so a bundle with no languages ends with a null locale.
        preferredLocale = null;
        if (languages.isEmpty()) {
            return;
        }
        LocaleList deviceLocales = Resources.getSystem().getConfiguration().getLocales();
        for (int i = 0; i < deviceLocales.size(); i++) {
            Locale locale = deviceLocales.get(i);
            // Device order wins over precision: for each device locale the full tag ("en-GB") is
            // tried, then the bare language ("en"), before moving to the next device locale.
            if (languages.contains(locale.toLanguageTag())) {
                preferredLocale = locale;
                return;
            }
            if (languages.contains(locale.getLanguage())) {
                // Built from the language alone so that toLanguageTag gives "en", the name of the
                // file that matched.
                preferredLocale = new Locale(locale.getLanguage());
                return;
            }
        }
        preferredLocale = Locale.forLanguageTag(defaultLanguage());
    }

    private String defaultLanguage() {
        String configured = null;
        try {
            configured = JSONUtils.string(readJSON("config.json"), "default_locale", null);
        } catch (IllegalStateException ignored) {
        }
        // Precondition: languages is not empty, or get(0) throws. Both callers ensure this:
        // revalidateLocales returns early, and loadLocalizedStringBundle runs only with a
        // preferred locale set. A default_locale the bundle has no file for is ignored.
        return configured != null && languages.contains(configured) ? configured : languages.get(0);
    }

    private Map<String, String> loadStrings(String language, Map<String, String> into) {
        try {
            JSONObject json = new JSONObject(readText("strings/" + language + ".json"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, json.optString(key));
            }
        } catch (IOException | JSONException e) {
            // A missing or malformed strings file is logged and leaves into as it was.
            App.getLog().w("Bundle %d: unreadable strings for %s", version, language);
        }
        return into;
    }

    /** The strings of the preferred locale, over those of the default locale. */
    public Map<String, String> loadLocalizedStringBundle() {
        Map<String, String> strings = new HashMap<>();
        if (preferredLocale != null) {
            // Default-language strings go in first and the preferred ones overwrite them, so a key
            // the preferred file lacks keeps its default text. When both are the same language the
            // file is simply read twice.
            loadStrings(defaultLanguage(), strings);
            String tag = preferredLocale.toLanguageTag();
            loadStrings(languages.contains(tag) ? tag : preferredLocale.getLanguage(), strings);
        }
        return strings;
    }

    /** The localized URL under key, made absolute against the live domain; null when unset. */
    public String getNamedLocalisableUrl(String key) {
        String url = StringUtils.getNamedLocalisableString(key);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return url.startsWith("/") ? "https://" + App.getLiveDomain() + url : url;
    }

    /** The bundle image of that name, or null when there is none. */
    public Drawable getImageDrawable(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try (InputStream in = open(name)) {
            // decodeStream returns null for data it cannot decode, which gives a null drawable.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap != null ? new BitmapDrawable(context().getResources(), bitmap) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The bundle font of that name, or null when there is none. */
    public Typeface getTypeface(String name) {
        try {
            // A missing or unreadable font surfaces as a RuntimeException from Typeface, turned
            // into null below.
            return version == 0 ? Typeface.createFromAsset(context().getAssets(), STOCK_ROOT + name)
                    : Typeface.createFromFile(new File(getLocalBundleContainerPathForVersion(version), name));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void getBitmapDrawable(String url, IRunnableWith<BitmapDrawable> callback) {
        getBitmapDrawable(url, null, callback);
    }

    /**
     * Downloads the image; callback gets it (scaled down near size, when given and not empty) on
     * the main thread, or null when it could not be loaded.
     */
    public void getBitmapDrawable(String url, Size size, IRunnableWith<BitmapDrawable> callback) {
        // Bound to the main looper, so the callback runs on the main thread whichever thread the
        // downloader reports on.
        Handler main = new Handler(Looper.getMainLooper());
        App.getDownloader().download(url, (response, error) -> {
            BitmapDrawable drawable = null;
            if (response != null) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        byte[] bytes = response.body().bytes();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        if (size != null && size.getWidth() > 0 && size.getHeight() > 0) {
                            // First pass reads only the image's dimensions, without allocating
                            // pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                            int sample = 1;
                            // Picks the largest power of two that keeps both sides at least the
                            // target. Example: 4000x3000 for 1000x700 gives sample 4 (1000x750),
                            // since 8 would make the width 500.
                            while (options.outWidth / (sample * 2) >= size.getWidth() && options.outHeight / (sample * 2) >= size.getHeight()) {
                                sample *= 2;
                            }
                            // Fresh options, because leaving inJustDecodeBounds set would make the
                            // real decode return no bitmap.
                            options = new BitmapFactory.Options();
                            options.inSampleSize = sample;
                        }
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        drawable = bitmap != null ? new BitmapDrawable(context().getResources(), bitmap) : null;
                    }
                } catch (IOException ignored) {
                } finally {
                    // Closed in finally so the response is released even when reading the body
                    // fails.
                    response.close();
                }
            }
            final BitmapDrawable result = drawable;
            // Posted on every outcome, so the callback also runs on errors and unsuccessful
            // responses.
            main.post(() -> callback.run(result));
        });
    }
}
