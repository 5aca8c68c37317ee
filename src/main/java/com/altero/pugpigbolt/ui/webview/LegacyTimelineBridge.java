package com.altero.pugpigbolt.ui.webview;

/**
 * The older JavaScript bridge a timeline page reaches as bridge: the message listener injected
 * into the page forwards window.postMessage({bolt: 'up', action, payload}) to bridge[action].
 * Each method takes the payload as JSON text.
 */
public abstract class LegacyTimelineBridge {

    /**
     * The page's action string names the method, so renaming any of these breaks the page's calls
     * for that action.
     */
    public abstract void trackAnalyticsEvent(String data);

    public abstract void shareStory(String storyJSONString);

    public abstract void addToCalendar(String eventJSONString);

    public abstract void timelineIsReady(String data);
}
