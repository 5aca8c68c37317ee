/*
 * Holds one feed as a timeline. The constructor fills a JSON cache with the feed's details and
 * base URLs, and downloadContent fetches the feed from originalBaseURL. handleResponse then stores
 * the parsed stories and metadata in that cache on the main thread and reports back through a
 * Bundle. Stories stay in the cache exactly as received. Every reader (articles, prefetch list,
 * JSON, story lookup) calls annotateStories to wrap fresh copies with the feed id and base URL.
 */
package com.altero.pugpigbolt.domain;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedTimeline extends Timeline{
    /**
     * Keys of the Bundle passed to the downloadContent callback; DOWNLOAD_ERROR and its message
     * are present only when an error reached handleResponse.
     */
    public static final String DOWNLOAD_ERROR = "FeedTimeline.DOWNLOAD_ERROR";
    public static final String RESPONSE_TIMESTAMP = "FeedTimeline.RESPONSE_TIMESTAMP";
    public static final String DOWNLOAD_ERROR_MESSAGE = "FeedTimeline.DOWNLOAD_ERROR_MESSAGE";
    public static final String FEED_ID = "FeedTimeline.FEED_ID";


    // json contains stories, and augmented info (such as baseurl)
    // stories remain as raw unmodified json
    final JSONObject cache = new JSONObject();

    /**
     * Set only on the main thread, once a download has given stories; a later failure keeps it.
     */
    private boolean contentLoaded = false;
    public FeedTimeline(final FeedReference feed,
                        final URLRewriter urlRewriter,
                        final String baseURL,
                        final String originalBaseURL) {
        // Copies the feed fields into the cache so every getter reads one object; allow_navigator
        // comes from the feed's raw entry and defaults to false.
        super(urlRewriter);

        JSONUtils.put(cache, "feedid", feed.identifier);
        JSONUtils.put(cache, "title", feed.title);
        JSONUtils.put(cache, "draft", feed.isDraft);
        JSONUtils.put(cache, "cost", feed.cost);
        JSONUtils.put(cache, "allow_navigator", feed.rawEntry.optBoolean("allow_navigator", false));
        JSONUtils.put(cache, "baseURL", baseURL);
        JSONUtils.put(cache, "originalBaseURL", originalBaseURL);
    }

    @Override
    public String getFeedId(){
        return cache.optString("feedid", "");
    }

    @Override
    public String getTitle() {
        // A draft feed prefixes its title, so 'Weekly' with draft true reads '[Draft] Weekly'; a
        // missing title gives an empty string.
        if (cache.optBoolean("draft")) {
            return "[Draft] " + cache.optString("title", "");
        }
        return cache.optString("title", "");
    }

    @Override
    public List<HttpUrl> getPrefetchUrls() {
        // The set removes repeats while the list keeps first-seen order, so a URL shared by
        // several stories appears once.
        final Set<HttpUrl> prefetchUrlSet = new HashSet<>();
        final List<HttpUrl> list = new ArrayList<>();

        final JSONArray stories = annotateStories(cache);
        for (int index = 0; index < stories.length(); index++) {
            final JSONObject item = stories.optJSONObject(index);
            if (item != null) {
                final List<String> storyURLs = new Story(item).getPrefetchURLs();
                for (final String sourceURL : storyURLs) {
                    // Each story URL goes through the rewriter first; results HttpUrl cannot parse
                    // are dropped.
                    final String rewritten = getUrlRewriter().sourceURL(sourceURL);
                    final HttpUrl url = HttpUrl.parse(rewritten);
                    if (url != null) {
                        if (prefetchUrlSet.add(url)) {
                            list.add(url);
                        }
                    }
                }
            }
        }
        // The feed URL itself is appended last, outside the duplicate check.
        list.add(HttpUrl.parse(getSourceFeedURL()));
        return list;
    }

    @Override
    public boolean containsStory(Story story) {
        // Compares resolved absolute URLs rather than raw url fields, which is why each stored
        // story is first annotated to carry this feed's originalBaseURL.
        final JSONArray stories = annotateStories(cache);

        for (int index = 0; index < stories.length(); index++) {
            final JSONObject item = stories.optJSONObject(index);
            if (new Story(item).getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Story> getArticles() {
        final List<Story> list = new ArrayList<>();
        // Entries whose url is empty are skipped, so the list can be shorter than the stories
        // array and positions need not line up with it.
        final JSONArray stories = annotateStories(cache);
        for (int index = 0; index < stories.length(); index++) {
            final JSONObject item = stories.optJSONObject(index);
            final Story story = new Story(item);
            if (!TextUtils.isEmpty(story.getUrl())) {
                list.add(story);
            }
        }
        return list;
    }

    @Override
    public JSONObject getMetaData() {
        // Null until a download has delivered a metadata object.
        return cache.optJSONObject("metadata");
    }

    @Override
    public String getJSON() {
        // Serialises annotated copies; the cached raw stories are left unchanged.
        return annotateStories(cache).toString();
    }

    @Override
    public boolean hasLoadedContent() {
        return contentLoaded;
    }

    @Override
    public boolean allowNavigator() {
        return cache.optBoolean("allow_navigator", false);
    }

    public Story getFirstArticle() {
        // Uses the same empty-url filter as getArticles and returns null when no story has a url.
        final JSONArray stories = annotateStories(cache);
        for (int index = 0; index < stories.length(); index++) {
            final JSONObject item = stories.optJSONObject(index);
            final Story story = new Story(item);
            if (!TextUtils.isEmpty(story.getUrl())) {
                return story;
            }
        }
        return null;
    }

    public void downloadContent(final Timeout timeout, final IRunnableWith<Bundle> callback) {

        // One handler covers every outcome: a successful response hands its body to
        // handleResponse, a failed body read passes that exception instead, a non-2xx response
        // becomes an IOException such as 'Unexpected HTTP 404', and a missing response passes the
        // downloader's error with timestamp 0.
        final IRunnableWith2<Response, Exception> responseHandler = new IRunnableWith2<Response, Exception> () {
            @Override
            public void run(Response response, Exception error) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        try {
                            final String body = DownloaderUtils.getBodyFromResponse(response);
                            // The downloader's error is forwarded even on success, so the Bundle
                            // can flag an error while the stories are still updated.
                            handleResponse(body, response.receivedResponseAtMillis(), error, callback);
                        } catch (Throwable e) {
                            handleResponse(null, response.receivedResponseAtMillis(), e, callback);
                        }
                    } else {
                        handleResponse(null, response.receivedResponseAtMillis(), new IOException("Unexpected HTTP " + response.code()), callback);
                        response.close();
                    }
                } else {
                    handleResponse(null, 0L, error, callback);
                }
            }
        };

        // The same handler is given for both callback parameters of the download call.
        App.getDownloader().download(getSourceFeedURL(), CachePolicy.HTTP_STANDARD_STALE_FALLBACK, timeout, responseHandler, responseHandler);
    }

    private String getSourceFeedURL() {
        // Feeds are fetched from originalBaseURL, not the baseURL also stored in the cache.
        return cache.optString("originalBaseURL");
    }

    private JSONArray getStories(final JSONObject root) {
        // A missing or non-array 'stories' value yields an empty array, so callers can loop
        // without null checks.
        final JSONArray array = root.optJSONArray("stories");
        if (array != null) {
            return array;
        } else {
            return new JSONArray();
        }
    }

    private void handleResponse(final String body, final Long responseTimestamp, final Throwable error, final IRunnableWith<Bundle> callback) {
        // Builds the result Bundle and parses the body on the calling thread, then posts the cache
        // update and the callback together to the main looper so they run in that order on the
        // main thread.
        final Bundle result = new Bundle();
        result.putString(FEED_ID, getFeedId());
        result.putLong(RESPONSE_TIMESTAMP, responseTimestamp != null ? responseTimestamp : 0);

        if (error != null) {
            result.putString(DOWNLOAD_ERROR_MESSAGE, error.getMessage());
            result.putBoolean(DOWNLOAD_ERROR, true);
        }

        JSONObject jsonStories = null;
        // A null or empty body skips parsing and leads to the failure branch below.
        if (!TextUtils.isEmpty(body)) {
            jsonStories = JSONUtils.parse(body);
        }

        final JSONArray jsonStoryArray;
        final JSONObject jsonMetadata;
        if (!JSONUtils.isEmpty(jsonStories)) {
            jsonStoryArray = getStories(jsonStories);
            jsonMetadata = jsonStories.optJSONObject("metadata");
            App.getLog().i("Timeline %s load: %s stories", getFeedId(), jsonStoryArray.length());
        } else {
            // On failure the cached stories and contentLoaded are left as they were, so earlier
            // content stays readable.
            jsonStoryArray = null;
            jsonMetadata = null;
            App.getLog().w("Timeline %s failed to load stories", getFeedId());
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            if (jsonStoryArray != null) {
                JSONUtils.put(cache, "stories", jsonStoryArray);
                contentLoaded = true;
            }
            if (jsonMetadata != null) {
                JSONUtils.put(cache, "metadata", jsonMetadata);
            }
            if (callback != null) {
                callback.run(result);
            }
        });
    }

    private JSONArray annotateStories(final JSONObject root) {
        // Annotates each raw story with the cache's feedid and originalBaseURL; the annotated
        // baseURL field is then derived from originalBaseURL by the rewriter inside
        // Story.annotate, not taken from the cache's baseURL.
        final JSONArray raw = getStories(root);
        final JSONArray annotated = new JSONArray();
        for (int index = 0; index < raw.length(); index++) {
            final JSONObject item = (JSONObject) raw.opt(index);
            annotated.put(Story.annotate(item, root.optString("feedid"), root.optString("originalBaseURL")));
        }
        return annotated;
    }
}
