/*
 * Keeps two lazily loaded, process-wide collections: a set of (feed id, story id) pairs for read
 * stories and a JSON array of saved story objects, each mirrored to its own text store. Every
 * public method first loads its collection from the store if it is still null, then reads or
 * changes the in-memory copy. Each change rewrites the whole store and sends a local broadcast
 * (for saves, only once the app is ready). Saved entries are matched by their "x-id" field, new
 * saves go to the front, and on load each saved item's baseURL is rebuilt through the app's URL
 * rewriter.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryManager
{
    private static final TextStore readTextStore = App.INSTANCE.getTextStore("read.json");
    /**
     * Null until first use, when initRead fills it from the store. Pair equality compares both
     * strings, so a lookup needs both the feed id and the story id to match.
     */
    private static Set<Pair<String, String>> read = null; // tuple of <feedId, storyId>

    public static void setStoryRead(Story story) {
        if (read == null) {
            initRead();
        }
        // Marking an already read story leaves the set unchanged, but the store is still rewritten
        // and the broadcast still sent.
        read.add(new Pair<>(story.getFeedId(), story.getId()));
        readTextStore.write(getReadArrayString());
        AppBroadcastReceiver.sendBroadcast(LocalBroadcastManager.getInstance(App.getContext()), AppBroadcastReceiver.Action.StoryMarkedRead, null);
    }

    public static boolean hasReadStory(Story story) {
        if (read == null) {
            initRead();
        }
        return read.contains(new Pair<>(story.getFeedId(), story.getId()));
    }

    public static String getReadArrayString() {
        if (read == null) {
            initRead();
        }
        // Writes an array of two-element arrays, e.g. [["feedA","s1"],["feedB","s7"]], the same
        // shape initRead parses; the order follows HashSet iteration, not the order stories were
        // read.
        JSONArray arrayOfFeedAndId = new JSONArray();
        for(Pair<String, String> feedAndId: read) {
            JSONArray pair = new JSONArray();
            pair.put(feedAndId.first);
            pair.put(feedAndId.second);
            arrayOfFeedAndId.put(pair);
        }
        return arrayOfFeedAndId.toString();
    }

    private static void initRead() {
        read = new HashSet<>();
        String readJSON =  readTextStore.read();
        // An empty stored string starts with an empty set.
        JSONArray array = !TextUtils.isEmpty(readJSON) ? JSONUtils.parseArray(readJSON) : new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONArray pair = JSONUtils.getJSONArray(array, i);
            // Entries that are not exactly two elements long are skipped.
            if(pair.length() == 2) {
                read.add(new Pair<>(JSONUtils.string(pair, 0), JSONUtils.string(pair, 1)));
            }
        }
    }



    private static final TextStore savedTextStore = App.INSTANCE.getTextStore("timelines/SavedTimeline.json");
    /**
     * Null until initSaved loads it. getSavedStoriesJSONArray returns this same array, so a
     * caller's edits change the cached list and reach the store only when a later save or remove
     * rewrites it.
     */
    private static JSONArray savedStories = null;
    public static void addToSaved(Story story) {
        if (savedStories == null) {
            initSaved();
        }
        JSONObject storyJSONObject = story.getAugmentedStoryJsonObject();
        if (storyJSONObject != null) {
            // A missing x-id becomes an empty string, which getSavedStoryIndex compares like any
            // other id.
            String xId = storyJSONObject.optString("x-id","");
            int index = getSavedStoryIndex(savedStories, xId);
            // Only stories not already saved are added; saving twice writes nothing, broadcasts
            // nothing and tracks nothing.
            if(index < 0) {
                // The stored item is rebuilt from the story object's JSON text rather than being
                // that object itself.
                storyJSONObject = JSONUtils.parse(storyJSONObject.toString());
                // Index 0 keeps the newest save first.
                JSONUtils.insert(savedStories, storyJSONObject,0);
                savedTextStore.write(savedStories.toString());
                // The store is written either way; only the broadcast waits for the app to be
                // ready.
                if(App.isReady()) {
                    AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
                }
                // Stories with no feed id are reported under the saved timeline's id.
                String feedId = (TextUtils.isEmpty(story.getFeedId())) ? "x-pugpigbolt-saved" : story.getFeedId();
                App.getAnalytics().trackSave(feedId, story, story.indexInTimeline);
            }
        }
    }


    public static void removeFromSaved(Story story) {
        if (savedStories == null) {
            initSaved();
        }
        JSONObject originalJSONObject = story.getAugmentedStoryJsonObject();
        if (originalJSONObject != null) {
            String xId = originalJSONObject.optString("x-id","");
            int index = getSavedStoryIndex(savedStories, xId);
            if(index >= 0) {
                // The index passed to trackUnsave is the item's position in the saved list before
                // removal, whereas trackSave passes the story's index in its timeline.
                savedStories.remove(index);
                savedTextStore.write(savedStories.toString());
                if(App.isReady()) {
                    AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
                }
                String feedId = (TextUtils.isEmpty(story.getFeedId())) ? "x-pugpigbolt-saved" : story.getFeedId();
                App.getAnalytics().trackUnsave(feedId, story, index);
            }
        }
    }


    public static boolean isSaved(String xId) {
        if (savedStories == null) {
            initSaved();
        }
        int index = getSavedStoryIndex(savedStories, xId);
        return index >= 0;
    }


    public static JSONArray getSavedStoriesJSONArray() {
        if (savedStories == null) {
            initSaved();
        }
        return savedStories;
    }

    public static List<Story> getSavedStories() {
        return getSavedStories(null);
    }

    public static List<Story> getPageableSavedStories() {
        // Saved stories with an empty URL are left out, so only those that can be paged to remain.
        Predicate<Story> predicate = story -> !TextUtils.isEmpty(story.getUrl());
        return getSavedStories(predicate);
    }

    private static List<Story> getSavedStories(Predicate<Story> predicate) {
        if (savedStories == null) {
            initSaved();
        }
        List<Story> storyList = new ArrayList<>();
        for (int i = 0; i < savedStories.length(); i++) {
            Story story = new Story(savedStories.optJSONObject(i));
            if (predicate == null || predicate.test(story)) {
                storyList.add(story);
            }
        }
        return storyList;
    }

    public static List<HttpUrl> getSavedPrefetchUrls() {
        if (savedStories == null) {
            initSaved();
        }
        // The set drops duplicates while the list keeps first-seen order; two saved stories
        // listing the same URL yield one entry.
        Set<HttpUrl> uniquePrefetchUrls = new HashSet<>();
        List<HttpUrl> prefetchUrls = new ArrayList<>();

        for (int i = 0; i < savedStories.length(); i++) {
            JSONObject article = savedStories.optJSONObject(i);
            if (article != null) {
                List<String> articlePrefetchUrls = new Story(article).getPrefetchURLs();
                for (String articlePrefetchUrl : articlePrefetchUrls) {
                    // Each URL is mapped through the rewriter's sourceURL first, and results
                    // HttpUrl cannot parse are dropped.
                    String translatedUrl = App.getURLRewriter().sourceURL(articlePrefetchUrl);
                    HttpUrl parsedUrl = HttpUrl.parse(translatedUrl);
                    // Only add urls not seen before
                    if (parsedUrl != null && uniquePrefetchUrls.add(parsedUrl)) {
                        prefetchUrls.add(parsedUrl);
                    }
                }
            }
        }

        return prefetchUrls;
    }

    private static void initSaved() {
        // Parse as array, or as an object holding a "saved" array
        String jsonString = savedTextStore.read();
        JSONArray savedItems = JSONUtils.parseArray(jsonString);
        // When the array parse yields no items, the text is tried as an object with a "saved"
        // array; without that key the empty first result is kept.
        if (savedItems.length() == 0) {
            JSONObject savedObject = JSONUtils.parse(jsonString);
            JSONArray jsonArray = savedObject.optJSONArray("saved");
            if(jsonArray != null) {
                savedItems = jsonArray;
            }
        }
        savedStories = refreshBaseUrls(savedItems);
    }

    private static int getSavedStoryIndex(JSONArray array, String xId) {
        // Linear scan returning the first object whose x-id equals xId, or -1; a null xId and
        // non-object entries never match.
        if (xId != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null && item.optString("x-id", "").equals(xId))
                    return  i;
            }
        }
        return -1;
    }

    /**
     * Sets each item's baseURL from its non-empty originalBaseURL.
     */
    private static JSONArray refreshBaseUrls(JSONArray savedItems) {
        if(savedItems != null) {
            for(int i =0; i < savedItems.length(); i++) {
                JSONObject item = (JSONObject)savedItems.opt(i);
                if(item != null) {
                    String originalBaseURL = item.optString("originalBaseURL");
                    // Items with an empty originalBaseURL keep whatever baseURL was stored; the
                    // others get it recomputed by noxyURL on every load.
                    if(!TextUtils.isEmpty(originalBaseURL)) {
                        String baseURL = App.getURLRewriter().noxyURL(originalBaseURL);
                        JSONUtils.put(item, "baseURL", baseURL);
                    }
                }
            }
        }
        return savedItems;
    }
}
