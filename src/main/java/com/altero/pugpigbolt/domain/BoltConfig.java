/*
 * Turns the bundle's config.json into typed settings. The constructor reads the file once through
 * BoltBundle.readJSON, hands each section to a nested class to parse, and fills the public lists
 * and maps in config order. Absent or unrecognised values fall back to defaults instead of
 * failing: enumValue maps unknown strings to a fallback constant, optional sections become empty
 * objects, and array entries that are not objects are skipped. An unreadable config.json makes
 * construction throw, and BoltBundle.validate catches that to mark the bundle invalid. The query
 * methods only read parsed fields, except for TimelineSet, whose selection lives in shared
 * preferences.
 */
package com.altero.pugpigbolt.domain;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app configuration, parsed from the bundle's config.json. Building it throws when the bundle
 * has no readable config.json, which App treats as a broken bundle.
 */
public class BoltConfig {
    /**
     * Tab kinds as written in a tab's "type" string. enumValue returns unknown for a missing or
     * unrecognised type, so a tab kind this code does not know still parses.
     */
    public enum TabType { timeline, saved_timeline, storefront, webview, settings, unknown }

    /**
     * Parsed from "portrait_locking"; it is none when that key is missing or holds any other
     * string.
     */
    public enum PortraitLocking { none, phoneOnly }

    public static class Paywall {
        /**
         * Matched case-sensitively against the section's "type"; a missing section, a missing type
         * or a value such as "Metered" all yield none.
         */
        public enum Type { none, standard, metered }

        public final Type type;
        /** The whole "paywall" section, for the paywall managers' own settings. */
        public final JSONObject parameters;

        /**
         * json is null when config.json has no "paywall" object. An empty object is used instead,
         * so parameters is never null and type falls back to none.
         */
        Paywall(JSONObject json) {
            parameters = json != null ? json : new JSONObject();
            type = enumValue(Type.class, parameters.optString("type"), Type.none);
        }
    }

    /**
     * One object of "auth_providers". key, type and url are empty strings when absent, because
     * optString returns "" for a missing key.
     */
    public static class AuthConfig {
        public final String key;
        public final String type;
        public final String url;
        public final boolean allowRegistration;
        /**
         * Unlike the public strings, this is read with null passed as the fallback, so callers of
         * getLoginProvider must handle null.
         */
        private final String loginProvider;

        AuthConfig(JSONObject json) {
            key = json.optString("key");
            type = json.optString("type");
            url = json.optString("url");
            allowRegistration = json.optBoolean("allow_registration", false);
            loginProvider = JSONUtils.string(json, "login_provider", null);
        }

        public String getLoginProvider() {
            return loginProvider;
        }
    }

    /** The options of one third-party analytics provider. */
    public static class ThirdPartyAnalyticsConfig {
        public final JSONObject options;

        /**
         * A null options object becomes an empty one, so options is never null and lookups on it
         * need no check.
         */
        public ThirdPartyAnalyticsConfig(JSONObject options) {
            this.options = options != null ? options : new JSONObject();
        }
    }

    public static class EmptyConfig extends ThirdPartyAnalyticsConfig {
        public EmptyConfig() {
            super(new JSONObject());
        }
    }

    /** Provider options by provider; a field is null when config.json has no section for it. */
    public static class ThirdPartyIntegrationProvidersConfig {
        public enum Key {
            AnalyticsAdobe, AnalyticsAppsFlyer, AnalyticsAtlas, AnalyticsBranch, AnalyticsChartbeat,
            AnalyticsFacebook, AnalyticsFirebase, AnalyticsGoogle, AnalyticsGoogleTagManager,
            AnalyticsMatomo, AnalyticsMixPanel, AnalyticsNielsen, AnalyticsOmniture,
            AnalyticsOneSignal, AnalyticsPermutive, AnalyticsUrbanAirship, AnalyticsZendesk
        }

        /**
         * Each field holds that provider's options object from config.json, or null when its key
         * is absent or not a JSON object. Callers test for null to see whether a provider is
         * configured.
         */
        public final ThirdPartyAnalyticsConfig adobe, appsFlyer, atlas, branch, chartbeat, facebook,
                firebase, google, googleTagManager, matomo, mixpanel, nielsen, omniture, oneSignal,
                permutive, urbanAirship, zendesk;

        /**
         * A missing "third_party" section is treated as empty, which leaves every provider field
         * null.
         */
        ThirdPartyIntegrationProvidersConfig(JSONObject json) {
            if (json == null) {
                json = new JSONObject();
            }
            adobe = section(json, "adobe");
            appsFlyer = section(json, "appsflyer");
            atlas = section(json, "atlas");
            branch = section(json, "branch");
            chartbeat = section(json, "chartbeat");
            facebook = section(json, "facebook");
            firebase = section(json, "firebase");
            google = section(json, "google");
            googleTagManager = section(json, "google_tag_manager");
            matomo = section(json, "matomo");
            mixpanel = section(json, "mixpanel");
            nielsen = section(json, "nielsen");
            omniture = section(json, "omniture");
            oneSignal = section(json, "onesignal");
            permutive = section(json, "permutive");
            urbanAirship = section(json, "urban_airship");
            zendesk = section(json, "zendesk");
        }

        /**
         * optJSONObject yields null both for a missing key and for a value that is not an object,
         * such as a string; both cases give null here.
         */
        private static ThirdPartyAnalyticsConfig section(JSONObject json, String name) {
            JSONObject options = json.optJSONObject(name);
            return options != null ? new ThirdPartyAnalyticsConfig(options) : null;
        }
    }

    public static class CustomTab {
        public static class ToolbarIcon {
            public enum Type { url, unknown }

            public final String name;
            public final Type type;

            /**
             * An icon whose "type" is not exactly "url" gets unknown; name is "" when absent.
             */
            ToolbarIcon(JSONObject json) {
                name = json.optString("name");
                type = enumValue(Type.class, json.optString("type"), Type.unknown);
            }
        }

        public final TabType type;
        public final String name;
        /** The tab's free parameters; empty when it has none. */
        public final JSONObject parameters;
        public final boolean hidden;
        public final boolean toolbarHidden;
        /**
         * Filled in "toolbar_icons" order. Entries that are not objects are dropped, so list
         * positions can differ from the JSON array's.
         */
        public final ArrayList<ToolbarIcon> toolbarIcons = new ArrayList<>();

        /**
         * Only type falls back to an enum constant; name is "" when absent, and tab("") would then
         * find this tab.
         */
        CustomTab(JSONObject json) {
            type = enumValue(TabType.class, json.optString("type"), TabType.unknown);
            name = json.optString("name");
            JSONObject tabParameters = json.optJSONObject("parameters");
            parameters = tabParameters != null ? tabParameters : new JSONObject();
            hidden = json.optBoolean("hidden", false);
            toolbarHidden = json.optBoolean("toolbar_hidden", false);
            JSONArray icons = json.optJSONArray("toolbar_icons");
            for (int i = 0; icons != null && i < icons.length(); i++) {
                JSONObject icon = icons.optJSONObject(i);
                if (icon != null) {
                    toolbarIcons.add(new ToolbarIcon(icon));
                }
            }
        }
    }

    /** An onboarding screen; its texts are the bundle strings help_screen_<name>_*. */
    public static class HelpScreen {
        public final String name;
        public final boolean hasVideo;
        public final boolean hasAction;
        public final boolean hasSkip;

        HelpScreen(JSONObject json) {
            name = json.optString("name");
            hasVideo = json.optBoolean("has_video", false);
            hasAction = json.optBoolean("has_action", false);
            // A screen can be skipped unless "has_skip" is explicitly false, while video and
            // action default to off.
            hasSkip = json.optBoolean("has_skip", true);
        }
    }

    /**
     * A set of timelines the user chooses from. The choice is kept in preferences; until one is
     * made, the configured "selected" feeds (default: all of them) apply.
     */
    public static class TimelineSet {
        public final String name;
        /** The feed ids the set offers, in order. */
        public final List<String> feeds;
        /**
         * When the set gives no "selected" array, this is the very list feeds, so every offered
         * feed starts out selected.
         */
        private final List<String> defaultSelection;

        TimelineSet(String name, JSONObject json) {
            this.name = name;
            feeds = JSONUtils.getStringArrayList(json.optJSONArray("feeds"));
            JSONArray selected = json.optJSONArray("selected");
            defaultSelection = selected != null ? JSONUtils.getStringArrayList(selected) : feeds;
        }

        private String preferenceKey() {
            // The key holds the set name alone, so any set of the same name, in any bundle
            // version, reads and writes the same stored choice.
            return "com.altero.pugpigbolt.timelineset." + name;
        }

        public Collection<String> getSelected() {
            SharedPreferences preferences = App.getSharedPreferences();
            // Returns a new HashSet on each call, so editing the result changes nothing stored,
            // and feed order is lost. Until setSelected has stored a choice, the default applies:
            // feeds [a, b, c] with selected [b] gives {b}, and with no "selected" it gives {a, b,
            // c}.
            return new HashSet<>(preferences.getStringSet(preferenceKey(), new HashSet<>(defaultSelection)));
        }

        public void setSelected(Collection<String> selected) {
            // Stores a copy as an unordered set; apply() writes it to disk in the background.
            App.getSharedPreferences().edit().putStringSet(preferenceKey(), new HashSet<>(selected)).apply();
        }
    }

    public static class AutoArchive {
        public final List<TemporalAmount> options = new ArrayList<>();
        /** Period.ZERO (no auto-archive) unless configured. */
        public final TemporalAmount defaultOption;

        AutoArchive(JSONObject json) {
            if (json == null) {
                json = new JSONObject();
            }
            // Options keep config order. Strings that TimeUtils.temporalAmountFromString turns
            // into null are dropped instead of failing the config.
            for (String option : JSONUtils.getStringArrayList(json.optJSONArray("options"))) {
                TemporalAmount amount = TimeUtils.temporalAmountFromString(option);
                if (amount != null) {
                    options.add(amount);
                }
            }
            TemporalAmount configuredDefault = TimeUtils.temporalAmountFromString(JSONUtils.string(json, "default", null));
            // A missing or unparseable "default" gives Period.ZERO, meaning no auto-archive. The
            // default is not checked against options.
            defaultOption = configuredDefault != null ? configuredDefault : Period.ZERO;
        }
    }

    public final int version;
    public final String liveDomain;
    public final String timeLinesURL;
    public final int internalServerPort;
    public final Paywall paywall;
    public final List<AuthConfig> authProviders = new ArrayList<>();
    /**
     * Always built, even without a "third_party" section, so this field is never null; only its
     * provider fields may be.
     */
    public final ThirdPartyIntegrationProvidersConfig thirdPartyConfig;
    public final String pushProvider;
    public final Map<String, TimelineSet> timelineSets = new LinkedHashMap<>();
    public final PortraitLocking portraitLocking;
    public final boolean analyticsTrackingDefault;
    public final boolean analyticsConsentEnabled;
    public final AutoArchive autoArchive;
    public final List<CustomTab> tabs = new ArrayList<>();
    public final List<HelpScreen> helpScreens = new ArrayList<>();
    /** The onboarding screens' names, in order. */
    public final List<String> helpScreenNames = new ArrayList<>();
    public final List<URL> timelineCSSURLs = new ArrayList<>();
    private final List<String> providers;
    private final List<String> externalUrls;
    private final List<String> internalDomains;

    public BoltConfig(BoltBundle bundle) {
        JSONObject json = bundle.readJSON("config.json");
        // Falls back to the bundle's own version number when config.json has no "version".
        version = json.optInt("version", bundle.version);
        liveDomain = json.optString("live_domain");
        String timelines = json.optString("timelines_url", "/timelines.json");
        timeLinesURL = timelines.startsWith("/") ? "https://" + liveDomain + timelines : timelines;
        // 0 when not configured.
        internalServerPort = json.optInt("internal_server_port", 0);
        paywall = new Paywall(json.optJSONObject("paywall"));
        // Entries that are not objects are skipped; the order follows auth_providers.
        JSONArray auths = json.optJSONArray("auth_providers");
        for (int i = 0; auths != null && i < auths.length(); i++) {
            JSONObject auth = auths.optJSONObject(i);
            if (auth != null) {
                authProviders.add(new AuthConfig(auth));
            }
        }
        thirdPartyConfig = new ThirdPartyIntegrationProvidersConfig(json.optJSONObject("third_party"));
        // Empty string, not null, when no push provider is configured.
        pushProvider = json.optString("push_provider", "");
        providers = JSONUtils.getStringArrayList(json.optJSONArray("providers"));
        JSONObject sets = json.optJSONObject("timeline_sets");
        if (sets != null) {
            // Sets are keyed by their JSON name, in the order sets.keys() yields them; a name
            // whose value is not an object is left out.
            for (java.util.Iterator<String> names = sets.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject set = sets.optJSONObject(name);
                if (set != null) {
                    timelineSets.put(name, new TimelineSet(name, set));
                }
            }
        }
        portraitLocking = enumValue(PortraitLocking.class, json.optString("portrait_locking"), PortraitLocking.none);
        JSONObject analytics = json.optJSONObject("analytics");
        // Tracking defaults to on both when there is no "analytics" section and when the section
        // omits "tracking_default". Consent, on the next line, defaults to off in both cases.
        analyticsTrackingDefault = analytics == null || analytics.optBoolean("tracking_default", true);
        analyticsConsentEnabled = analytics != null && analytics.optBoolean("consent_enabled", false);
        autoArchive = new AutoArchive(json.optJSONObject("auto_archive"));
        // This config order is the order that tab(name) and hasSettingsItem search.
        // BoltBundle.validate rejects a config whose tab list ends up empty.
        JSONArray tabArray = json.optJSONArray("tabs");
        for (int i = 0; tabArray != null && i < tabArray.length(); i++) {
            JSONObject tab = tabArray.optJSONObject(i);
            if (tab != null) {
                tabs.add(new CustomTab(tab));
            }
        }
        JSONArray screens = json.optJSONArray("help_screens");
        for (int i = 0; screens != null && i < screens.length(); i++) {
            JSONObject screen = screens.optJSONObject(i);
            if (screen != null) {
                helpScreens.add(new HelpScreen(screen));
                // Added in the same branch as helpScreens, so both lists keep the same length and
                // index i names screen i.
                helpScreenNames.add(screen.optString("name"));
            }
        }
        for (String css : JSONUtils.getStringArrayList(json.optJSONArray("timeline_css_urls"))) {
            try {
                timelineCSSURLs.add(new URL(new URL("https://" + liveDomain + "/"), css));
            } catch (MalformedURLException ignored) {
            }
        }
        externalUrls = JSONUtils.getStringArrayList(json.optJSONArray("external_urls"));
        internalDomains = JSONUtils.getStringArrayList(json.optJSONArray("internal_domains"));
    }

    /**
     * Maps a config string to an enum constant, case-sensitively. A null or empty name returns
     * defaultValue without calling valueOf. A name with no matching constant makes valueOf throw
     * IllegalArgumentException, which is caught, so that also returns defaultValue.
     */
    static <E extends Enum<E>> E enumValue(Class<E> type, String name, E defaultValue) {
        try {
            return TextUtils.isEmpty(name) ? defaultValue : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /** Dark mode is offered when the settings menu has a "darkmode" item. */
    public boolean darkModeIsAvailable() {
        return hasSettingsItem("darkmode");
    }

    /** Whether a settings tab's "menu" has an item of this name or type. */
    public boolean hasSettingsItem(String name) {
        // Only settings tabs are searched; any other tab gets a null menu, so the inner loop does
        // not run. An item matches by "name" or by "type", so {"type":"darkmode"} satisfies
        // hasSettingsItem("darkmode"). BoltBundle.validate uses this to decide whether
        // darkTheme.json must be readable.
        for (CustomTab tab : tabs) {
            JSONArray menu = tab.type == TabType.settings ? tab.parameters.optJSONArray("menu") : null;
            for (int i = 0; menu != null && i < menu.length(); i++) {
                JSONObject item = menu.optJSONObject(i);
                if (item != null && (name.equals(item.optString("name")) || name.equals(item.optString("type")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether this app's config enables the named analytics provider. */
    public boolean hasProvider(String name) {
        // Exact, case-sensitive match against the "providers" array.
        return providers.contains(name);
    }

    /** Whether the URL starts with one of the configured external_urls prefixes. */
    public boolean isForcedExternalUrl(String url) {
        // A case-sensitive prefix test, in config order. url must not be null once any prefix is
        // configured, because startsWith is called on it.
        for (String prefix : externalUrls) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Links to the live domain's host or to an internal_domains host open inside the app. */
    public boolean shouldOpenInternally(String host) {
        if (host == null) {
            return false;
        }
        // Drops a port, so "host:8080" is compared as "host"; the comparison with the live host
        // ignores case.
        String liveHost = liveDomain.contains(":") ? liveDomain.substring(0, liveDomain.indexOf(':')) : liveDomain;
        // Entries from internal_domains are compared with the lower-cased host, so only entries
        // written in lower case in config.json can match.
        return host.equalsIgnoreCase(liveHost) || internalDomains.contains(host.toLowerCase());
    }

    /**
     * Linear search that returns the first tab with exactly this name, or null. When names repeat,
     * later tabs of that name are never returned.
     */
    public CustomTab tab(String name) {
        for (CustomTab tab : tabs) {
            if (tab.name.equals(name)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Same rule as tab(name): returns the first screen with exactly this name, or null.
     */
    public HelpScreen helpScreen(String name) {
        for (HelpScreen screen : helpScreens) {
            if (screen.name.equals(name)) {
                return screen;
            }
        }
        return null;
    }
}
