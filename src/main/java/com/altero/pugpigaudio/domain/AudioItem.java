package com.altero.pugpigaudio.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * One playable track. The duration is in seconds, -1 when unknown. The extra string is opaque to
 * the module: the host keeps what it needs to find the item's source again.
 */
public class AudioItem {
    /**
     * The queue knows items by url alone: an item whose url is already queued is not added again.
     */
    private final String url;
    private final String title;
    private final String imageUrl;
    /**
     * Seconds here, unlike the player's positions and durations, which are milliseconds.
     */
    private final long duration;
    private final String extra;
    private final Map<String, String> analyticDimensions = new HashMap<>();

    public AudioItem(String url, String title, String imageUrl, long duration, String extra) {
        this.url = url;
        this.title = title;
        this.imageUrl = imageUrl;
        this.duration = duration;
        this.extra = extra;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getDuration() {
        return duration;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * The live map, not a copy: callers add dimensions through it.
     */
    public Map<String, String> getAnalyticDimensions() {
        return analyticDimensions;
    }
}
