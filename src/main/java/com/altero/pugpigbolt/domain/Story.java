/*
 * Wraps one story's JSON in two views: jsonStory holds content fields such as title, url, dates
 * and categories, and jsonAugmentedStory holds the wrapper fields x-id, feedid and originalBaseURL
 * that annotate adds. The constructor accepts several input shapes and settles them into these two
 * fields. Getters then read content from jsonStory and resolve relative URLs against the wrapper's
 * originalBaseURL. retrieveStoryByUrl builds a Story from a network lookup in two requests. The
 * nested HeaderStyle and NavigatorStyle classes parse style strings, and each Story caches them
 * after first use.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story {

    /**
     * jsonStory is never null after init, and jsonAugmentedStory may be an empty object when the
     * input had no wrapper; indexInTimeline stays null unless the input carried an index.
     */
    public JSONObject jsonStory;
    public JSONObject jsonAugmentedStory;
    public Integer indexInTimeline;

    private HeaderStyle headerStyle;
    private NavigatorStyle navigatorStyle;

    public Story(final String json) {
        init(JSONUtils.parse(json));
    }

    public Story(final JSONObject json) {
        init(json);
    }

    private void init(final JSONObject json) {
        // Shapes are tried in order: {story:{entry:...}}, where the inner object is the wrapper; a
        // wrapper with an entry key; an object whose stories array has exactly one element, which
        // then serves as both views; otherwise the whole object is taken as the entry.
        jsonAugmentedStory = json.optJSONObject("story");
        if (jsonAugmentedStory != null) {
            // entry mode
            jsonStory = jsonAugmentedStory.optJSONObject("entry");
        } else {
            // raw story mode
            // if there is an entry, then this json is the augmentedstory json
            // this matters, because augmentedstory json may have additional keys
            jsonStory = json.optJSONObject("entry");
            jsonAugmentedStory = jsonStory != null ? json : new JSONObject();
        }

        if (jsonStory == null) {
            // A stories array with a single entry is treated as that story
            final JSONArray array = json.optJSONArray("stories");
            if (array != null && array.length() == 1) {
                jsonStory = (JSONObject) array.opt(0);
                jsonAugmentedStory = jsonStory != null ? jsonStory : new JSONObject();
            }
        }

        if (jsonStory == null) {
            jsonStory = json;
        }

        // index is read from the outer object and -1 doubles as the absent marker, so a stored
        // index of -1 is treated as missing.
        int idx = json.optInt("index", -1);
        if (idx != -1) {
            indexInTimeline = idx;
        }
    }

    public String getXId() {
        // getXId and getFeedId read the wrapper added by annotate, not the entry.
        return JSONUtils.string(jsonAugmentedStory, "x-id");
    }

    public String getFeedId() {
        return JSONUtils.string(jsonAugmentedStory, "feedid");
    }

    /**
     * @return Original base URL for story.
     */
    private String getOriginalBaseUrl() {
        return JSONUtils.string(jsonAugmentedStory, "originalBaseURL");
    }

    public String getId() {
        return JSONUtils.string(jsonStory, "id");
    }

    public String getTitle() {
        return JSONUtils.string(jsonStory, "title");
    }

    public String getType() {
        return JSONUtils.string(jsonStory, "type");
    }

    public String getSection() {
        return JSONUtils.string(jsonStory, "section");
    }

    public String getAuthor() {
        return JSONUtils.string(jsonStory, "author");
    }

    public String getLayout() {
        return JSONUtils.string(jsonStory, "layout");
    }

    public String getOriginId() {
        return JSONUtils.string(jsonStory, "originid");
    }

    public String getLocation() {
        return JSONUtils.string(jsonStory, "location");
    }

    public String getDescription() {
        return JSONUtils.string(jsonStory, "description");
    }

    public String getSource() {
        return JSONUtils.string(jsonStory, "source");
    }

    public String getThumbnailUrl() {
        // An empty thumbnail returns an empty string instead of being resolved against the base
        // URL.
        String thumbURL = JSONUtils.string(jsonStory, "thumbnailurl");
        if (TextUtils.isEmpty(thumbURL)) {
            return "";
        }

        final String base = getOriginalBaseUrl();
        return URLUtils.URLWithString(thumbURL, URLUtils.URLWithString(base)).toString();
    }

    public String getAlternateThumbnailUrl() {
        String thumbURL = JSONUtils.string(jsonStory, "alt_thumbnail_url");
        if (TextUtils.isEmpty(thumbURL)) {
            return "";
        }

        final String base = getOriginalBaseUrl();
        return URLUtils.URLWithString(thumbURL, URLUtils.URLWithString(base)).toString();
    }

    public String getAdUnitId() {
        // The first category with the ad unit scheme wins; null when none matches.
        for (final Category category : getCategories()) {
            if (category.scheme.equals("http://schema.pugpig.com/dfpadunitid")) {
                return category.term;
            }
        }
        return null;
    }

    public Boolean isResourceIntensive() {
        // A missing resource_intensive key reads as false.
        return jsonStory.optBoolean("resource_intensive");
    }

    public Map<String, String[]> getTaxonomy() {
        final Map<String, String[]> taxonomy = new HashMap<>();

        // Any JSONException, such as a missing taxonomy or a value that is not an array, ends the
        // loop; keys already copied stay in the returned map.
        try {
            final JSONObject jsonTaxonomy = jsonStory.getJSONObject("taxonomy");
            final Iterator<String> taxKeys = jsonTaxonomy.keys();

            while (taxKeys.hasNext()) {
                final String key = taxKeys.next();
                final JSONArray values = jsonTaxonomy.getJSONArray(key);

                taxonomy.put(key, JSONUtils.getStringArrayList(values).toArray(new String[]{}));
            }
        } catch (JSONException e) {
            // Fail gracefully
        }

        return taxonomy;
    }

    public NavigatorStyle getNavigatorStyle() {
        // Parsed once and cached; a missing navigator key gives an empty string and so
        // skipPageNumber false.
        if (navigatorStyle == null) {
            navigatorStyle = new NavigatorStyle(jsonStory.optString("navigator"));
        }
        return navigatorStyle;
    }

    public HeaderStyle getHeaderStyle() {
        // Cached after the first call. The first header_style category wins; with none, the style
        // is built from null, leaving display null and both colours unset so the theme's values
        // apply.
        if (headerStyle == null) {
            for (final Category category : getCategories()) {
                if (category.scheme.equals("http://schema.pugpig.com/header_style")) {
                    headerStyle=new HeaderStyle(category.term);
                    return headerStyle;
                }
            }
            headerStyle=new HeaderStyle(null);
        }
        return headerStyle;
    }

    public List<Category> getCategories() {
        return Category.fromJSONArray(jsonStory.optJSONArray("categories"));
    }


    /**
     * @return Content url string for the story, as given in the story json.
     */
    public String getUrl() {
        return JSONUtils.string(jsonStory, "url");
    }

    public String getAbsoluteUrl() {
        // Resolved against the wrapper's originalBaseURL; FeedTimeline.containsStory compares
        // stories by this value.
        final String base = getOriginalBaseUrl();
        return URLUtils.URLWithString(getUrl(), URLUtils.URLWithString(base)).toString();
    }
    /**
     * @return Absolute alternate url string for the story.
     */
    public String getAlternateUrl() {
        String alternateURL = JSONUtils.string(jsonStory, "alt_url");
        if (TextUtils.isEmpty(alternateURL)) {
            return "";
        }
        final String base = getOriginalBaseUrl();
        return URLUtils.URLWithString(alternateURL, URLUtils.URLWithString(base)).toString();
    }

    public String getPdfUrl() {
        String pdfUrl = JSONUtils.string(jsonStory, "pdf_url");
        // A missing or empty pdf_url gives an empty string; otherwise it is resolved like the
        // other relative URLs.
        return TextUtils.isEmpty(pdfUrl) ? "" : resolveRelativeUrl(pdfUrl);
    }

    public JSONArray pdfHotspots() {
        JSONArray hotspots = jsonStory.optJSONArray("pdf_hotspots");
        // Never null: a missing array becomes an empty one.
        return (hotspots != null) ? hotspots : new JSONArray();
    }

    public String resolveRelativeUrl(String relativeUrl) {
        final String base = getOriginalBaseUrl();
        return URLUtils.URLWithString(relativeUrl, URLUtils.URLWithString(base)).toString();
    }

    public String getShareUrl() {
        return JSONUtils.string(jsonStory, "shareurl");
    }

    private ArrayList<Story> getCatchUp() {
        final ArrayList<Story> result = new ArrayList<>();
        // Each catchup element becomes its own Story through the same init rules.
        final JSONArray array = jsonStory.optJSONArray("catchup");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(new Story(array.optJSONObject(i)));
            }
        }
        return result;
    }

    boolean isAllDay() {
        return jsonStory.optBoolean("allday");
    }

    long getStartDate() {
        // Missing or unparseable dates give 0, which isCalendarEvent treats as absent.
        return parseDate(JSONUtils.string(jsonStory, "startdate"));
    }

    long getEndDate() {
        return parseDate(JSONUtils.string(jsonStory, "enddate"));
    }

    public JSONObject getAugmentedStoryJsonObject() {
        return jsonAugmentedStory;
    }

    public boolean isProtected() {
        return jsonStory.optBoolean("paywall_locked");
    }

    public String meter() {
        return jsonStory.optString("meter", "default");
    }

    public boolean isLocked() {
        // With auth disabled every story is readable, so nothing is locked. With auth enabled, a
        // paywall_locked story is locked only when the user is not authorised for the feed id in
        // the wrapper.
        final boolean authEnabled = App.getAuth().isEnabled();
        final boolean authorised = authEnabled ? App.getAuth().isAuthorisedForFeed(getFeedId()) : false;
        final boolean canRead = authEnabled ? authorised : true;
        return isProtected() && !canRead;
    }

    public String getPartition() {
        return JSONUtils.string(jsonStory, "partition");
    }

    public boolean isShareable() {
        return !TextUtils.isEmpty(getShareUrl());
    }

    public boolean isCalendarEvent() {
        // Requires a title and both dates to parse to a positive epoch millisecond value.
        return !TextUtils.isEmpty(getTitle()) && getStartDate() > 0 && getEndDate() > 0;
    }

    public List<String> getPrefetchURLs() {
        final List<String> list = new ArrayList<>();
        // The set drops repeats, empty entries are skipped, and the list preserves first-seen
        // order, so ['a','b','a',''] gives ['a','b'].
        final Set<String> set = new HashSet<>();

        JSONArray array = jsonStory.optJSONArray("prefetch");
        if (array != null) {
            for (int index=0; index<array.length(); index++) {
                final String value = JSONUtils.string(array, index);
                if (!TextUtils.isEmpty(value)) {
                    if (set.add(value)) {// O(1)
                        list.add(value);// O(1)
                    }
                }
            }
        }
        return list;
    }

    @Override
    public String toString(){
        // Serialises the wrapper, not the entry, so a Story built from a bare entry prints as {}.
        return jsonAugmentedStory.toString();
    }

    private long parseDate(final String date) {
        // ISO_DATE_TIME allows the offset to be absent, but ZonedDateTime needs an offset or zone.
        // A value without one therefore fails and, like any parse error, is logged and returns 0.
        if (date == null || date.isEmpty()) return 0;
        try {
            return ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME).toInstant().toEpochMilli();
        } catch (Exception e) {
            App.getLog().w("Invalid date format: %s %s", e.getLocalizedMessage(), date);
            return 0;
        }
    }

    /*
    *   x-id
    *   entry
    *   baseURL
    *   originalBaseURL
    *   feedid
     */
    public static JSONObject annotate(final JSONObject story, final String feedId, final String baseURL) {
        // x-id prefers an existing x-id, then url, then id, so {id:'7', url:'p.html'} gives
        // 'p.html'. A story that already has an entry keeps that entry, so annotating a wrapper
        // again gives a wrapper rather than a nested one. Empty feedId or baseURL arguments fall
        // back to the story's own fields. A non-empty baseURL becomes originalBaseURL and, through
        // the rewriter's noxyURL, the baseURL field.
        if (story != null) {
            String xId = story.optString("id");

            final String url = story.optString("url");
            final String xid = story.optString("x-id");
            if (!TextUtils.isEmpty(xid)) {
                xId = xid;
            } else if (!TextUtils.isEmpty(url)) {
                xId = url;
            }

            final JSONObject entry = story.optJSONObject("entry");

            final JSONObject result = new JSONObject();
            JSONUtils.put(result, "x-id", xId);
            JSONUtils.put(result, "entry", (entry != null) ? entry : story);
            JSONUtils.put(result, "feedid", TextUtils.isEmpty(feedId) ? story.optString("feedid") : feedId);
            JSONUtils.put(result, "originalBaseURL", !TextUtils.isEmpty(baseURL) ? baseURL : story.optString("originalBaseURL"));
            JSONUtils.put(result, "baseURL", !TextUtils.isEmpty(baseURL) ? App.getURLRewriter().noxyURL(baseURL) : story.optString("baseURL"));

            return result;

        } else {
            return null;
        }
    }

    /**
     * Rebuilds the wrapper from the entry alone, discarding any wrapper fields the input carried.
     */
    private void annotate(final String feedId, final String baseURL) {
        if (jsonStory != null) {
            jsonAugmentedStory = annotate(jsonStory, feedId, baseURL);
        }
    }

    public static void retrieveStoryByUrl(final String url, final IRunnableWith<Story> callback) {
        // Two requests: the first fetches the story URL only to read its edition and page headers;
        // the second asks the search service for that story by feed and story id.
        App.getDownloader().download(url, new IRunnableWith2<Response, Exception>() {
            @Override
            public void run(Response response, Exception error) {
                boolean success = false;
                if (response != null) {
                    if (response.isSuccessful()) {
                        final String feedid = response.header("x-pugpig-edition");
                        final String storyid = response.header("x-pugpig-page");
                        if (!TextUtils.isEmpty(feedid) && !TextUtils.isEmpty(storyid)) {
                            final String searchUrl = App.getSearchUrl(feedid, storyid);
                            // Set once the lookup is under way so the outer handler does not also
                            // report null; from here the inner handler makes the single callback.
                            success = true;

                            // Download story by id from the lookup service.
                            App.getDownloader().download(searchUrl, new IRunnableWith2<Response, Exception>() {

                                @Override
                                public void run(Response response, Exception e) {
                                    boolean handled = false;
                                    String error = "";
                                    if (response != null) {
                                        if (response.isSuccessful()) {
                                            final ResponseBody body = response.body();
                                            if (body != null) {
                                                try {
                                                    String responseStoryString = body.string();
                                                    if (!TextUtils.isEmpty(responseStoryString)) {
                                                        Story story = new Story(responseStoryString);
                                                        // Using searchUrl as the base makes the story's
                                                        // relative URLs resolve against the lookup address,
                                                        // and the edition header becomes its feed id.
                                                        story.annotate(feedid, searchUrl);

                                                        // A story without a url counts as a failure and the
                                                        // callback gets null.
                                                        if (!TextUtils.isEmpty(story.getUrl())) {
                                                            handled = true;
                                                            callback.run(story);
                                                        } else {
                                                            error = " url is empty,";
                                                        }
                                                    } else {
                                                        error = " empty body,";
                                                    }
                                                } catch (IOException e1) {
                                                    error = " failed to lookup,";
                                                }
                                            } else {
                                                error = " no body in response,";
                                            }
                                        } else {
                                            error = " response not successful with status code ("+ response.code()+")";
                                        }
                                        // Closed on every non-null path, after any body has been
                                        // read.
                                        response.close();
                                    } else {
                                        error = " null response for story,";
                                    }
                                    if (!handled) {
                                        callback.run(null);
                                        App.getLog().d("Story Lookup service:" + error + " for story " + storyid + " in feed " + feedid);
                                    } else {
                                        App.getLog().d("Story Lookup service: successful for story " + storyid + " in feed " + feedid);
                                    }
                                }
                            });
                        }
                    }
                    // The first response is closed once its headers are read, whether or not the
                    // lookup started.
                    response.close();
                }
                if (!success) {
                    callback.run(null);
                    App.getLog().d("Story Lookup service: Story response is null");
                }
            }
        });

    }

    public static class HeaderStyle {
        /**
         * Colour fields hold ColourUtils.UNSET when the style omits them; the getters then
         * substitute the theme's toolbar colours.
         */
        private final int tintColour;
        private final int backgroundColour;
        private final String display;

        // Parses "key:value;key:value" pairs; only display:text(...) is used for the display text
        private HeaderStyle(final String headerStyle) {
            JSONObject style = new JSONObject();
            // Tokens and keys are not trimmed, so 'a:b; display:text(x)' stores the key ' display'
            // and no display text results.
            if (!TextUtils.isEmpty(headerStyle)) {
                String[] tokens = headerStyle.split(";");
                for (String token : tokens) {
                    // Only the first colon splits a pair, so "display:text(a:b)" yields "text(a:b)".
                    String[] pair = token.split(":", 2);
                    if (pair.length > 1) {
                        JSONUtils.put(style, pair[0], pair[1]);
                    }
                }
            }

            String rawDisplay = style.optString("display").trim();
            // Only the text(...) form sets display: 'text(Live)' gives 'Live', 'text()' gives an
            // empty string, and 'Live' alone gives null.
            if (!TextUtils.isEmpty(rawDisplay) && rawDisplay.startsWith("text(") && rawDisplay.endsWith(")")) {
                display = rawDisplay.substring(5, rawDisplay.length() - 1);
            } else {
                display = null;
            }
            tintColour = ColourUtils.loadColour(style, "tintcolor");
            backgroundColour = ColourUtils.loadColour(style,"backgroundcolor");
        }

        public String getDisplay(){
            return display;
        }

        // 65793 marks a colour that was not set
        public int getTintColour() {
            // Each colour falls back on its own, so a style may set the background and still
            // inherit the theme's tint.
            return tintColour == ColourUtils.UNSET ? App.getTheme().getContent_toolbar_tintColour() : tintColour;
        }

        public int getBackgroundColour() {
            return backgroundColour == ColourUtils.UNSET ? App.getTheme().getContent_toolbar_backgroundColour() : backgroundColour;
        }
    }

    public static class NavigatorStyle {

        public final boolean skipPageNumber;

        private NavigatorStyle(final String navigatorStyle) {
            // Comma-separated tokens are compared by the part before '='. The value is ignored, so
            // 'skip_page_number=false' still sets skipPageNumber. Tokens are not trimmed, so '
            // skip_page_number' does not match.
            boolean skip = false;
            if (!TextUtils.isEmpty(navigatorStyle)) {
                String[] tokens = navigatorStyle.split(",");
                for (final String token : tokens) {
                    String element= token.split("=")[0];
                    if("skip_page_number".equals(element))
                        skip=true;
                }
            }
            skipPageNumber = skip;
        }

    }
}
