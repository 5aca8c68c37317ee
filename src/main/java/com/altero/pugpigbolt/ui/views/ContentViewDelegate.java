package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.ui.ContentActivity;

/**
 * The host of a content pane: told when the content is ready, asked to show or hide the app bar,
 * and the way to the activity for in-app navigation.
 */
public interface ContentViewDelegate
{
    /**
     * ContentWebView calls this after every page finishes loading.
     */
    public void onContentReady();

    public void showAppbar(boolean visible);

    /**
     * Used for in-app navigation and the gallery. It must not be null when content is set.
     */
    public ContentActivity contentActivity();
}
