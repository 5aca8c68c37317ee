/*
 * Process-wide singleton that starts the reader and then hands its shared services to the rest of
 * the app through static getters. Startup runs in two stages: init records the context, checks a
 * manifest metadata marker and runs runImmediately on the calling thread, which loads the
 * configuration bundle, analytics, paywall, downloader, edition library and security. When the
 * SecurityChecked broadcast arrives, auth providers are registered and runAsync starts the local
 * web server, URL rewriters and saved timeline on a background thread. runAsync finishes on the
 * main looper by releasing a ready latch and broadcasting AppIsReady, so code that needs server
 * URLs or the saved timeline should check isReady or wait in awaitReady. Preference-backed
 * settings, cached feed timelines and deep-link routing into activities also live here.
 */
package com.altero.pugpigbolt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.analytics.AudioEventLogListener;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.RunnableWith;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.audio.BoltAudioNotificationDelegate;
import com.altero.pugpigbolt.audio.BoltAudioUIEventListener;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.domain.SavedTimeline;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.domain.UpgradeCheck;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsLog;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.net.paywall.StandardPaywallManager;
import com.altero.pugpigbolt.net.security.Security;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.ExternalTabActivity;
import com.altero.pugpigbolt.ui.FeedSelectActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;
import com.altero.pugpigbolt.work.BoltWorker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single enum constant gives one instance per process. Most fields stay null until the startup
 * stage that fills them has run, so getters called too early return null.
 */
public enum App {
  INSTANCE;

  /**
   * Also acts as the "already initialised" flag that init checks.
   */
  private Context applicationContext;
  /**
   * Held weakly so a finished activity can still be garbage-collected; foregroundActivity()
   * returns null once it has been collected.
   */
  private WeakReference<Activity> foregroundActivity;

  /**
   * Registered at the end of runImmediately and unregistered inside its own SecurityChecked
   * handler.
   */
  private AppBroadcastReceiver localBroadcastReceiver;
  private BroadcastReceiver languageChangeReceiver;

  private Log log;
  private LocalBroadcastManager localBroadcastManager;
  private BoltConfig config;
  private BoltTheme theme;
  private BoltTheme darkTheme;
  private Device device;
  private String authority;
  private Auth auth;
  private Share share;
  private Session session;
  private SavedTimeline savedTimeline;
  /**
   * Keyed by feed identifier and filled by getOrCreateTimelineByFeedRef. It is also the fallback
   * when the catalog cannot resolve a feed id.
   */
  private final Map<String, FeedTimeline> cachedFeedTimelines = new HashMap<>();
  private String sourceBaseUrl;
  private String localBaseURL;
  private URLRewriter urlRewriter;
  private CatalogFeed catalogFeed;
  private NewDownloader downloader;
  private EditionLibrary editionLibrary;
  /**
   * Holds the same value as localBaseURL: both come from the local web server's base URL.
   */
  private String noxyBaseUrl;
  private String boltTimelineHtmlUrl;
  private String boltStorefrontHtmlUrl;
  private String boltPropertiesUrl;
  private PaywallManager paywallManager;
  /**
   * Snapshot of auth.isAuthorised(). The auth-change callback compares against it so that only
   * sign-in/sign-out transitions trigger a restart or a session reset.
   */
  private boolean lastKnownIsAuthorisedState = false;
  private AnalyticsDispatcher analytics;
  /**
   * Static cache holding "authorised" or "denied" once updateNotificationStatus has run; before
   * that it is filled lazily from preferences, defaulting to "unknown".
   */
  private static String activeNotificationState = null;

  /**
   * Count of one, released exactly once in the main-looper task posted by runAsync; isReady and
   * awaitReady read it.
   */
  private final CountDownLatch runAsyncComplete = new CountDownLatch(1);
  private Security security;
  /**
   * Lazily loaded from preferences by getBoltWebVersion and overwritten by setBoltWebVersion.
   */
  private String boltWebVersion;

  /*
        Minimal initialisation for tests: preferences and a non-debug log only.
   */
  public void initForTesting(@NonNull Context context) {
    applicationContext = context;
    // Uses the same preferences file name as runImmediately, so tests see the settings the app
    // itself uses.
    UserDefaults.settings = context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
    // Debug output stays off here whatever the build's debug mode.
    log = new Log(context,"PugpigBolt", false);
  }

  /**
   * Only the first call does any work, because applicationContext is non-null afterwards. Later
   * calls are ignored even when they pass a different authority.
   */
  public void init(@NonNull Context context, @NonNull String authority) {
    if (applicationContext == null) {
      applicationContext = context;
      localBroadcastManager = LocalBroadcastManager.getInstance(context);

      // On a system locale change, the active bundle rechecks its locales and the localized string
      // overrides are reloaded, so StringUtils follows the new language without a restart.
      languageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          BoltBundle.activeBundle.revalidateLocales();
          StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
        }
      };

      context.registerReceiver(languageChangeReceiver, new IntentFilter(android.content.Intent.ACTION_LOCALE_CHANGED));

      this.authority = authority;
      // Runs before any other setup. A failed check throws and aborts startup.
      checkManifestCanary();
      runImmediately();
    }
  }

  private void checkManifestCanary() {
    PackageManager packageManager = applicationContext.getPackageManager();
    boolean foundCanary = false;
    try {
      String packageName = applicationContext.getPackageName();
      ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      // instanceof is false both for an absent key (null) and for a non-string value, so either
      // case counts as missing.
      foundCanary = appInfo.metaData.get("com.altero.manifestcanary") instanceof String;
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    if (!foundCanary) {
      throw new IllegalStateException("Missing manifest canary - build incomplete");
    }
  }

  /**
   * Runs on the thread that called init. The order matters: preferences are set before anything
   * reads settings, the bundle and config are loaded before the services built from them, and
   * analytics exist before updateNotificationStatus reports to them.
   */
  private void runImmediately() {
    FirebaseApp.initializeApp(applicationContext);

    PugpigAudioPlayer.setUp(
            () -> applicationContext,
            applicationContext.getString(R.string.app_id),
            new BoltAudioNotificationDelegate(applicationContext)
    );

    PugpigAudioPlayer.setUIEventListener(new BoltAudioUIEventListener());
    // Audio debug messages are logged only in debug mode; audio errors are always logged, as
    // warnings.
    PugpigAudioPlayer.setLogListener(new AudioEventLogListener() {
      @Override
      public void logD(String s) {
        if (AppUtils.isDebugMode()) {
          log.d("Audio - %s", s);
        }
      }

      @Override
      public void logE(String s) {
        log.w("Audio - %s", s);
      }
    });

    // Crashlytics keys are set only when Firebase is available, the same guard used everywhere
    // Crashlytics is called here.
    if (AppFirebase.isFirebaseAvailable()) {
      FirebaseCrashlytics.getInstance().setCustomKey("BoltVersion", "3.12.9");
    }

    // Must come before activeConfigurationVersion() and the other preference getters below,
    // because getSharedPreferences() returns this field.
    UserDefaults.settings = applicationContext.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
    log = new Log(applicationContext,"PugpigBolt",AppUtils.isDebugMode());
    if (AppUtils.isDebugMode()) {
      log.i("debug mode");
      WebView.setWebContentsDebuggingEnabled(true);
    }

    SandboxReset.sharedInstance().onApplicationCreate(applicationContext);

    device = new Device(applicationContext);
    session = new Session(applicationContext, localBroadcastManager);

    try {
      // When config updates are allowed, the stored dynamic bundle version is loaded; otherwise
      // stock bundle 0 is used. If loading fails and the stored version is 0, the exception
      // propagates. Otherwise the stored version is reset to 0 and the stock bundle is loaded; a
      // second failure propagates. Example: stored version 7 fails, so 0 is saved and bundle 0 is
      // loaded.
      setActiveBundle(AppUtils.allowConfigUpdates() ? activeConfigurationVersion() : 0);
    } catch (Exception e) {
      // nothing to fall back to if the stock bundle itself fails
      if(activeConfigurationVersion() == 0) {
        throw e;
      }

      getLog().d("ERROR: failed to load dynamic bundle " + activeConfigurationVersion() + " at startup. Reverting to stock bundle.\n" + e);
      setActiveConfigurationVersion(0);
      setActiveBundle(activeConfigurationVersion());
    }
    ReviewManager.trackLaunch();
    new AppFirebase();

    auth = new Auth(applicationContext);
    // Must precede updateNotificationStatus, which reports state changes through the analytics
    // dispatcher built here.
    addAnalyticsProviders();

    BoltConfig.Paywall paywallConfig = getConfig().paywall;
    // The paywall config type picks the manager. Types other than standard and metered leave
    // paywallManager null.
    switch (paywallConfig.type) {
      case standard:
        paywallManager = new StandardPaywallManager(paywallConfig);
        break;
      case metered:
        paywallManager = new MeteredPaywallManager(paywallConfig);
        break;
    }

    // the app is in Light mode forced, but updated if darkmode is potentially available
    if(getConfig().darkModeIsAvailable()) {
      // The stored user choice defaults to MODE_NIGHT_FOLLOW_SYSTEM when nothing has been saved.
      AppCompatDelegate.setDefaultNightMode(userDarkmodeSetting());
    }
    else {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    getLog().d("Starting downloader service...");

    // Lives in the bolt_cache subdirectory that getCacheFile prefers on external storage.
    Cache cache = new Cache(getCacheFile("/bolt_cache/"));
    Headers.Builder headerBuilder = new Headers.Builder()
        .set("User-Agent", WebViewHelper.getUserAgent())
        .set("X-Pugpig-Bolt-Reader", "true");

    final String adminModeCode = getAdminModeCode();
    // Admin mode is on whenever a non-empty admin code is stored. Every downloader request then
    // carries the code header.
    if (!TextUtils.isEmpty(adminModeCode)) {
      getLog().d("Running in admin mode; setting x-pugpig-admin-code");
      headerBuilder.set("x-pugpig-admin-code", adminModeCode);

      // In admin mode, empty the cache.
      cache.reduceCacheSizeByRemovingOldestItems(0L, Collections.emptySet());
    }

    // Built from the headers as they are at this point, so it gets the default user agent.
    downloader = new NewDownloader(cache, headerBuilder.build());

    // The builder is reused: only User-Agent is replaced, so the reader and admin headers carry
    // over to the edition library. build() makes a separate immutable Headers, so the downloader's
    // headers are unaffected.
    headerBuilder.set("User-Agent", WebViewHelper.getUserAgent(true));
    editionLibrary = new EditionLibrary(getInternalFilesDir("library.json"), cache, headerBuilder.build());
    // Force keep the primary feed - we want it to always be in the library.
    final HttpUrl timelinesUrl = HttpUrl.get(config.timeLinesURL);
    Objects.requireNonNull(timelinesUrl);
    // The force-keep list holds exactly one entry, the primary timelines URL.
    editionLibrary.setForceKeepList(SetOf.of(timelinesUrl));
    // The catalog of feeds is read from the configured timelines URL through the shared
    // downloader.
    catalogFeed = new CatalogFeed(config.timeLinesURL, downloader);
    security = new Security(localBroadcastManager);

    updateNotificationStatus();

    // This local final copy shadows the field, so the anonymous handler below captures this
    // BoltConfig instance.
    final BoltConfig config = getConfig();

    // Maps broadcast actions to handlers; here only SecurityChecked is handled, and it continues
    // startup.
    final Map<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> notificationHandlers = new HashMap<>();
    notificationHandlers.put(AppBroadcastReceiver.Action.SecurityChecked, new IRunnableWith<Bundle>() {
      @Override
      public void run(Bundle argument) {
        // Unregisters first, then adds one Pugpig auth per configured provider and the store
        // auths. The authorised state is read only after all of them are registered, and that
        // snapshot seeds lastKnownIsAuthorisedState.
        localBroadcastReceiver.unregister();
        for (BoltConfig.AuthConfig authConfig : config.authProviders) {
          auth.addPugpigAuth(authConfig.key, authConfig.type, authConfig.url, authConfig.allowRegistration, authConfig.getLoginProvider());
        }

        auth.addStoreAuths();
        lastKnownIsAuthorisedState = auth.isAuthorised();

        //asynchronous part of startup in a background thread
        new Thread("Async Startup Tasks") {
          @Override
          public void run() {
            runAsync();
          }
        }.start();
      }
    });

    // Registered last, after everything the handler uses has been created. The handler unregisters
    // through this field.
    localBroadcastReceiver = AppBroadcastReceiver.register(applicationContext, notificationHandlers);
  }

  /**
   * Runs on the "Async Startup Tasks" thread. The web server must start before the URL rewriter,
   * the feed timelines and the saved timeline, because they all need its local base URL.
   */
  private void runAsync() {

    BoltWorker.startBackgroundUpdate();

    share = new Share(applicationContext, authority);

    sourceBaseUrl = "https://" + config.liveDomain;
    // The port comes from preferences, falling back to config.internalServerPort. If the server
    // binds elsewhere, that port is saved for the next launch. Example: config gives 8080 and the
    // server binds 8081, so 8081 is stored and requested next time.
    int port = UserDefaults.settings.getInt("com.altero.pugpigbolt.webserver.port", config.internalServerPort);
    WebServer server = new WebServer(port, sourceBaseUrl).startServer();
    // remember the port the server actually bound to
    if (server.port != port) {
      UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.webserver.port", server.port).apply();
    }
    localBaseURL = server.getLocalBaseURL();

    editionLibrary.runGarbageCollection();
    noxyBaseUrl = server.getLocalBaseURL();

    // Both HTML URLs point at the live domain, not at the local server.
    boltTimelineHtmlUrl = sourceBaseUrl + BOLT_TIMELINE_PATH;
    boltStorefrontHtmlUrl = sourceBaseUrl + BOLT_STOREFRONT_PATH;
    // Built from the config_domain string resource, which is separate from liveDomain.
    boltPropertiesUrl = "https://" + applicationContext.getString(R.string.config_domain) + "/bolt_properties.json";

    // The root rewriter uses path "/". Per-feed rewriters are created in
    // getOrCreateTimelineByFeedRef with the feed's own path.
    urlRewriter = new URLRewriter(sourceBaseUrl, localBaseURL, "/");

    getLog().d("Loading saved timeline...");
    savedTimeline = new SavedTimeline(urlRewriter);
    getLog().d("App initialised");

    // The rest runs on the main thread: the auth listener, the properties update scheduling,
    // releasing the latch and the AppIsReady broadcast.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        log.i("%s", WebViewHelper.getWebVersion(applicationContext));

        // The key is this anonymous Runnable's own hashCode, because an unqualified hashCode()
        // call inside it resolves to the Runnable rather than to App.
        auth.addOnAuthChanged(hashCode(), new IRunnableWith<String>() {
          @Override
          public void run(String authGroup) {
            // Acts only when the authorised state has flipped. If access now requires login, the
            // launcher restarts in a fresh cleared task; otherwise the session is reset. The
            // snapshot below is refreshed in every case.
            if (lastKnownIsAuthorisedState != auth.isAuthorised()) {
              if (App.getAuth().requiresLogin()) {
                log.i("Signed out but access required - restarting");
                Intent intent = new Intent(applicationContext, LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                applicationContext.startActivity(intent);
              } else {
                log.d("Authorisation state changed - scheduling timeline reload");
                session.reset();
              }
            }

            lastKnownIsAuthorisedState = auth.isAuthorised();
          }
        });

        UpgradeCheck.schedulePropertiesUpdate();

        // The latch is released before the broadcast, so AppIsReady receivers already see
        // isReady() as true.
        runAsyncComplete.countDown();
        getLog().d("App ready");
        AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.AppIsReady, null);
      }
    });
  }

  /**
   * Replaces the global active bundle, then reloads strings, config and theme from it; the bundle
   * must be set first because the others read from it. The dark theme loads only when the config
   * has a "darkmode" settings item; otherwise darkTheme keeps its previous value.
   */
  private void setActiveBundle(int version) {
    BoltBundle.activeBundle = new BoltBundle(version);
    StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
    config = new BoltConfig(BoltBundle.activeBundle);
    theme = new BoltTheme(BoltBundle.activeBundle, config, "theme.json");

    if (config.hasSettingsItem("darkmode")) {
      darkTheme = new BoltTheme(BoltBundle.activeBundle, config, "darkTheme.json");
    }
  }

  public static void setLocaleForActivity(android.app.Activity activity) {
    // Without a preferred locale in the bundle, the activity keeps the system locale.
    if (BoltBundle.activeBundle.preferredLocale != null) {
      setLocale(activity, BoltBundle.activeBundle.preferredLocale);
    }
  }

  /**
   * Changes the resources' configuration in place. It sets both the locale and the layout
   * direction, so right-to-left locales also mirror the layout.
   */
  public static void setLocale(Context context, Locale locale) {
    Resources resources = context.getResources();
    final Configuration config = resources.getConfiguration();
    config.setLocale(locale);
    config.setLayoutDirection(locale);
    resources.updateConfiguration(config, resources.getDisplayMetrics());
  }

  private File getInternalFile(Context context, String fileName) {
    return new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), fileName));
  }

  public TextStore getTextStore(String fileName) {
    return new TextStore(getInternalFile(applicationContext, fileName));
  }

  /**
   * Collects the non-empty "id" strings from the "timelines" array into a set, so repeated ids
   * appear once. A null object or a missing array gives an empty set. A null element is skipped;
   * an element that is not a JSON object throws ClassCastException at the cast.
   */
  private Set<String> feedIdsFromJSON(JSONObject json) {
    HashSet<String> ids = new HashSet<>();
    if (json != null) {
      final JSONArray timelines = json.optJSONArray("timelines");
      if (timelines != null) {
        for (int i = 0; i < timelines.length(); i++) {
          JSONObject item = (JSONObject) timelines.opt(i);
          if (item != null) {
            String id = JSONUtils.string(item, "id", null);
            if (! TextUtils.isEmpty(id)) {
              ids.add(id);
            }
          }
        }
      }
    }
    return ids;
  }

  /**
   * AnalyticsLog is always added first. Then each non-null third-party block adds one provider, in
   * the fixed order below. That order decides which provider becomes the push dispatcher when more
   * than one could qualify. The finished dispatcher is also given to the audio player.
   */
  private void addAnalyticsProviders() {
    analytics = new AnalyticsDispatcher();
    analytics.addProvider(new AnalyticsLog(new BoltConfig.EmptyConfig()));
    BoltConfig.ThirdPartyIntegrationProvidersConfig thirdPartyConfig = getConfig().thirdPartyConfig;

    if (thirdPartyConfig.adobe != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAdobe, thirdPartyConfig.adobe, config.pushProvider);
    if (thirdPartyConfig.appsFlyer != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAppsFlyer, thirdPartyConfig.appsFlyer, config.pushProvider);
    if (thirdPartyConfig.atlas != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAtlas, thirdPartyConfig.atlas, config.pushProvider);
    if (thirdPartyConfig.branch != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsBranch, thirdPartyConfig.branch, config.pushProvider);
    if (thirdPartyConfig.chartbeat != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsChartbeat, thirdPartyConfig.chartbeat, config.pushProvider);
    if (thirdPartyConfig.facebook != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFacebook, thirdPartyConfig.facebook, config.pushProvider);
    if (thirdPartyConfig.firebase != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFirebase, thirdPartyConfig.firebase, config.pushProvider);
    if (thirdPartyConfig.google != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsGoogle, thirdPartyConfig.google, config.pushProvider);
    if (thirdPartyConfig.googleTagManager != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsGoogleTagManager, thirdPartyConfig.googleTagManager, config.pushProvider);
    if (thirdPartyConfig.matomo != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMatomo, thirdPartyConfig.matomo, config.pushProvider);
    if (thirdPartyConfig.mixpanel != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMixPanel, thirdPartyConfig.mixpanel, config.pushProvider);
    if (thirdPartyConfig.nielsen != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsNielsen, thirdPartyConfig.nielsen, config.pushProvider);
    if (thirdPartyConfig.omniture != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOmniture, thirdPartyConfig.omniture, config.pushProvider);
    if (thirdPartyConfig.oneSignal != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOneSignal, thirdPartyConfig.oneSignal, config.pushProvider);
    if (thirdPartyConfig.permutive != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsPermutive, thirdPartyConfig.permutive, config.pushProvider);
    if (thirdPartyConfig.urbanAirship != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsUrbanAirship, thirdPartyConfig.urbanAirship, config.pushProvider);
    if (thirdPartyConfig.zendesk != null)
      addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsZendesk, thirdPartyConfig.zendesk, config.pushProvider);

    PugpigAudioPlayer.setAnalyticsManager(analytics);
  }

  private void addAnalyticsProvider(
      BoltConfig.ThirdPartyIntegrationProvidersConfig.Key type,
      BoltConfig.ThirdPartyAnalyticsConfig options,
      String pushProviderType) {
    // The enum constant's name, such as "AnalyticsAdobe", serves both as the key checked in the
    // config and as the class name looked up in the analytics package.
    String name = type.name();

    if (config.hasProvider(name)) {
      Analytics provider = ClassUtils.instanceFromName(name,"com.altero.pugpigbolt.net.analytics", Analytics.class, options);
      // A provider that cannot be created is skipped without logging.
      if (provider != null) {
        analytics.addProvider(provider);
        // The first provider whose name equals the configured push provider and that implements
        // Push becomes the dispatcher; later matches are ignored. Example: with pushProvider
        // "AnalyticsOneSignal", the OneSignal provider is picked if it implements Push.
        if (analytics.pushDispatcher == null && name.equals(pushProviderType) && provider instanceof Push) {
          analytics.pushDispatcher = (Push)provider;
        }
      }
    } else {
      getLog().d("Couldn't initialise analytics provider %s: not available", name);
    }
  }

  public static String getActiveNotificationState() {
    // Before updateNotificationStatus runs, this returns the last stored state, or "unknown" on a
    // first launch.
    if (activeNotificationState == null) {
      activeNotificationState = getSharedPreferences().getString("com.altero.bolt.notificationAllowedStatus", "unknown");
    }

    return activeNotificationState;
  }

  /**
   * Reads the current system permission and reports it only when it differs from the stored value.
   * Example: stored "denied" and now enabled, so "authorised" is saved and tracked once; an
   * unchanged state on the next launch tracks nothing. On a first launch the stored "unknown"
   * always differs, so the state is tracked.
   */
  private void updateNotificationStatus() {
    activeNotificationState = NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? "authorised" : "denied";

    String currentState = getSharedPreferences().getString("com.altero.bolt.notificationAllowedStatus", "unknown");
    if (!activeNotificationState.equals(currentState)) {
      getSharedPreferences().edit().putString("com.altero.bolt.notificationAllowedStatus", activeNotificationState).apply();
      analytics.trackNotificationStatusChange(activeNotificationState);
    }
  }

  public static int getVersionCode() {
    // Read from an integer resource rather than from the package manager.
    return INSTANCE.applicationContext.getResources().getInteger(R.integer.app_version_code);
  }

  public static Context getContext() {
    return INSTANCE.applicationContext;
  }

  public static void setForegroundActivity(Activity activity) {
    // Passing null clears the reference; otherwise the activity is wrapped in a new weak
    // reference.
    if (activity == null) {
      INSTANCE.foregroundActivity = null;
    }
    else {
      INSTANCE.foregroundActivity = new WeakReference<>(activity);
    }
  }

  public static Activity foregroundActivity() {
    // Null when no activity has been set or when it has been garbage-collected.
    return INSTANCE.foregroundActivity != null ? INSTANCE.foregroundActivity.get() : null;
  }

  public static SharedPreferences getSharedPreferences() {
    // Null until init or initForTesting has assigned UserDefaults.settings.
    return UserDefaults.settings;
  }

  public static SharedPreferences getSharedPreferences(String name) {
    return INSTANCE.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  public static Log getLog() {
    return INSTANCE.log;
  }

  public static LocalBroadcastManager getBroadcastManager() {
    return INSTANCE.localBroadcastManager;
  }

  public static URLRewriter getURLRewriter() {
    return INSTANCE.urlRewriter;
  }

  public static CatalogFeed getCatalogFeed() {
    return INSTANCE.catalogFeed;
  }

  public static BoltConfig getConfig() {
    return INSTANCE.config;
  }

  public static Share getShare() {
    return INSTANCE.share;
  }

  public static SavedTimeline getSavedTimeline() {
    return INSTANCE.savedTimeline;
  }

  public static NewDownloader getDownloader() {
    return INSTANCE.downloader;
  }

  public static EditionLibrary getEditionLibrary() {
    return INSTANCE.editionLibrary;
  }

  public static Session getSession() {
    return INSTANCE.session;
  }

  public static AnalyticsDispatcher getAnalytics() {
    return INSTANCE.analytics;
  }

  public static Device getDevice() {
    return INSTANCE.device;
  }

  public static BoltTheme getTheme() {
    App app = INSTANCE;

    // The dark theme is used only when it was loaded and the app is currently in dark mode;
    // otherwise the light theme is returned.
    return app.darkTheme != null && AppUtils.isAppInDarkmode() ? app.darkTheme : app.theme;
  }

  public static Auth getAuth() {
    return INSTANCE.auth;
  }

  public static PaywallManager getPaywallManager() {
    return INSTANCE.paywallManager;
  }

  public static Security getSecurity() {
    return INSTANCE.security;
  }

  public static String getNoxyBaseUrl() {
    return INSTANCE.noxyBaseUrl;
  }

  public static String getBoltTimelineHtmlUrl() {
    return INSTANCE.boltTimelineHtmlUrl;
  }

  public static String getBoltStorefrontHtmlUrl() {
    return INSTANCE.boltStorefrontHtmlUrl;
  }

  public static String getBoltPropertiesUrl() {
    return INSTANCE.boltPropertiesUrl;
  }

  public static String getBoltWebVersion() {
    if (INSTANCE.boltWebVersion == null) {
      // An empty stored value is not cached, so later calls read preferences again, and "????" is
      // returned until a version is set.
      String boltWebVersion = getSharedPreferences().getString("com.altero.bolt.webtimelinecontrol.version", "");
      if (! TextUtils.isEmpty(boltWebVersion)) {
        INSTANCE.boltWebVersion = boltWebVersion;

        if (AppFirebase.isFirebaseAvailable()) {
          FirebaseCrashlytics.getInstance().setCustomKey("BoltTimelineVersion", boltWebVersion);
        }
      }
    }

    return INSTANCE.boltWebVersion == null ? "????" : INSTANCE.boltWebVersion;
  }

  /**
   * Updates the in-memory cache, the Crashlytics key and preferences, so getBoltWebVersion returns
   * the value from now on and after restarts.
   */
  public static void setBoltWebVersion(@NonNull String boltWebVersion) {
    INSTANCE.boltWebVersion = boltWebVersion;
    if (AppFirebase.isFirebaseAvailable()) {
      FirebaseCrashlytics.getInstance().setCustomKey("BoltTimelineVersion", boltWebVersion);
    }
    getSharedPreferences().edit().putString("com.altero.bolt.webtimelinecontrol.version", boltWebVersion).apply();
  }

  public static String getConfigurationUrlForVersion(int version) {
    // Example: version 3 gives sourceBaseUrl + "/bolt/config/3/" + platform + "/bundle.zip". It
    // needs runAsync to have set sourceBaseUrl.
    return INSTANCE.sourceBaseUrl + "/bolt/config/" + version + "/" + getContext().getString(R.string.platform) + "/bundle.zip";
  }

  public static String getSearchUrl(String searchType, String search) {
    // searchType and search are inserted as given without encoding, so callers must pass values
    // that are valid in a path.
    return INSTANCE.sourceBaseUrl + "/search/item/" + searchType + "/" + search + ".json";
  }

  public static String getLiveDomain() {
    return INSTANCE.config.liveDomain;
  }

  /**
   * Blocks until runAsync's main-looper task releases the latch. It must not be called on the main
   * thread before then, because that task would never get to run. An interrupt ends the wait
   * early, possibly before the app is ready.
   */
  public static void awaitReady() {
    try {
      INSTANCE.runAsyncComplete.await();
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * Non-blocking counterpart of awaitReady.
   */
  public static boolean isReady() {
    return INSTANCE.runAsyncComplete.getCount() == 0;
  }

  public static String getAdminModeCode() {
    // An empty string, the default, means admin mode is off.
    return getSharedPreferences().getString("com.altero.pugpigbolt.adminmodecode", "");
  }

  public static HashSet<String> getTimelineSets() {
    // The union of the selected ids from every timeline set; ids shared by several sets appear
    // once.
    HashSet<String> results = new HashSet<>();
    for (BoltConfig.TimelineSet timelineSet: App.getConfig().timelineSets.values()) {
      results.addAll(timelineSet.getSelected());
    }
    return results;
  }

  public static void setAdminModeCode(String value) {
    getSharedPreferences().edit().putString("com.altero.pugpigbolt.adminmodecode", value).apply();
  }

  public static boolean isConfigurationModeActive() {
    return getSharedPreferences().getBoolean("com.altero.pugpigbolt.configurationmode", false);
  }

  public static void setConfigurationModeActive(boolean flag) {
    getSharedPreferences().edit().putBoolean("com.altero.pugpigbolt.configurationmode", flag).apply();
  }

  /**
   * 0 means the stock bundle, which is the fallback runImmediately uses when a dynamic bundle
   * fails to load.
   */
  public static int activeConfigurationVersion() {
    return getSharedPreferences().getInt("com.altero.pugpigbolt.activeConfigurationVersion", 0);
  }

  public static void setActiveConfigurationVersion(int version) {
    getSharedPreferences().edit().putInt("com.altero.pugpigbolt.activeConfigurationVersion", version).apply();
  }

  public static double activeFontSize() {
    // Stored as a float and widened to double here. The default 1.0 is the unscaled size, and the
    // setter narrows back to float.
    return getSharedPreferences().getFloat("com.altero.pugpigbolt.fontsize", 1.0f);
  }

  public static void setActiveFontSize(double fontSize) {
    getSharedPreferences().edit().putFloat("com.altero.pugpigbolt.fontsize", (float)fontSize).apply();
  }

  public static int userDarkmodeSetting() {
    return getSharedPreferences().getInt("com.altero.pugpigbolt.darkmode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
  }

  public static void setUserDarkmodeSetting(int userDarkmodeSetting) {
    getSharedPreferences().edit().putInt("com.altero.pugpigbolt.darkmode", userDarkmodeSetting).apply();
  }

  public static boolean isPortraitLocked() {
    // Only the phoneOnly setting can lock, and only when the is_phone resource is true; every
    // other value returns false.
    switch(getConfig().portraitLocking) {
      case phoneOnly: return getContext().getResources().getBoolean(R.bool.is_phone);
      default: return false;
    }
  }

  public static void trackNonFatalException(@NonNull Exception exception) {
    if (AppFirebase.isFirebaseAvailable()) {
      FirebaseCrashlytics.getInstance().recordException(exception);
    }
  }

  /*
        Offers a directory that is safe to cache data in, preferring external storage.
    */
  public static File getCacheFile(@NonNull String filename) {
    // External cache storage is tried first, then internal. mkdirs' return value is not used; the
    // exists() check decides instead, so a directory that already exists is accepted. The result
    // is null when neither location works, and callers must handle that.
    App app = INSTANCE;
    File cacheDir = app.applicationContext.getExternalCacheDir();
    if (cacheDir != null) {
      cacheDir = new File(FileUtils.appendPath(cacheDir.getAbsolutePath(), filename));
      cacheDir.mkdirs();
      if (!cacheDir.exists()) {
        cacheDir = null;
      }
    }

    if (cacheDir == null) {
      getLog().w("External Cache directory unavailable");
      cacheDir = app.applicationContext.getCacheDir();
      if (cacheDir != null) {
        cacheDir = new File(FileUtils.appendPath(cacheDir.getAbsolutePath(), filename));
        cacheDir.mkdirs();
        if (!cacheDir.exists()) {
          cacheDir = null;
        }

      }
    }

    if (cacheDir == null) {
      getLog().w("Cache directory unavailable");
    }

    return cacheDir;
  }

  /*
      Returns an internal APP-SPECIFIC file that is private and unreadable to anyone but the app itself.
   */
  public static File getInternalFilesDir(@NonNull String filename) {
    final App app = INSTANCE;
    // The path sits under the app's internal files directory, joined with FileUtils.appendPath.
    return app.getInternalFile(app.applicationContext, filename);
  }

  public static Timeline getTimelineByStory(Story story) {
    // The feed is resolved synchronously from the story's feed id. The timeline is returned only
    // if it actually contains the story; otherwise the result is null.
    Timeline timeline = getTimelineByFeedIdSynchronously(story.getFeedId());
    if (timeline != null && timeline.containsStory(story)) {
      return timeline;
    }

    return null;
  }

  public static void getTimelineByFeedId(String feedId, RunnableWith<FeedTimeline> callback) {
    // Resolves asynchronously through the catalog. With no feed reference, the callback gets the
    // cached timeline for that id, which may be null.
    getCatalogFeed().getFeedByFeedId(feedId, feedReference -> {
      if (feedReference == null) {
        callback.run(INSTANCE.cachedFeedTimelines.get(feedId));
      } else {
        callback.run(getTimelineByFeedRef(feedReference));
      }
    });
  }

  public static FeedTimeline getTimelineByFeedIdSynchronously(String feedId) {
    // Same lookup and cache fallback as getTimelineByFeedId, but blocking.
    final FeedReference feedReference = getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
    return feedReference == null ? INSTANCE.cachedFeedTimelines.get(feedId) : getTimelineByFeedRef(feedReference);
  }

  public static FeedTimeline getTimelineByFeedRef(FeedReference feedReference) {
    return INSTANCE.getOrCreateTimelineByFeedRef(feedReference);
  }

  /**
   * Returns the cached timeline for the feed identifier if there is one. Otherwise it builds one
   * with a rewriter scoped to the feed's path and a local URL of noxyBaseUrl plus that path.
   * Example: path "/feeds/news" gives noxyBaseUrl + "/feeds/news". Later references with the same
   * identifier get the first timeline even if their URL differs. It needs runAsync's base URLs.
   */
  private FeedTimeline getOrCreateTimelineByFeedRef(FeedReference feedReference) {
    final FeedTimeline cachedTimeline = cachedFeedTimelines.get(feedReference.identifier);
    if (cachedTimeline != null) {
      return cachedTimeline;
    }

    URLRewriter rewriter = new URLRewriter(sourceBaseUrl, localBaseURL, feedReference.url.getPath());
    FeedTimeline timeline = new FeedTimeline(feedReference, rewriter, noxyBaseUrl + feedReference.url.getPath(), feedReference.url.toExternalForm());
    cachedFeedTimelines.put(feedReference.identifier, timeline);

    return timeline;
  }

  /**
   * Does nothing without a store product id, or when the catalog finds no feed. A purchase needs a
   * foreground activity. If there is none, it retries once after 500 ms with tryAgain false, so
   * there are at most two attempts.
   */
  private void buyFeedId(String feedId, boolean tryAgain) {
    String productId = App.getAuth().storeProductId(feedId);
    if (! TextUtils.isEmpty(productId)) {
      App.getCatalogFeed().getFeedByFeedId(feedId, feedReference -> {
        if (feedReference != null) {
          Activity activity = foregroundActivity();
          if (activity != null) {
            getAnalytics().trackSinglePurchaseSelected(productId, null);
            getAuth().storePurchase(activity, feedReference);
          } else if (tryAgain) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
                buyFeedId(feedId, false);
              }
            }, 500);
          }
        }
      });
    }
  }

  /**
   * Returns true when an analytics provider claims the URI or an activity is started, and false
   * when nothing is done. Local proxy URLs are first rewritten to their source URL and handled
   * again recursively. If the rewrite is empty, the local URL itself goes on to be routed.
   */
  public static boolean handleDeepLink(Context activity, Uri uri, boolean withBackStack) {
    if (uri != null) {
      App app = App.INSTANCE;
      if (app.analytics.openUri(activity, uri)) {
        return true;
      } else if (WebServer.isProxyUrl(uri) && getURLRewriter() != null) {
        String sourceUrl = getURLRewriter().sourceURL(uri.toString());
        if (! TextUtils.isEmpty(sourceUrl)) {
          Uri sourceUri = Uri.parse(sourceUrl);
          getLog().i("handling deeplink: rewrote local > remote %s", uri);
          return handleDeepLink(activity, sourceUri, withBackStack);
        }
      }

      getLog().i("handling deeplink %s", uri);

      Intent intent = null;
      // Forced-external URLs skip ContentActivity for in-app hosts and are launched externally for
      // other hosts.
      boolean openExternal = App.getConfig().isForcedExternalUrl(uri.toString());

      String path = uri.getPath() != null ? uri.getPath() : "";

      // Path routing applies only to https URLs whose host the config opens internally.
      if ("https".equals(uri.getScheme()) && app.config.shouldOpenInternally(uri.getHost())) {
        // App-root and bundled HTML paths start nothing, so the method falls through and returns
        // false.
        if (path.equals("") || path.equals("/") || path.equals("/index.html") || path.equals(BOLT_TIMELINE_PATH) || path.equals(BOLT_STOREFRONT_PATH)) {
          getLog().i("non-content app open deeplink %s", uri);
        } else if (path.startsWith("/t/")) {
          // timeline group deeplink
          String tabName = null;
          String timelineId = null;
          String storyId = null;
          String query = null;
          // Example: "/t/news/feed1#story9" has path "/t/news/feed1" (the fragment is excluded),
          // which splits to ["", "t", "news", "feed1"]. So tabName is "news", timelineId is
          // "feed1" for a timeline tab, and storyId is "story9". A bare "/t/" leaves tabName null.
          String[] segments = path.split("/");
          Intent workingIntent = null;

          if (segments.length > 2) {
            tabName = segments[2];
          }

          BoltConfig.CustomTab tab = App.getConfig().tab(tabName);

          if (tab != null) {
            switch (tab.type) {
              case webview:
                // Webview tabs carry the raw encoded query through to the tab.
                query = uri.getEncodedQuery();
                break;
              case timeline:
                if (segments.length > 3) {
                  timelineId = segments[3];
                }

                storyId = uri.getEncodedFragment();
                break;
              case settings:
                // For settings tabs, the fourth segment names a menu item. The first item in the
                // tab's "menu" parameters with that name becomes an extra intent on top.
                if (tab.parameters != null) {
                  String menuItemName = segments.length > 3 ? segments[3] : null;
                  JSONArray items = tab.parameters.optJSONArray("menu");
                  if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                      JSONObject item = items.optJSONObject(i);
                      String name = item.optString("name", "");

                      if (name.equals(menuItemName)) {
                        workingIntent = SettingsFragment.intentForField(
                            name,
                            tabName,
                            item.optString("type", ""),
                            activity, uri);
                        break;
                      }
                    }
                  }
                }

                break;
            }

            // hidden tabs open in their own activity on top of the main tab container
            boolean addMainTabActivity = tab.hidden;
            // The ExternalTabActivity intent comes first, followed by the settings-item intent if
            // there is one.
            List<Intent> workingIntents = new ArrayList<>(Collections.singleton(ExternalTabActivity.Companion.createIntent(
                activity, tabName, timelineId, storyId, query)));
            if (workingIntent != null) {
              workingIntents.add(workingIntent);
            }

            // A hidden tab opens in its own activity. With a back stack the tab container sits
            // underneath; without one, only the tab's intents start.
            if (addMainTabActivity) {
              if (withBackStack) {
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(activity)
                    .addNextIntent(new Intent(activity, TabContainerActivity.class));

                for (Intent workingIntentItem : workingIntents) {
                  taskStackBuilder.addNextIntent(workingIntentItem);
                }

                taskStackBuilder.startActivities();
              } else {
                activity.startActivities(workingIntents.toArray(new Intent[0]));
              }
            } else {
              // A visible tab is shown by selecting it in the tab container through extras. This
              // path always uses a TaskStackBuilder, whatever withBackStack is.
              Intent timelineActivityIntent = new Intent(activity, TabContainerActivity.class);
              timelineActivityIntent.putExtra("TCSA_SELECTED_TAB_NAME", tabName);
              timelineActivityIntent.putExtra("TCSA_SELECTED_FEED_ID", timelineId);
              timelineActivityIntent.putExtra("TCSA_SELECTED_STORY_ID", storyId);
              timelineActivityIntent.putExtra("WEB_ENCODED_QUERY", query);

              TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(activity)
                  .addNextIntent(timelineActivityIntent);

              if (workingIntent != null) {
                taskStackBuilder.addNextIntent(workingIntent);
              }

              taskStackBuilder.startActivities();
            }

            getLog().i("timeline group deeplink %s", uri);
            return true;
          } else {
            // An unknown tab starts nothing, so the method returns false.
            getLog().i("unrecognised timeline group deeplink %s", uri);
          }
        } else if (path.startsWith("/d/id-")) {
          String timelineId = path.substring(6);
          if (! TextUtils.isEmpty(timelineId)) {
            Intent dynamicIntent = new Intent(activity, TabContainerActivity.class);
            dynamicIntent.putExtra("TIMELINE_DYNAMIC_ID", timelineId);
            if (withBackStack) {
              TaskStackBuilder.create(activity).addNextIntent(dynamicIntent).startActivities();
            } else {
              activity.startActivity(dynamicIntent);
            }
            return true;
          }
        } else if (path.startsWith("/d/")) {
          // timeline definition deeplink
          Intent dynamicIntent = new Intent(activity, TabContainerActivity.class);
          // Passes everything after "/d/" as the dynamic timeline definition: "/d/xyz" gives
          // "xyz".
          dynamicIntent.putExtra("TIMELINE_DYNAMIC", path.substring(3));
          if (withBackStack) {
            TaskStackBuilder.create(activity).addNextIntent(dynamicIntent).startActivities();
          } else {
            activity.startActivity(dynamicIntent);
          }
          return true;
        } else if (path.startsWith("/c/")) {
          // app deeplink command
          String[] segments = path.split("/");
          String command = null;
          String action = null;
          if (segments.length > 2) {
            command = segments[2];
          }
          if (segments.length > 3) {
            action = segments[3];
          }
          if (command != null) {
            switch (command) {
              case "timelineset":
                if (action != null) {
                  intent = FeedSelectActivity.create(activity, action);
                }
                break;
              case "custom_icon":
                intent = new Intent(activity, CustomIconsActivity.class);
                break;
              case "buy":
                // The purchase runs asynchronously and starts no intent here. The result is true
                // only when called without a back stack.
                app.buyFeedId(segments.length > 3 ? segments[3] : "", true);
                return ! withBackStack;
              case "signin":
                // Users already authorised by a third party get no login screen, and the method
                // returns false.
                if (!getAuth().isAuthorisedByThirdParty()) {
                  App.getAnalytics().trackLoginSelected(null, "Deeplink");
                  intent = getAuth().getLoginIntent(activity);
                }
                break;
              case "register":
                intent = getAuth().getLinkSubscriptionIntent(activity);
                break;
              case "subscribe":
                if (getAuth().isEligibleForStoreSubscriptionPurchase()) {
                  intent = new Intent(activity, SubscribeActivity.class);
                }
                break;
              case "analyticstracking":
                if (App.getAnalytics().isConsentEnabled()) {
                  intent = new Intent(activity, AnalyticsConsentActivity.class);
                }
                break;
              case "audioplayer":
                intent = new Intent(activity, AudioPlayerActivity.class);
                break;
              case "onboarding":
                intent = new Intent(activity, OnboardingActivity.class);
                break;
              case "logs":
                // Shows version info 500 ms later on whichever activity is in the foreground then.
                // No intent is set, so this returns false.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                  Activity foreground = foregroundActivity();
                  if (foreground != null) {
                    SettingsFragment.showVersionInfo(foreground);
                  }
                }, 500);

                break;
              case "voucher":
                // A missing code segment passes an empty voucher.
                String voucher = segments.length > 3 ? segments[3] : "";

                intent = getAuth().getVoucherCodeIntent(activity, voucher);
                break;
            }
          }
        } else if (! openExternal) {
          getLog().i("opening deeplink content %s", uri);
          intent = new Intent(activity, ContentActivity.class);
          intent.putExtra("DEEP_LINK", uri.toString());
          intent.putExtra("SOURCE_SCREEN", "/Deeplink");
        }
      } else if ("mailto".equalsIgnoreCase(uri.getScheme())) {
        // mailto links are always handed to UriUtils and reported as handled.
        UriUtils.launchUri(activity, uri, true);
        return true;
      } else {
        // Auth redirect URLs and URLs under the local base (compared case-insensitively) start
        // nothing. This line needs runAsync to have set noxyBaseUrl, since it is lowercased here.
        // A null launch intent means the link would reopen this app, per the log message.
        if (!getAuth().isRedirectUrl(uri) && !uri.toString().toLowerCase().startsWith(App.getNoxyBaseUrl().toLowerCase())) {
          intent = UriUtils.getLaunchUriIntent(uri, openExternal, false);
          if (intent != null) {
            getLog().i("opening deeplink externally %s", uri);
          } else {
            getLog().i("opening deeplink externally aborted (self opening) %s", uri);
          }
        }
      }
      if (intent != null) {
        // With a back stack, the tab container is placed under the target so Back returns into the
        // app.
        if (withBackStack) {
          TaskStackBuilder.create(activity)
              .addNextIntent(new Intent(activity, TabContainerActivity.class))
              .addNextIntent(intent)
              .startActivities();
        } else {
          activity.startActivity(intent);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Shared by runAsync, which builds the HTML URLs, and handleDeepLink, which treats these paths
   * as non-content opens.
   */
  private static final String BOLT_TIMELINE_PATH = "/bolt_timeline.html";
  private static final String BOLT_STOREFRONT_PATH = "/bolt_storefront.html";
}
