package com.altero.pugpigbolt.ui.webview;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * The JavaScript bridge a web page reaches as pugpigBridgeService. The page pulls its data by
 * calling the subclass's methods; the app tells it to pull one kind again by running
 * getUpdateScriptFor(name) in the page, which posts {bolt: 'down', action: name, payload: args} to
 * the page window (the page's own messages to the app go the other way, marked bolt 'up').
 */
public class PugpigBridgeService {

    public static String getUpdateScriptFor(String name) {
        // Sends the JavaScript literal null as the payload.
        return getUpdateScriptFor(name, "null");
    }

    public static String getUpdateScriptFor(String name, String argsJs) {
        // name is quoted as a JavaScript string literal. argsJs is inserted as is, so it must
        // already be a valid JavaScript expression. Target origin '*' posts regardless of the
        // page's origin.
        return "window.postMessage({ bolt: 'down', action: " + JSONObject.quote(name) + ", payload: " + argsJs + " }, '*');";
    }

    /**
     * Empty defaults. A subclass overrides the calls it serves.
     */
    @JavascriptInterface
    public void trackAnalyticsEvent(String data) {}

    @JavascriptInterface
    public void playAudio(String storyObject) {}

    @JavascriptInterface
    public void openAudioPlayer() {}
}
