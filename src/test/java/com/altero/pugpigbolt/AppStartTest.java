/*
 * Runs App.INSTANCE.init against a downloaded bundle written under files/bundles/1 and checks what
 * the app loads from it. Before each test, NetApp is reset, AppCompat's static activity delegates
 * are cleared, and configuration version 1 is stored in the BoltUserDefaults preferences, so init
 * looks at bundle 1. Each test then fills that folder with broken JSON or with files copied from
 * the bundle assets. One test checks that a config that does not parse drops the app back to the
 * bundled version 0. The other checks string lookup by device language, the per-activity locale
 * and the stored dark-mode setting.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.net.NetApp;
import com.altero.pugpigbolt.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;

/** App start-up from the bundles: fallback from a broken bundle, locale and dark mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStartTest {
    private Context context;
    private File bundle1;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetApp.reset();
        // Activities earlier tests left undestroyed would be recreated by a night-mode change.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is a private static of AppCompatDelegate, so it is made accessible and read
        // with a null receiver.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // This is the folder of bundle version 1; the preference stored below makes init treat it
        // as the active configuration.
        bundle1 = new File(context.getFilesDir(), "bundles/1");
        bundle1.mkdirs();
        // commit() writes synchronously, so the version is stored before init reads it.
        context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                .putInt("com.altero.pugpigbolt.activeConfigurationVersion", 1).commit();
    }

    @After
    public void tearDown() {
        // Night mode is a static default in AppCompatDelegate, so the MODE_NIGHT_YES set by the
        // dark-mode test would otherwise carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Writes UTF-8 text to a path relative to bundle 1, creating subfolders such as strings/
     * first.
     */
    private void write(String name, String text) throws Exception {
        File file = new File(bundle1, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Copies the asset of the same name from the app's bundle assets into bundle 1 through an 8 KB
     * buffer, stopping once read returns no more bytes.
     */
    private void copyStock(String name) throws Exception {
        try (InputStream in = context.getAssets().open("bundle/" + name); OutputStream out = new FileOutputStream(new File(bundle1, name))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    @Test
    public void brokenDownloadedBundleFallsBackToStock() throws Exception {
        // The config is cut off inside an array, so it cannot parse, while the copied theme is
        // valid.
        write("config.json", "{\"tabs\": [");
        copyStock("theme.json");

        App.INSTANCE.init(context, "com.altero.pugpigbolt.fileprovider");

        // After the fallback, both the loaded bundle and the stored active version are 0, and the
        // live domain and the news tab come from the stock config.
        assertEquals(0, BoltBundle.activeBundle.version);
        assertEquals(0, App.activeConfigurationVersion());
        assertEquals("localhost:8443", App.getLiveDomain());
        assertNotNull(App.getConfig().tab("news"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void bundleLocaleAndDarkModeSettingAreApplied() throws Exception {
        // The bundle is complete and valid, with German and French strings; the German file has a
        // key the French one lacks, and the fr qualifier puts the device in French.
        copyStock("config.json");
        copyStock("theme.json");
        copyStock("darkTheme.json");
        write("strings/de.json", "{\"custom_tab_news_title\": \"Nachrichten\", \"custom_tab_web_title\": \"Netz\"}");
        write("strings/fr.json", "{\"custom_tab_news_title\": \"Actualités\"}");
        context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                .putInt("com.altero.pugpigbolt.darkmode", AppCompatDelegate.MODE_NIGHT_YES).commit();

        App.INSTANCE.init(context, "com.altero.pugpigbolt.fileprovider");

        assertEquals(1, BoltBundle.activeBundle.version);
        assertEquals("fr", BoltBundle.activeBundle.preferredLocale.getLanguage());
        assertEquals("Actualités", StringUtils.getNamedLocalisableString("custom_tab_news_title"));
        // A string the device language lacks comes from the bundle's first language.
        assertEquals("Netz", StringUtils.getNamedLocalisableString("custom_tab_web_title"));
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A bare Activity is given the app's locale, which must match the bundle's preferred
        // French locale.
        App.setLocaleForActivity(activity);
        assertEquals(Locale.FRENCH.getLanguage(), activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The dark-mode value stored before init becomes AppCompat's default night mode, and the
        // theme then reports the dark background colour.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(0xFF121212, App.getTheme().getTimeline_backgroundColour());

        // The device language changes to one the bundle has: the strings follow it.
        RuntimeEnvironment.setQualifiers("de");
        // The app reacts to the locale-change broadcast; idling the main looper delivers it before
        // the assertions run.
        context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", BoltBundle.activeBundle.preferredLocale.getLanguage());
        assertEquals("Nachrichten", StringUtils.getNamedLocalisableString("custom_tab_news_title"));
    }
}
