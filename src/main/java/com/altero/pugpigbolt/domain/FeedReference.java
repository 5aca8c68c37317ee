package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One entry of the catalog (a timeline feed or an edition), e.g.
 * {"id": "news", "title": "News", "url": "/feeds/news.json", "group": "news", "cost": "free",
 *  "draft": false, "hidden": false, "categories": [{"scheme": .., "term": ..}]}.
 */
public class FeedReference {
    private static final String VIEWED_FEEDS_KEY = "com.altero.pugpigbolt.viewedfeeds";

    public final String identifier;
    public final String title;
    /** "free", "paid" or "sample". */
    public final String cost;
    public final String group;
    public final boolean isDraft;
    private final boolean hidden;
    public final URL url;
    public final JSONObject rawEntry;
    private final List<Category> categories;

    /** The entry's url is resolved against the catalog's URL. */
    public FeedReference(JSONObject entry, URL catalogUrl) throws MalformedURLException {
        rawEntry = entry;
        identifier = entry.optString("id");
        title = entry.optString("title");
        // A missing cost means "free". The other fields read as "" or false when absent.
        cost = entry.optString("cost", "free");
        group = entry.optString("group");
        isDraft = entry.optBoolean("draft", false);
        hidden = entry.optBoolean("hidden", false);
        // A relative url resolves against the catalog's URL, and an absolute one is taken as is. A
        // malformed one throws, and the entry is not built.
        url = new URL(catalogUrl, entry.optString("url"));
        categories = Category.fromJSONArray(entry.optJSONArray("categories"));
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The first category of that scheme, or null. */
    public Category categoryWithScheme(String scheme) {
        for (Category category : categories) {
            // scheme is never null here, as optString fills in "".
            if (category.scheme.equals(scheme)) {
                return category;
            }
        }
        return null;
    }

    /** The feeds the user has opened far enough to count as viewed; kept in preferences. */
    public static Collection<String> getViewedFeedIds() {
        // Returns a copy. The set SharedPreferences returns must not be changed, and callers may
        // change this one.
        return new HashSet<>(App.getSharedPreferences().getStringSet(VIEWED_FEEDS_KEY, new HashSet<>()));
    }

    public static boolean hasViewedFeed(String feedId) {
        return getViewedFeedIds().contains(feedId);
    }

    /**
     * Synchronized so two calls cannot each read the old set and lose the other's id. A new set is
     * written, and apply() saves it in the background. Nothing is written when the id is already
     * there.
     */
    public static synchronized void setFeedViewed(String feedId) {
        Set<String> viewed = new HashSet<>(getViewedFeedIds());
        if (viewed.add(feedId)) {
            App.getSharedPreferences().edit().putStringSet(VIEWED_FEEDS_KEY, viewed).apply();
        }
    }
}
