/*
 * Shows one feed's timeline as a web page inside a WebView and connects that page to native code.
 * onCreateView builds and themes the views, shows the loading mask and, when a timeline is set,
 * configures the WebView, registers two JavaScript interfaces, installs a client and loads the
 * page, then requests a banner ad. Readiness depends on two flags: the first onPageFinished after
 * a load arms a ten-second watchdog, and the page must call timelineIsReady before it fires, or
 * the error panel replaces the page. Read or saved story broadcasts and auth changes are pushed to
 * the page as update scripts, which make the page pull fresh data back through the bridge. Calls
 * from the page return JSON strings or open the article, paywall, share, calendar or audio
 * screens.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.webview.LegacyTimelineBridge;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses can change behaviour through the protected hooks getType, getTimelineBridge,
 * timelineDidScrollY, showTimeline and showError, and by adding entries to
 * broadcastReceiverActions.
 */
public class TimelineFragment extends Fragment {

    /**
     * Argument key for the group name, which becomes the first segment of the analytics screen
     * name, or UNKNOWN when it is absent or empty.
     */
    public static final String TIMELINE_GROUP = "TIMELINE_GROUP";

    /**
     * Argument key for a story id, which timelineInfo appends to the source URL as a fragment, for
     * example source#abc.
     */
    public static final String TIMELINE_STORY_ID = "TIMELINE_STORY_ID";

    /**
     * The feed being shown. While it is null, initTimeline does nothing, and getTitle and
     * getSourceUrl both return an empty string.
     */
    protected Timeline timeline = null;

    protected String timelineGroup = null;

    protected String timelineStoryId = null;

    private AppBroadcastReceiver broadcastReceiver;

    private LoadingMaskHelper loadingMaskHelper;

    private LegacyTimelineBridge legacyBridge;

    protected SwipeRefreshLayout swipeRefresh;

    private ViewGroup adContainerView = null;

    private ViewGroup paywallOverlayContainerView = null;

    /**
     * Set once the paywall banner has been placed and never cleared, so shouldViewWidget adds a
     * banner at most once per fragment instance.
     */
    private boolean isPaywallOverlayContainerViewVisible = false;

    private AdView adView = null;

    protected WebView webView = null;

    private LoadingErrorViewHelper errorViewHelper = null;

    /**
     * Delay in milliseconds passed to postDelayed for the watchdog, so a page has ten seconds to
     * report that it is ready.
     */
    private static final int timelineGuardTimeout = 10000;

    /**
     * The last delayed check posted on the WebView, kept so reloadWebView can cancel it before a
     * new load.
     */
    private Runnable watchdog = null;

    /**
     * Set by the first onPageFinished after a reload, so each load arms the watchdog only once.
     */
    protected boolean isPageReady = false;

    /**
     * Set on the UI thread when the page reports it is ready. After that, both the watchdog and
     * main-page load errors stop showing the error panel.
     */
    protected boolean isTimelineReady = false;

    /**
     * Makes sure the message listener is injected only once per reload, even if onPageFinished
     * runs again, for example for the blank page that showError loads.
     */
    private boolean didAddBridge = false;

    private ShareStory shareHelper = new ShareStory();

    /**
     * Handlers keyed by broadcast action, passed to the receiver that onCreate registers.
     */
    protected HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastReceiverActions = new HashMap<>();

    public TimelineFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no arguments, both values stay null and fall back to UNKNOWN in analytics.
        timelineGroup = getArguments() != null ? getArguments().getString(TIMELINE_GROUP) : null;
        timelineStoryId = getArguments() != null ? getArguments().getString(TIMELINE_STORY_ID) : null;

        // Neither handler uses the bundle. Each one only tells the page to fetch fresh data
        // through the bridge's readStories or savedStories.
        broadcastReceiverActions.put(
                AppBroadcastReceiver.Action.StoryMarkedRead,
                bundle -> updateTimelineReadStories()
        );

        broadcastReceiverActions.put(
                AppBroadcastReceiver.Action.SavedTimelineUpdated,
                bundle -> updateTimelineSavedStories()
        );

        // Registered with the application context in onCreate and unregistered in onDestroy, so
        // the receiver lives across any recreation of the view.
        broadcastReceiver = AppBroadcastReceiver.register(App.getContext(), broadcastReceiverActions);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The container only supplies layout
        // parameters.
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_timeline, container, false);

        // A view made again replaces the last one's WebView and ad view, so those are released first.
        if (webView != null) { webView.destroy(); }
        if (adView != null) { adView.destroy(); adView = null; }
        webView = rootView.findViewById(R.id.timeline_webview);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        // Pull-to-refresh starts disabled.
        swipeRefresh.setEnabled(false);

        adContainerView = rootView.findViewById(R.id.timeline_advert_container);

        paywallOverlayContainerView = rootView.findViewById(R.id.paywall_banner_container);

        // The error panel is themed here, but its message text is chosen later in showError, based
        // on connectivity.
        errorViewHelper = new LoadingErrorViewHelper(rootView.findViewById(R.id.timeline_error));
        errorViewHelper.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        errorViewHelper.title.setTypeface(App.getTheme().getTimeline_error_intro_font());
        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_title));
        errorViewHelper.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        errorViewHelper.message.setTypeface(App.getTheme().getTimeline_error_description_font());
        errorViewHelper.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));
        errorViewHelper.retryButton.setOnClickListener(view -> onRetryButtonClicked());
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_retry));
        errorViewHelper.retryButton.setTypeface(App.getTheme().getTimeline_error_retry_button_font());

        loadingMaskHelper = new LoadingMaskHelper(rootView.findViewById(R.id.loading_mask), App.getTheme().getTimeline_backgroundColour());
        // The mask stays up until showTimeline or showError hides it.
        loadingMaskHelper.show();

        // Must run after the WebView, error helper and mask helper are assigned, because
        // reloadWebView uses all three.
        initTimeline();

        // Keyed by this fragment's hashCode so onDestroy can remove the listener with the same
        // key. Both update scripts make the page re-read the two auth statuses.
        App.getAuth().addOnAuthChanged(hashCode(), authenticationProvider -> {
            // notify the JavaScript timeline that the authentication status has changed.
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) { webView.onPause(); }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the current screen, for example group news and feed f1 give /t/news/f1.
        App.getAnalytics().setScreen(
                getActivity(),
                getAnalyticsScreenName(),
                timeline != null ? timeline.getFeedId() : null,
                null
        );

        if (webView != null) { webView.onResume(); }
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) { broadcastReceiver.unregister(); }

        if (loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }

        if (adView != null && adContainerView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adContainerView.removeAllViews();
            adView = null;
        }

        if (webView != null) {
            // The WebView is removed from its parent before destroy, because destroy expects a
            // WebView that is no longer attached to a window.
            final ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) { ((ViewGroup)parent).removeView(webView); }
            webView.destroy();
        }

        // Removes the auth listener added in onCreateView, using the same hashCode key.
        App.getAuth().removeOnAuthChanged(this.hashCode());

        super.onDestroy();
    }

    protected String getTitle() {
        return timeline != null ? timeline.getTitle() : "";
    }

    private String getSourceUrl() {
        // Builds the path /t/<feedId> and passes it through the timeline's URL rewriter. For feed
        // abc, the path is /t/abc before rewriting.
        return timeline != null ? timeline.getUrlRewriter().sourceURL(String.format("/t/%s", timeline.getFeedId())) : "";
    }

    /**
     * Returns Timeline by default. The value is used in the screen name /Timeline, in the
     * timelineType field sent to the page, and in external link analytics.
     */
    protected String getType() {
        return ScreenType.Timeline.name();
    }

    private String getScreenName() {
        return String.format("/%s", getType());
    }

    protected String getAnalyticsScreenName() {
        return getAnalyticsScreenName(timelineGroup, timeline != null ? timeline.getFeedId() : null);
    }

    protected static String getAnalyticsScreenName(String timelineGroup, String timelineFeedId) {
        // Empty or null parts become UNKNOWN, so (null, "f1") gives /t/UNKNOWN/f1. Locale.US keeps
        // the formatting independent of the device locale.
        if (TextUtils.isEmpty(timelineGroup)) { timelineGroup = "UNKNOWN"; }
        if (TextUtils.isEmpty(timelineFeedId)) { timelineFeedId = "UNKNOWN"; }
        return String.format(Locale.US, "/t/%s/%s", timelineGroup, timelineFeedId);
    }

    public void scrollToTop() {
        // Needs the view to exist, because webView is used without a null check.
        webView.scrollTo(0, 0);
    }

    /**
     * Returns -1 when no WebView exists yet or after none was created.
     */
    public int getScrollYPosition() { return webView != null ? webView.getScrollY() : -1; }

    protected void reloadWebView() {
        // Clearing both flags lets the next onPageFinished arm a fresh watchdog. Without this, a
        // retry after an error could hang on the loading mask with no timeout. The last load's
        // watchdog is cancelled, so it cannot show the error over this load.
        isPageReady = isTimelineReady = false;
        webView.removeCallbacks(watchdog);
        didAddBridge = false;

        // Hides the error panel and restores the mask so a retry looks the same as the first load.
        if (errorViewHelper != null) { errorViewHelper.hide(); }
        if (loadingMaskHelper != null) { loadingMaskHelper.show(); }

        // Needs a non-null timeline, because its rewriter turns the timeline HTML URL into the
        // address that is loaded.
        webView.loadUrl(timeline.getUrlRewriter().noxyURL(App.getBoltTimelineHtmlUrl()));
    }

    private void initTimeline() {
        if (timeline != null) {
            // Configuration, JavaScript interfaces and the client are all set before reloadWebView
            // starts the first load, so the page can reach the bridges as soon as it runs.
            WebViewHelper.configureWebView(getActivity(), webView, getTitle(), false);

            initLegacyBridge();

            // The second interface is registered as bridge, which is the object the injected
            // message listener calls as window.bridge.
            webView.addJavascriptInterface(getTimelineBridge(), "pugpigBridgeService");
            webView.addJavascriptInterface(legacyBridge, "bridge");

            // Each vertical scroll change is forwarded to timelineDidScrollY, which does nothing
            // in this class.
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    timelineDidScrollY(scrollY, oldScrollY);
                }
            });

            webView.setWebViewClient(new WebViewHelperClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Font size is injected both here and in onPageCommitVisible, so it applies on
                    // both callbacks.
                    WebViewHelper.injectFontSize(view, url);

                    // The listener ignores messages from other origins or without the 'up' marker,
                    // then calls the named action on window.bridge with the payload as JSON text.
                    // For example, action viewArticle with a story payload reaches the legacy
                    // viewArticle.
                    if (!didAddBridge) {
                        // forward posted 'up' messages from the page to the native bridge
                        webView.evaluateJavascript("window.addEventListener('message', function (event) { if (event.origin !== window.location.origin) { return } if (!event.data || event.data.bolt !== 'up') { return } console.log([event.data.action, event.data.payload]); window.bridge[event.data.action](JSON.stringify(event.data.payload)); });", null);
                        didAddBridge = true;
                    }

                    // Only the first finish per load counts, and only while a timeline is set.
                    if (!isPageReady && timeline != null) {
                        isPageReady = true;

                        if (!isTimelineReady) {
                            // No callback from timeline within certain period => something went wrong
                            webView.postDelayed(watchdog = new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again when the check fires, because the page may
                                    // have become ready during the ten seconds.
                                    if (!isTimelineReady) {
                                        App.getLog().d("Timeline %s failed to load content (watchdog) - should reset timelines?", timeline.getFeedId());
                                        showError();
                                    }
                                }
                            }, timelineGuardTimeout);
                        }
                    }
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);

                    WebViewHelper.injectFontSize(view, url);
                }

                @Override
                public boolean onWebViewUrlLoading(WebView view, String url) {
                    // The base client gets the first chance to handle the URL. If it does not,
                    // launchUrl tries to open the URL outside the timeline, and the analytics
                    // event and log are recorded only when that succeeds.
                    boolean ret = super.onWebViewUrlLoading(view, url);
                    if (!ret) {
                        ret = WebViewHelperClient.launchUrl(getActivity(), view, url);
                        if (ret) {
                            App.getAnalytics().trackExternalLinkOpened(url, getType(), null, null);
                            App.getLog().i("Timeline external open %s", url);
                        }
                    }
                    return ret;
                }

                @Override
                public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onWebViewReceivedError(view, errorCode, description, failingUrl);
                    App.getLog().i("Timeline load error %d %s / %s", errorCode, description, failingUrl);

                    String webViewUrl = view.getUrl();
                    // Only a failure of the page's own URL counts. A failing subresource, such as
                    // an image with a different URL, or any error after the timeline is ready,
                    // leaves the page in place.
                    if (!isTimelineReady && webViewUrl != null && webViewUrl.equals(failingUrl)) {
                        showError();
                    }
                }
            });

            // The page load starts first. The ad is then requested separately, and its result does
            // not affect page readiness.
            reloadWebView();

            setAdvert();
        }
    }

    protected void onRetryButtonClicked() {
        // Stops the blank page or any load still pending before reloadWebView resets the flags and
        // loads again.
        webView.stopLoading();
        reloadWebView();
    }

    protected void updateTimeline(String updateAction) {
        if (webView != null) {
            // With no action, the page gets a plain stories update. Otherwise the action is passed
            // as an option, for example refresh gives { 'updateAction': "refresh" }.
            // JSONObject.quote escapes quotes and backslashes inside the action.
            String updateUserScript = (updateAction == null)
                    ? PugpigBridgeService.getUpdateScriptFor(TimelineBridge.SCRIPT_STORIES)
                    : PugpigBridgeService
                    .getUpdateScriptFor(
                            TimelineBridge.SCRIPT_STORIES,
                            "{ 'updateAction': " + JSONObject.quote(updateAction) + " }"
                    );

            webView.evaluateJavascript(updateUserScript, null);
        }
    }

    private void updateTimelineReadStories() {
        if (webView != null) { webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("readStories"), null); }
    }

    private void updateTimelineSavedStories() {
        if (webView != null) { webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("savedStories"), null); }
    }

    private void setAdvert() {
        // Returns early without a timeline or container, for example before onCreateView has run.
        if (timeline == null || adContainerView == null) { return; }

        final String feedId = timeline.getFeedId();
        if (!TextUtils.isEmpty(feedId)) {
            // The feed lookup is asynchronous. The ad unit id is the term of the feed's category
            // under the ad unit scheme, and an ad is built only when that term is non-empty.
            App.getCatalogFeed().getFeedByFeedId(feedId, feedReference -> {
                if (feedReference != null) {
                    final Category adCategory = feedReference.categoryWithScheme("http://schema.pugpig.com/dfpadunitid");
                    if (adCategory != null) {
                        final String unitId = adCategory.term;

                        if (!TextUtils.isEmpty(unitId)) {
                            adView = new AdView(getActivity());

                            adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                            adView.setAdUnitId(unitId);

                            Bundle extras = new Bundle();
                            extras.putString("platform", "app");
                            extras.putString("site", "mobile");
                            // These key-value extras go with the request through the AdMob
                            // adapter's network extras bundle.
                            extras.putString("position", "bottom_leaderboard");

                            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                    .build();

                            adView.loadAd(adRequest);

                            adContainerView.addView(adView);
                            // The container becomes visible only after an ad view has been added
                            // to it.
                            adContainerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    protected void showTimeline() {
        // Only hides the mask, because the WebView is already laid out underneath it.
        if (loadingMaskHelper != null) { loadingMaskHelper.hide(); }
    }

    protected void showError() {
        // The visibility check makes repeated calls, from the watchdog or from load errors, do
        // nothing while the panel is showing.
        if (errorViewHelper != null && !errorViewHelper.isVisible()) {
            if (loadingMaskHelper != null) { loadingMaskHelper.hide(); }
            // Uses the ready-timeout text when the device is online and the offline text when it
            // is not.
            errorViewHelper.message.setText(
                    StringUtils.getLocalisableString(App.getDevice().isConnected() ? R.string.timeline_loading_error_readytimeout : R.string.not_online_message)
            );
            errorViewHelper.fadeIn();
            webView.stopLoading();
            // The page is swapped for a blank one behind the panel. The flags set for this load
            // stop the blank page from arming a new watchdog.
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Scroll hook that does nothing here. Subclasses override it to react to the timeline's
     * vertical scroll.
     */
    protected void timelineDidScrollY(int newY, int oldY) {}

    private String localizeURLForTimeline(URL url) {
        // Passes each theme CSS URL through the timeline's rewriter before it is handed to the
        // page.
        return timeline.getUrlRewriter().noxyURL(url.toExternalForm());
    }

    protected TimelineBridge getTimelineBridge() {
        // Factory hook so subclasses can supply a TimelineBridge subclass with extra or different
        // methods.
        return new TimelineBridge();
    }

    /**
     * Methods marked as JavascriptInterface are called by the page on a WebView background thread,
     * not the main thread. That is why the UI work below is posted to the main looper.
     */
    protected class TimelineBridge extends PugpigBridgeService {
        protected static final String SCRIPT_STORIES = "stories";

        @JavascriptInterface
        public String timelineInfo() {
            // Builds a JSON array of quoted strings by hand. Two URLs give ["u1","u2"], and no
            // URLs give [].
            StringBuilder themeURL = new StringBuilder().append("[");
            boolean first = true;
            for (URL url : App.getConfig().timelineCSSURLs) {
                if (!first) {
                    themeURL.append(',');
                }
                first = false;
                themeURL.append('"').append(localizeURLForTimeline(url)).append('"');
            }
            themeURL.append(']');

            String sourceUrl = getSourceUrl();
            // A requested story id is appended as a fragment, for example source#s42, for the page
            // to use.
            if (timeline != null && timelineStoryId != null) {
                sourceUrl = String.format("%s#%s", sourceUrl, timelineStoryId);
            }

            final FeedReference feedReference = timeline != null
                    ? App.getCatalogFeed().getFeedByFeedIdSynchronously(timeline.getFeedId())
                    : null;

            JSONObject metaData = timeline != null ? timeline.getMetaData() : null;

            // Optional keys come first, each followed by a comma, so themeURL always follows. With
            // neither present, the result is {"themeURL": [...], "sourceURL":
            // "...","timelineType": "Timeline"}.
            return new StringBuilder().append("{")
                    .append(feedReference == null ? "" : "\"feedReference\": " + feedReference.rawEntry + ", ")
                    .append(metaData == null ? "" : "\"metadata\": " + metaData.toString() + ", ")
                    .append("\"themeURL\": ").append(themeURL)
                    .append(", \"sourceURL\": \"").append(sourceUrl).append("\"")
                    .append(",\"timelineType\": \"").append(getType()).append("\"")
                    .append("}").toString();
        }

        @JavascriptInterface
        public String stories() {
            // Needs a non-null timeline. The feed's JSON is wrapped under the stories key.
            return "{\"stories\": " + timeline.getJSON() + "}";
        }

        @JavascriptInterface
        public String savedStories() {
            // Each saved story becomes a pair of feed id and story id, for example
            // {"savedStories": [["f1","s9"]]}.
            JSONArray arr = new JSONArray();
            for (Story story : StoryManager.getSavedStories()) {
                JSONArray ids = new JSONArray();
                ids.put(story.getFeedId());
                ids.put(story.getId());

                arr.put(ids);
            }

            return "{\"savedStories\": " + arr.toString() + "}";
        }

        @JavascriptInterface
        public String readStories() {
            return "{\"readStories\": " + StoryManager.getReadArrayString() + "}";
        }

        @JavascriptInterface
        public void timelineIsReady(String data) {
            // Goes to the legacy bridge, so both interface names reach the same readiness path.
            legacyBridge.timelineIsReady(data);
        }

        @JavascriptInterface
        public String shouldViewWidget(String storyString) {
            // Returns "false" when the text is null, the story has no id, or the story is locked.
            // Locked stories also open the paywall screen. A story is recorded as read before the
            // lock check.
            if (storyString != null) {
                final Story story = new Story(storyString);

                if (!TextUtils.isEmpty(story.getId())) {
                    final PaywallManager manager = App.getPaywallManager();
                    manager.read(story);

                    if (!manager.isLocked(story)) {
                        // When the paywall was unlocked for this story and no banner is showing
                        // yet, a banner fragment is added on the main thread, and the flag is
                        // checked again there.
                        if (manager.isPaywallUnlocked(story) && !isPaywallOverlayContainerViewVisible) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (!isPaywallOverlayContainerViewVisible) {
                                    final Fragment fragment = App.getPaywallManager().getBannerFragment(story);
                                    if (fragment != null) {
                                        isPaywallOverlayContainerViewVisible = true;

                                        paywallOverlayContainerView.setVisibility(View.VISIBLE);

                                        getChildFragmentManager().beginTransaction()
                                                .replace(R.id.paywall_banner_container, fragment)
                                                .commit();
                                    }
                                }
                            });
                        }

                        return "true";
                    }

                    // Runs on the main thread because the bridge call arrives on a background
                    // thread, and it skips the screen if the fragment has no activity by then.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        final FragmentActivity activity = getActivity();
                        if (activity != null) { PaywallActivity.start(activity, story); }
                    });
                }
            }

            return "false";
        }

        @JavascriptInterface
        @Override
        public void trackAnalyticsEvent(final String data) {
            legacyBridge.trackAnalyticsEvent(data);
        }

        @JavascriptInterface
        @Override
        public void playAudio(final String storyObject) {
            // Returns silently if the payload is empty, has no url, or the fragment has no
            // activity. The story part is optional and is passed as null when it is missing.
            if (TextUtils.isEmpty(storyObject)) { return; }

            final JSONObject object = JSONUtils.parse(storyObject);

            if (TextUtils.isEmpty(object.optString("url"))) { return; }

            final FragmentActivity activity = getActivity();
            if (activity == null) { return; }

            final JSONObject storyJSONObject = object.optJSONObject("story");

            AudioUtil.handleAudioPayload(
                    activity,
                    storyJSONObject != null ? new Story(storyJSONObject) : null,
                    object
            );
        }

        @JavascriptInterface
        @Override
        public void openAudioPlayer() { AudioUtil.openAudioPlayer(getContext()); }

    }

    private void initLegacyBridge() {
        // These methods can be called directly through the bridge interface name or through the
        // message listener injected in onPageFinished.
        legacyBridge = new LegacyTimelineBridge() {
            @JavascriptInterface
            public void viewArticle(final String storyString) {
                if (storyString != null) {
                    final Story story = new Story(storyString);

                    // A locked story opens the paywall, whatever its URL.
                    if (App.getPaywallManager().isLocked(story)) {
                        PaywallActivity.start(getActivity(), story);
                    }
                    else {
                        ContentActivity.start(getActivity(), getScreenName(), storyString);
                    }
                }
            }

            @JavascriptInterface
            public void setSaved(final String savedStoryJSONString) {
                if (savedStoryJSONString != null) {
                    // The payload must contain a story object. The call toggles the story: if it
                    // is already saved it is removed, and otherwise it is added.
                    final Story story = new Story(JSONUtils.parse(savedStoryJSONString).optJSONObject("story"));

                    if (StoryManager.isSaved(story.getXId())) {
                        StoryManager.removeFromSaved(story);
                    } else {
                        StoryManager.addToSaved(story);
                    }
                }
            }

            @Override
            @JavascriptInterface
            public void trackAnalyticsEvent(final String data) {
                // Sent with the screen name built from getType, /Timeline by default.
                App.getAnalytics().trackSendTimelineAnalyticsEvent(getScreenName(), data);
            }

            @JavascriptInterface
            @Override
            public void shareStory(final String storyJSONString) {
                // Null payloads are ignored, and the share helper builds the share from the parsed
                // story.
                if (storyJSONString != null && shareHelper != null) {
                    shareHelper.shareItem(new Story(storyJSONString));
                }
            }

            @JavascriptInterface
            @Override
            public void addToCalendar(final String eventJSONString) {
                // Null payloads are ignored, and the event is parsed as a story before it is added
                // to the calendar.
                if (eventJSONString != null && shareHelper != null) {
                    shareHelper.addToCalendar(new Story(eventJSONString));
                }
            }

            @JavascriptInterface
            @Override
            public void timelineIsReady(final String data) {
                // Ignored when data is null or the fragment is detached. In that case the watchdog
                // can still show the error after ten seconds.
                if (data != null && getActivity() != null) {
                    getActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread so the ready flag, which the watchdog
                                    // reads there, and the mask change together. The page's
                                    // version field is stored on the app.
                                    App.setBoltWebVersion(JSONUtils.parse(data).optString("version"));
                                    App.getLog().d("Timeline %s successfully loaded content", timeline.getFeedId());
                                    isTimelineReady = true;
                                    showTimeline();
                                }
                            }
                    );
                }
            }
        };
    }

}
