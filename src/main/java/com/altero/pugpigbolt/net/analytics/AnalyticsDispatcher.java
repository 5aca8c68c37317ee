/*
 * Fans analytics out to a list of registered providers and adds a shared set of dimensions to each
 * event. Callers use the track methods, which build a dimension map with eventDimensions (device
 * state, subscriber status, the feed's catalog entry and the story's fields). They then hand it to
 * sendEvent or setScreen, which forward it to every provider unless tracking is disabled. Optional
 * capabilities (user info, auth token, scroll depth, deep links) go only to providers that
 * implement the matching interface. User info and the token are cached from the auth layer, so
 * providers added later still receive the current values, and the enabled flag is persisted in
 * user defaults.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import androidx.appcompat.app.AppCompatDelegate;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class AnalyticsDispatcher implements Analytics, AnalyticsScrollDepthTracking, AudioPlayerAnalytics, AnalyticsUserInfo, DeeplinkHandler {

    /**
     * Preference key for the enabled flag; the constructor reads it and setEnabled writes it, but
     * only when the value really changes.
     */
    private static final String ANALYTICS_TRACKING_ENABLED = "ANALYTICS_TRACKING_ENABLED";

    /**
     * Providers are called in the order they were added; for openUri that order decides which
     * handler claims a link.
     */
    private ArrayList<Analytics> providers = new ArrayList<>();

    public Push pushDispatcher;
    /**
     * Last screen name given to setScreen, updated even while tracking is off, and the source of
     * screenCategory for most events. It starts as "unknown", so the first real screen always
     * counts as a change.
     */
    private String currentScreen = "unknown";
    /**
     * Last user info map read from auth, kept only so an unchanged map can be detected and
     * skipped.
     */
    private Map<String, String> userInfo = null;
    /**
     * Starts as an empty string rather than null, so a first token read that returns null still
     * counts as a change.
     */
    private String authToken = "";
    /**
     * Custom analytics entries taken from user info; eventDimensions copies this map as the base
     * of every event's dimensions.
     */
    private Map<String, String> userAnalyticsDimensions = new HashMap<>();
    /**
     * Stays null until setUserInfo first runs; addProvider uses the null to skip handing user info
     * to new providers.
     */
    private Map<String, String> userProperties = null;
    private Map<String, List<String>> userTags = null;
    private boolean enabled;

    public AnalyticsDispatcher() {
        UserDefaults userDefaults = new UserDefaults();
        // Reads the persisted flag, with the config's tracking default passed as the fallback.
        enabled = userDefaults.boolForKeyWithDefault(ANALYTICS_TRACKING_ENABLED, App.getConfig().analyticsTrackingDefault);

        // No providers are registered yet at this point, so both calls only fill the cached fields
        // that addProvider later hands on.
        updateDimensionsFromUserInfo();
        updateAnalyticsAuthToken();

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Auth broadcasts may arrive on any thread, so both updates are posted to the main looper.
        // A userinfo change refreshes dimensions; a login or a userinfo change (as on logout)
        // refreshes the token.
        AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.AuthorisationUpdated, intent -> {
            Object changeType = intent.get("type");
            if (changeType == Authorisation.ChangeType.userinfo) {
                mainHandler.post(this::updateDimensionsFromUserInfo);
            }

            if (changeType == Authorisation.ChangeType.login || changeType == Authorisation.ChangeType.userinfo) {
                mainHandler.post(this::updateAnalyticsAuthToken);
            }
        });
    }

    /**
     * Splits the auth layer's user info by key prefix into three groups. Custom tag keys become
     * tag lists, custom analytics keys become extra dimensions on every event, and user keys
     * become properties. Keys with none of these prefixes are dropped, and every kept key keeps
     * its full prefix.
     */
    private void updateDimensionsFromUserInfo() {
        Map<String, String> latestUserInfo = App.getAuth().userInfo();

        // An unchanged map returns early, so repeated broadcasts don't rebuild the maps or resend
        // user info to providers.
        if (Objects.equals(userInfo, latestUserInfo))
            return;

        userInfo = latestUserInfo;
        // Rebuilt from scratch, so a custom analytics key that has left the user info no longer
        // appears on events.
        userAnalyticsDimensions = new HashMap<>();

        Map<String, String> analyticsUserInfo = new HashMap<>();
        Map<String, List<String>> tags = new HashMap<>();
        for(String key : userInfo.keySet()) {
            if(key.startsWith("http://schema.pugpig.com/custom_tags/")) {
                String userTagString = userInfo.get(key);
                // A null value becomes an empty string, which splits into a single empty tag.
                if (userTagString == null) userTagString = "";
                String[] userTags = userTagString.split(",");
                // Example: "news, sport ,tech" splits and trims to news, sport and tech.
                for(int i = 0; i < userTags.length; i++) userTags[i] = userTags[i].trim();
                tags.put(key, Arrays.asList(userTags)); // Doesn't support tags with commas in the middle
            } else if(key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                userAnalyticsDimensions.put(key, userInfo.get(key));
            } else if(key.startsWith("http://schema.pugpig.com/user/")) {
                analyticsUserInfo.put(key, userInfo.get(key));
            }
        }

        // Caches the properties and tags and forwards them; providers only receive them while
        // tracking is enabled.
        setUserInfo(analyticsUserInfo, tags);
    }

    /**
     * A null token (after logging out) clears the stored one. Providers are told only when the
     * token changes.
     */
    public void updateAnalyticsAuthToken() {
        String latestAuthToken = App.getAuth().activeThirdPartyToken();
        if (!Objects.equals(authToken, latestAuthToken)) {
            authToken = latestAuthToken;
            setAnalyticsAuthToken();
        }
    }

    /**
     * When tracking is disabled the new token is kept but not passed on; it is pushed again when
     * tracking is turned back on.
     */
    public void setAnalyticsAuthToken() {
        if (!isEnabled()) {
            return;
        }

        for(Analytics provider : providers) {
            if (provider instanceof AnalyticsAuthToken)
                ((AnalyticsAuthToken)provider).setAuthToken(authToken);
        }
    }

    /**
     * New providers take the current enabled state and, while tracking is enabled, the current
     * user info and token.
     */
    public void addProvider(Analytics newProvider) {
        newProvider.setEnabled(enabled);
        providers.add(newProvider);
        if (enabled && userProperties != null && newProvider instanceof AnalyticsUserInfo)
            ((AnalyticsUserInfo)newProvider).setUserInfo(userProperties, userTags);
        if (enabled && !TextUtils.isEmpty(authToken) && newProvider instanceof AnalyticsAuthToken)
            ((AnalyticsAuthToken)newProvider).setAuthToken(authToken);
    }

    /**
     * Consent applies only when at least one provider is registered and the config turns consent
     * on.
     */
    public boolean isConsentEnabled() {
        return providers.size() > 0 && App.getConfig().analyticsConsentEnabled;
    }

    /**
     * Matches on the provider's canonical class name and returns the first match, or null when
     * none matches. A class with no canonical name never matches.
     */
    public Analytics getProviderByName(String className) {
        for (Analytics provider : providers) {
            if (className.equals(provider.getClass().getCanonicalName())) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Builds a display string from the app's version name resource and two fixed build identifiers
     * written into the format call.
     */
    static String getAppVersion(Context ctx) {
        return String.format("%s (Android Bolt %s rev %s)", ctx.getString(R.string.app_version_name), "3.12.9", "99f53bc2");
    }

    /**
     * Both convenience overloads wrap the plain string, or null, in an AnalyticsParam and take the
     * common path below.
     */
    public void sendEvent(String event, String category, Map<String, String> dimensions) {
        sendEvent(event, category, new AnalyticsParam(null), dimensions);
    }

    public void sendEvent(String event, String category, String param, Map<String, String> dimensions) {
        sendEvent(event, category, new AnalyticsParam(param), dimensions);
    }

    @Override
    public void sendEvent(String event, String category, AnalyticsParam param, Map<String, String> dimensions) {
        // While tracking is disabled, events are dropped outright; nothing is queued for later.
        if (!isEnabled()) {
            return;
        }

        for(Analytics provider : providers) {
            provider.sendEvent(event, category, param, dimensions);
        }
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {
        // Repeated calls with the same name are ignored, so staying on one screen reports a single
        // view. The name is stored before the enabled check, so screenCategory follows the user
        // even while nothing is sent.
        if(!TextUtils.equals(currentScreen, screenName)) {
            currentScreen = screenName;

            if (!isEnabled()) {
                return;
            }

            for(Analytics provider : providers) {
                provider.setScreen(activity, screenName, dimensions);
            }
        }
    }

    @Override
    public void setUserInfo(Map<String, String> properties, Map<String, List<String>> tags) {
        // Cached before the enabled check so that providers added later still receive these values
        // through addProvider.
        userProperties = properties;
        userTags = tags;
        if (!isEnabled()) {
            return;
        }

        for (Analytics provider : providers) {
            if (provider instanceof AnalyticsUserInfo)
                ((AnalyticsUserInfo)provider).setUserInfo(properties, tags);
        }
    }

    @Override
    public void didScroll(Activity v, Point maxPoint, Size size) {
        if (!isEnabled()) {
            return;
        }

        for (Analytics provider : providers) {
            if (provider instanceof AnalyticsScrollDepthTracking)
                ((AnalyticsScrollDepthTracking)provider).didScroll(v, maxPoint, size);
        }
    }

    @Override
    public boolean openUri(Context ctx, Uri url) {
        // Deep links are offered in registration order, whatever the enabled flag; the first
        // provider that returns true claims the link and later ones are not asked.
        for (Analytics provider : providers) {
            if (provider instanceof DeeplinkHandler && ((DeeplinkHandler)provider).openUri(ctx, url))
                return true;
        }
        return false;
    }

    @Override
    public void setEnabled(boolean newEnabled) {
        boolean didChangeEnabled = enabled != newEnabled;
        enabled = newEnabled;
        // Every provider is given the state, even when it hasn't changed.
        for (Analytics provider : providers) {
            provider.setEnabled(newEnabled);
        }
        // Only a real change is persisted and re-pushes the token. On disabling,
        // setAnalyticsAuthToken returns at once; on enabling, it hands the stored token to
        // token-aware providers. User info is not resent here.
        if(didChangeEnabled) {
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setBool(enabled, ANALYTICS_TRACKING_ENABLED);
            userDefaults.synchronize();
            setAnalyticsAuthToken();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Builds the screen's dimensions from the feed and story and defers to the map-based
     * setScreen, so the same-name check still applies.
     */
    public void setScreen(Activity activity, String screenName, String feedId, Story story) {
        setScreen(activity, screenName, eventDimensions(feedId, story, null, null));
    }

    public void trackAnalyticsTrackingToggled(boolean newValue) {
        // Goes through sendEvent, so the toggle event is only delivered if tracking is enabled at
        // the moment of the call.
        sendEvent("BoltTrackingToggled", screenCategory(), new AnalyticsParam(newValue ? "YES" : "NO"), eventDimensions(null, null, null, null));
    }

    /**
     * Expects JSON with a type, a story object and optional index and dimensions. Without a story
     * object nothing is sent, and the story's feed id serves as both the param and the feed for
     * edition details.
     */
    public void trackSendTimelineAnalyticsEvent(String category, String jsonDataString) {
        if (!TextUtils.isEmpty(jsonDataString)) {
            JSONObject jsonData = JSONUtils.parse(jsonDataString);
            String event = jsonData.optString("type");
            JSONObject storyJSON = jsonData.optJSONObject("story");
            if (storyJSON != null) {
                Story story = new Story(storyJSON);
                // A story flagged as the latest replaces the caller's category with "/Latest".
                if(storyJSON.optBoolean("isLatestStory", false)) {
                    category = "/Latest";
                }
                Integer index = jsonData.optInt("index", -1);
                // Minus one marks "no index"; turning it into null lets eventDimensions fall back
                // to the story's own timeline index. Example: an index of 3 gives page number "3",
                // and no index key gives the story's index.
                if (index == -1) index = null;
                // JSON dimensions are passed as the extra map, so they override the computed
                // values on any shared key.
                Map<String, String> dimensions = eventDimensions(story.getFeedId(), story, index, dimensionsFromJSONObject(jsonData.optJSONObject("dimensions")));
                sendEvent(event, category, story.getFeedId(), dimensions);
            }
        }
    }

    public void trackSendJSONAnalyticsEvent(String jsonAnalytics, Story story) {
        // Events without a name are skipped. A missing category falls back to the current screen
        // category, and a missing param arrives as an empty string from optString.
        if (!TextUtils.isEmpty(jsonAnalytics)) {
            JSONObject jsonData = JSONUtils.parse(jsonAnalytics);
            String event = jsonData.optString("name");
            if (!TextUtils.isEmpty(event)) {
                String category = jsonData.optString("category");
                String param = jsonData.optString("param");
                Map<String, String> dimensions = eventDimensions(null, story, null, dimensionsFromJSONObject(jsonData.optJSONObject("dimensions")));
                sendEvent(event, TextUtils.isEmpty(category) ? screenCategory() : category, param, dimensions);
            }
        }
    }
    
    public void trackExternalLinkOpened(String url, String category, Story inStory, Integer index) {
        // The link URL is the param, and the dimensions come from the story with the given index
        // overriding its timeline index.
        sendEvent("BoltExternalLinkOpened", category, url, eventDimensions(null, inStory, index, null));
    }

    public void trackEditionAutoArchived(String feedId) {
        // Edition events share one pattern: the param is the edition title from the feed's catalog
        // entry. When the feed isn't in the catalog, or its title is null, the raw feed id is used
        // instead.
        Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
        String param = dimensions.get("pugpigEditionName#5");
        if (param == null) param = feedId;
        sendEvent("BoltEditionAutoArchived", "Internal", param, dimensions);
    }

    public void trackEditionBackgroundDownload(String feedId) {
        // Same title-or-feed-id param as above, with the category taken from the current screen.
        Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
        String param = dimensions.get("pugpigEditionName#5");
        if (param == null) param = feedId;
        sendEvent("BoltEditionBackgroundDownload", screenCategory(), param, dimensions);
    }

    public void trackEditionBackgroundDownloaded(String feedId) {
        Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
        String param = dimensions.get("pugpigEditionName#5");
        if (param == null) param = feedId;
        sendEvent("BoltEditionBackgroundDownloaded", screenCategory(), param, dimensions);
    }

    public void trackEditionDeleted(String feedId) {
        Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
        String param = dimensions.get("pugpigEditionName#5");
        if (param == null) param = feedId;
        sendEvent("BoltEditionDeleted", screenCategory(), param, dimensions);
    }

    public void trackEditionDownload(String feedId) {
        Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
        String param = dimensions.get("pugpigEditionName#5");
        if (param == null) param = feedId;
        sendEvent("BoltEditionDownload", screenCategory(), param, dimensions);
    }

    public void trackEditionDownloaded(String feedId) {
        Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
        String param = dimensions.get("pugpigEditionName#5");
        if (param == null) param = feedId;
        sendEvent("BoltEditionDownloaded", screenCategory(), param, dimensions);
    }

    public void trackEditionDownloadCancelled(String feedId) {
        Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
        String param = dimensions.get("pugpigEditionName#5");
        if (param == null) param = feedId;
        sendEvent("BoltEditionDownloadCancelled", screenCategory(), param, dimensions);
    }

    public void trackDeleteAllEditions() {
        // No feed or story is involved, so only the user, device and subscriber dimensions are
        // sent.
        sendEvent("BoltDeleteAllEditions", screenCategory(), eventDimensions(null, null, null, null));
    }

    public void trackShareOpened(String url, Story onStory, Integer numberInTimeline) {
        // No feed id is passed, so the dimensions take the story's own feed and edition.
        sendEvent("BoltShareOpened", screenCategory(), url, eventDimensions(null, onStory, numberInTimeline, null));
    }

    public void trackShare(String url, Story onStory, Integer numberInTimeline) {
        sendEvent("BoltShare", screenCategory(), url, eventDimensions(null, onStory, numberInTimeline, null));
    }

    public void trackSave(String url, Story onStory, Integer numberInTimeline) {
        sendEvent("BoltSave", screenCategory(), url, eventDimensions(url, onStory, numberInTimeline, null));
    }

    public void trackUnsave(String url, Story onStory, Integer numberInTimeline) {
        sendEvent("BoltUnsave", screenCategory(), eventDimensions(url, onStory, numberInTimeline, null));
    }

    public void trackSinglePurchaseSelected(String url, Story onStory) {
        sendEvent("BoltSinglePurchaseSelected", screenCategory(), eventDimensions(null, onStory, null, null));
    }

    public void trackSinglePurchase(String sku, String currency, double amount, String transactionId, String provider) {
        // Purchase details are added as extra dimensions on top of the base set, and the SKU is
        // the param. The amount goes through Double.toString, so 4.99 becomes "4.99" and 5 becomes
        // "5.0".
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        dimensions.put("internalStoreProvider", provider);
        dimensions.put("internalPriceAmount", Double.toString(amount));
        dimensions.put("internalPriceCurrency", currency);
        dimensions.put("internalTransactionId", transactionId);
        sendEvent("BoltSinglePurchase", screenCategory(), sku, dimensions);
    }

    public void trackSubscriptionClicked() {
        sendEvent("BoltSubscriptionClicked", screenCategory(), eventDimensions(null, null, null, null));
    }

    public void trackSubscriptionChosen(String chosenProduct) {
        sendEvent("BoltSubscriptionChosen", screenCategory(), chosenProduct, eventDimensions(null, null, null, null));
    }

    public void trackSubscriptionPurchase(String sku, String currency, double amount, String transactionId, String provider) {
        // Same dimension layout as trackSinglePurchase, under a different event name.
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        dimensions.put("internalStoreProvider", provider);
        dimensions.put("internalPriceAmount", Double.toString(amount));
        dimensions.put("internalPriceCurrency", currency);
        dimensions.put("internalTransactionId", transactionId);
        sendEvent("BoltSubscriptionPurchase", screenCategory(), sku, dimensions);
    }

    public void trackMeteredDisplayShown(Story onStory, int meterInfo) {
        // The meter count is sent as the param string. The page number comes from the story's own
        // timeline index, or is left out when there is no story.
        sendEvent("BoltMeterDisplayShown", screenCategory(), String.valueOf(meterInfo), eventDimensions(null, onStory, onStory != null ? onStory.indexInTimeline : null, null));
    }

    public void trackMeterDisplayTapped(Story onStory) {
        sendEvent("BoltMeterDisplayTapped", screenCategory(), eventDimensions(null, onStory, onStory != null ? onStory.indexInTimeline : null, null));
    }

    public void trackPaywallDisplayed(Story onStory) {
        sendEvent("BoltPaywallDisplayed", screenCategory(), eventDimensions(null, onStory, null, null));
    }

    public void trackPaywallDismissed(Story onStory) {
        sendEvent("BoltPaywallDismissed", screenCategory(), eventDimensions(null, onStory, null, null));
    }

    public void trackLoginSelected(Story onStory, String category) {
        sendEvent("BoltLoginSelected", screenCategory(), category, eventDimensions(null, onStory, null, null));
    }

    public void trackSwipeForward(Story inStory) {
        // A null story sends nothing; otherwise the category, URL, feed and index are all derived
        // from the story.
        if (inStory != null) {
            trackSwipeForward(screenCategory(), inStory.getAbsoluteUrl(), inStory.getFeedId(), inStory, inStory.indexInTimeline);
        }
    }

    public void trackSwipeForward(String category, String url, String feedId, Story inStory, Integer index) {
        // Lets callers supply the category, feed and index explicitly instead of deriving them
        // from the story.
        sendEvent("BoltSwipeForward", category, url, eventDimensions(feedId, inStory, index, null));
    }

    public void trackSwipeBackward(Story inStory) {
        if (inStory != null) {
            trackSwipeBackward(screenCategory(), inStory.getAbsoluteUrl(), inStory.getFeedId(), inStory, inStory.indexInTimeline);
        }
    }

    public void trackSwipeBackward(String category, String url, String feedId, Story inStory, Integer index) {
        sendEvent("BoltSwipeBackward", category, url, eventDimensions(feedId, inStory, index, null));
    }

    public void trackLogin() {
        sendEvent("BoltLogin", screenCategory(), eventDimensions(null,null,null,null));
    }

    public void trackLoginFailed(AuthError err) {
        String logMessage = null;
        // AuthError codes
        switch(err.code()) {
            case -1:
                logMessage = "KGAuthErrorUnknown";
                break;
            case -2:
                logMessage = "KGAuthErrorNetworkFailure";
                break;
            case -9:
                logMessage = "KGAuthErrorNoInternetConnection";
                break;
            case -7:
                logMessage = "KGAuthErrorSignIn";
                break;
            case -4:
                logMessage = "KGAuthErrorSubscriptionExpired";
                break;
        }

        // Codes not listed in the switch leave the param null.
        sendEvent("BoltLoginFailed", screenCategory(), logMessage, eventDimensions(null,null,null,null));
    }

    public void trackLogout() {
        sendEvent("BoltLogout", screenCategory(), eventDimensions(null,null,null,null));
    }

    public void trackScrubberOpen() {
        // Scrubber events use a fixed "Scrubber" category rather than the screen category.
        sendEvent("BoltScrubberOpen", "Scrubber", eventDimensions(null,null,null,null));
    }

    public void trackScrubberClose() {
        sendEvent("BoltScrubberClose", "Scrubber", eventDimensions(null,null,null,null));
    }

    public void trackScrubberItemSelected(Story withStory, int atIndex) {
        // The index is both the param and the page number, overriding the story's own timeline
        // index.
        sendEvent("BoltScrubberItemSelected", "Scrubber", String.valueOf(atIndex), eventDimensions(null, withStory, atIndex, null));
    }

    public void trackScrubberSectionSelected(String fromSection, Story atStory) {
        sendEvent("BoltScrubberSectionSelected", "Scrubber", fromSection, eventDimensions(null, atStory, null, null));
    }

    public void trackOnboardingActionTapped(String actionName) {
        sendEvent("BoltOnboardingActionTapped", screenCategory(), actionName, eventDimensions(null, null, null, null));
    }

    public void trackOnboardingCompleted(String method) {
        sendEvent("BoltOnboardingCompleted", screenCategory(), method, eventDimensions(null, null, null, null));
    }

    public void trackOnboardingSkipped(String location) {
        sendEvent("BoltOnboardingSkipped", screenCategory(), location, eventDimensions(null, null, null, null));
    }

    public void trackStorefrontFilterTapped(String chosenCategory) {
        sendEvent("BoltStorefrontFilterTapped", screenCategory(), chosenCategory, eventDimensions(null, null, null, null));
    }

    public void trackTabBarTapped(String tabName) {
        sendEvent("BoltTabTapped", screenCategory(), tabName, eventDimensions(null, null, null, null));
    }

    public void trackTimelinePickerTapped(String timelineName, String fromFeed, String fromCategory, String storyId) {
        // The param carries its own dimension map, built from the source feed, separately from the
        // event's dimensions.
        sendEvent("BoltTimelinePickerTapped", fromCategory, new AnalyticsParam(timelineName, eventDimensions(fromFeed, null, null, null)), eventDimensions(storyId, null, null, null));
    }

    public void trackSettingsItemClicked(String itemTapped, String fromCategory) {
        // The param's page-name dimension is set only when a source category is given; otherwise
        // the param's map stays empty.
        Map<String, String> dimensions = new HashMap<>();
        if (fromCategory != null) {
            dimensions.put("pugpigPageName#9", fromCategory);
        }
        sendEvent("BoltTap", screenCategory(), new AnalyticsParam(itemTapped, dimensions), eventDimensions(null, null, null, null));
    }

    @Override
    public void trackAudioPlay(AudioItem item, long position, long duration) {
        // Audio events use a fixed "AudioPlayer" category, with the item title as the param.
        sendEvent("BoltAudioPlay", "AudioPlayer", item.getTitle(), audioDimensions(item, position, duration));
    }

    @Override
    public void trackAudioStartedPlaying(AudioItem audioItem, long position, long duration) {
        sendEvent("BoltAudioStartedPlaying", "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem, position, duration));
    }

    @Override
    public void trackAudioPause(AudioItem item, long position, long duration) {
        sendEvent("BoltAudioPause", "AudioPlayer", item.getTitle(), audioDimensions(item, position, duration));
    }

    @Override
    public void trackAudioSkipNext(AudioItem item, long position, long duration) {
        sendEvent("BoltAudioSkipForward", "AudioPlayer", item.getTitle(), audioDimensions(item, position, duration));
    }

    @Override
    public void trackAudioSkipPrevious(AudioItem item, long position, long duration) {
        sendEvent("BoltAudioSkipBack", "AudioPlayer", item.getTitle(), audioDimensions(item, position, duration));
    }

    @Override
    public void trackAudioClear() {
        sendEvent("BoltAudioClear", "AudioPlayer", eventDimensions(null,null,null,null));
    }

    @Override
    public void trackAudioOfflineToggle(boolean newValue) {
        sendEvent("BoltAudioOfflineToggle", "AudioPlayer", newValue ? "YES" : "NO", eventDimensions(null,null,null,null));
    }

    @Override
    public void trackAudioTrackComplete(AudioItem audioItem, long duration) {
        // The duration is passed as the elapsed time too, so a completed track reports elapsed
        // seconds equal to the duration converted from milliseconds.
        sendEvent("BoltAudioTrackComplete", "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem, duration, duration));
    }

    @Override
    public void trackAudioPlayerAppear(Activity activity) {
        // Goes through setScreen, so a second appearance in a row under the same name isn't
        // reported again.
        setScreen(activity, "/AudioPlayer", eventDimensions(null,null,null,null));
    }

    @Override
    public void trackAudioAddToQueue(AudioItem audioItem) {
        // No position or duration is known here, so both seconds dimensions are left out.
        sendEvent("BoltAudioAddToQueue", "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem));
    }

    public void trackTimelinePullToRefresh(String latestFeedId) {
        sendEvent("BoltTimelinePullToRefresh", screenCategory(), latestFeedId, eventDimensions(latestFeedId, null, null, null));
    }

    public void trackToolbarIconTapped(String label) {
        sendEvent("BoltToolbarIconTapped", screenCategory(), label, eventDimensions(null, null, null, null));
    }

    public void trackIconChanged(String iconName) {
        sendEvent("BoltIconChanged", screenCategory(), iconName, eventDimensions(null, null, null, null));
    }

    public void trackNotificationStatusChange(String status) {
        // Notification events use a fixed "PushNotification" category.
        sendEvent("BoltNotificationStatusChange", "PushNotification", status, eventDimensions(null, null, null, null));
    }

    public void trackNotificationOpen(String openSource) {
        sendEvent("BoltNotificationOpen", "PushNotification", openSource, eventDimensions(null, null, null, null));
    }

    public void trackTimelineSetChosen(String type) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        // The chosen type overwrites the default feed value set by eventDimensions.
        dimensions.put("pugpigFeed#1", type);
        sendEvent("BoltTimelineSetChosen", screenCategory(), type, dimensions);
    }

    public void trackVoucherRedemptionSuccess(String voucherId) {
        sendEvent("BoltVoucherRedemptionSuccess", screenCategory(), voucherId, eventDimensions(null, null, null, null));
    }

    public void trackVoucherRedemptionFail(String voucherId) {
        sendEvent("BoltVoucherRedemptionFail", screenCategory(), voucherId, eventDimensions(null, null, null, null));
    }

    public void trackDarkModeToggle(int uiMode) {
        // Any mode not matched below, including MODE_NIGHT_NO, is reported as "Light".
        String option = "Light";
        // Night mode values: 2 = dark, -1 = follow system
        switch (uiMode) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                option = "Dark";
                break;
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                option = "System";
                break;
        }
        sendEvent("BoltDarkModeToggle", screenCategory(), option, eventDimensions(null, null, null, null));
    }

    // Internal

    private String screenCategory() {
        // The article check matches anywhere in the name and runs first; the other three match by
        // prefix. For example, "/Timeline/ArticleView/12" gives "/ArticleView",
        // "/Onboarding/Step2" gives "/Onboarding", and "/Settings" is returned unchanged. A null
        // screen gives an empty string.
        if (currentScreen == null)
            return "";
        else if (currentScreen.contains("/ArticleView"))
            return "/ArticleView";
        else if (this.currentScreen.startsWith("/Onboarding"))
            return "/Onboarding";
        else if (this.currentScreen.startsWith("/Account/AppStorePurchases"))
            return "/Account/AppStorePurchases";
        else if (this.currentScreen.startsWith("/Account/Subscribe"))
            return "/Account/Subscribe";

        return currentScreen;

    }

    /**
     * Values are read with optString, so non-string values arrive in their string form, and keys
     * whose value is empty are dropped. A null object yields an empty map that callers may still
     * add to.
     */
    static Map<String, String> dimensionsFromJSONObject(JSONObject jsonObject) {
        Map<String, String> dimensions = new HashMap<>();
        if (jsonObject != null) {
            Iterator<String> allKeys = jsonObject.keys();
            while (allKeys.hasNext()) {
                String key = allKeys.next();
                String value = jsonObject.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    dimensions.put(key, value);
                }
            }
        }
        return dimensions;
    }
    private Map<String, String> audioDimensions(AudioItem forItem) {
        return audioDimensions(forItem, null, null);
    }

    private Map<String, String> audioDimensions(AudioItem forItem, Long millisecondsElapsed, Long durationMillis) {
        Map<String, String> dimensions = new HashMap<>();

        if (durationMillis != null) {
            // The item's own duration is used as it is unless it is minus one; otherwise the
            // millisecond argument is converted. Example: minus one and 125500 ms give 125. A
            // negative result is written as "NaN".
            long durationInSeconds = forItem.getDuration() != -1 ? forItem.getDuration() : durationMillis / 1000;
            dimensions.put("pugpigAudioTotalSeconds#15", (durationInSeconds >= 0) ? Long.toString(durationInSeconds) : "NaN");
        }
        if (millisecondsElapsed != null) {
            // Integer division truncates, so 59999 ms reports 59 seconds.
            long elapsedInSeconds = millisecondsElapsed / 1000;
            dimensions.put("pugpigAudioElapsedSeconds#14", (elapsedInSeconds >= 0) ? Long.toString(elapsedInSeconds) : "NaN");
        }
        // Story dimensions go in first and the item's own dimensions last, so the item's values
        // win on any shared key.
        Story story = AudioUtil.getStory(forItem);
        dimensions.putAll(eventDimensions(null, story, story != null ? story.indexInTimeline : null, null));
        dimensions.putAll(forItem.getAnalyticDimensions());
        return dimensions;
    }

    /**
     * Builds the dimension map for every event, and the order of writes decides precedence. The
     * user's custom analytics values come first, then the fixed device and auth values, then the
     * feed and story values and the story's category values. The caller's extra map comes last and
     * overrides all of them. A fresh mutable map is returned, and several callers add keys to it.
     */
    private Map<String, String> eventDimensions(String feedId, Story story, Integer eventNumberInStory, Map<String, String> dimensionsToAdd) {
        final Map<String, String> dimensions = new HashMap<>(userAnalyticsDimensions);

        dimensions.put("pugpigFeed#1", "Default");
        dimensions.put("pugpigOrientation#2", App.getDevice().getOrientationState().toString());
        dimensions.put("pugpigConnectivity#3", App.getDevice().getConnectivityState().toString());
        dimensions.put("pugpigSubscriberStatus#4", App.getAuth().subscriberStatus().name());
        dimensions.put("pugpigNotificationsAllowedStatus", App.getActiveNotificationState());

        FeedReference feedReference = null;

        // Without an explicit feed, the story's own feed supplies the edition details.
        if (feedId == null && story != null) {
            feedId = story.getFeedId();
        }

        if (feedId != null) {
            // The catalog is queried synchronously on the calling thread; a feed not found there
            // leaves the edition keys out.
            feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
        }

        if (feedReference != null) {
            dimensions.put("pugpigEditionName#5", feedReference.title);
            dimensions.put("pugpigEditionCost#6", feedReference.cost);
            dimensions.put("pugpigEditionID", feedId);
        }

        if (story != null) {
            dimensions.put("pugpigPageType#7", story.getType());
            // An explicit event number wins over the story's index; for example, a story at index
            // 4 with event number 7 reports "7".
            Integer indexInTimeline = eventNumberInStory != null ? eventNumberInStory : story.indexInTimeline;
            if (indexInTimeline != null) {
                dimensions.put("pugpigPageNumber#8", indexInTimeline.toString());
            }
            dimensions.put("pugpigPageName#9", safeString(story.getTitle()));
            dimensions.put("pugpigSection#10", safeString(story.getSection()));
            dimensions.put("pugpigAuthor#11", safeString(story.getAuthor()));
            dimensions.put("pugpigLayout", safeString(story.getLayout()));
            if (!TextUtils.isEmpty(story.getOriginId())) {
                dimensions.put("pugpigOrigin", story.getOriginId());
            }

            dimensions.put("pugpigID#17", safeString(story.getId()));
            dimensions.put("pugpigURL#12", safeString(story.getAbsoluteUrl()));

            // Protected stories count as Paid. Otherwise a story is Sample when its feed's cost
            // equals "sample" in any letter case, and Free in every other case, including when
            // there is no feed entry.
            Cost cost = Cost.Free;
            if (story.isProtected()) {
                cost = Cost.Paid;
            } else {
                if (feedReference != null && feedReference.cost.equalsIgnoreCase("sample")) {
                    cost = Cost.Sample;
                }
            }
            dimensions.put("pugpigStoryCost", cost.name());

            // Only categories whose scheme has the custom analytics prefix become dimensions,
            // keyed by the full scheme.
            for (Category category : story.getCategories()) {
                if(category.scheme.startsWith("http://schema.pugpig.com/custom_analytics/"))
                    dimensions.put(category.scheme, safeString(category.term));
            }
        }

        if (dimensionsToAdd != null) {
            dimensions.putAll(dimensionsToAdd);
        }

        return dimensions;
    }

    /**
     * Null becomes an empty string and other non-strings use toString, so story fields never put
     * null values into the map.
     */
    private static String safeString(Object obj) {
        return (obj instanceof String) ? (String)obj :  ((obj != null) ? obj.toString() : "");
    }
}
