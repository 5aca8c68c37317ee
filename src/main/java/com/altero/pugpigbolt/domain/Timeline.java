/*
 * Abstract base for a feed of stories: it holds the URLRewriter given at construction and leaves
 * the title, feed id, articles, membership test, JSON, metadata and prefetch URLs to subclasses.
 */
package com.altero.pugpigbolt.domain;

import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONObject;

public abstract class Timeline
{

    protected URLRewriter urlRewriter;

    public Timeline(URLRewriter urlRewriter) {
        this.urlRewriter = urlRewriter;
    }

    public URLRewriter getUrlRewriter() {
        return urlRewriter;
    }

    public abstract String getTitle();

    public abstract String getFeedId();

    public abstract boolean allowNavigator();

    public abstract boolean hasLoadedContent();

    public abstract List<Story> getArticles();

    public abstract boolean containsStory(Story story);

    public abstract String getJSON();

    public abstract JSONObject getMetaData();

    public abstract List<HttpUrl> getPrefetchUrls();

}
