/*
 * Presents the saved stories as a timeline, delegating the story list and prefetch URLs to
 * StoryManager. Its id, title and navigator setting are fixed, it has no metadata, and it always
 * reports content as loaded.
 */
package com.altero.pugpigbolt.domain;

import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedTimeline extends Timeline{

    public SavedTimeline(URLRewriter urlRewriter) {
        super(urlRewriter);
    }

    @Override
    public boolean containsStory(Story story) {
        return false;
    }

    @Override
    public String getFeedId() {
        return "x-pugpigbolt-saved";
    }

    @Override
    public List<HttpUrl> getPrefetchUrls() {
        return StoryManager.getSavedPrefetchUrls();
    }

    @Override
    public List<Story> getArticles() {
        return StoryManager.getPageableSavedStories();
    }

    @Override
    public JSONObject getMetaData() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Saved";
    }

    @Override
    public String getJSON() {
        // Passing a null feed id and base URL makes annotate keep each saved entry's own feedid,
        // originalBaseURL and baseURL.
        final JSONArray savedStories = StoryManager.getSavedStoriesJSONArray();
        final JSONArray stories = new JSONArray();
        for (int index = 0; index < savedStories.length(); index++) {
            final JSONObject item = (JSONObject) savedStories.opt(index);
            stories.put(Story.annotate(item, null, null));
        }
        return stories.toString();
    }

    @Override
    public boolean hasLoadedContent() {
        return true;
    }

    @Override
    public boolean allowNavigator() {
        return false;
    }
}
