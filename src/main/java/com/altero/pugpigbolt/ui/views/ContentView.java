/*
 * Contract for a content pane: it receives a delegate, a URL to load, its story, and lifecycle and
 * visibility callbacks.
 */
package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.domain.Story;

public interface ContentView
{
    public void setDelegate(ContentViewDelegate delegate);

    public void setContentUrl(String url, boolean lazy);

    public void setStory(Story story);

    public void onDestroy();

    public void onVisibilityChanged(boolean isVisible);

    public void onPause();

    public void onResume();
}
