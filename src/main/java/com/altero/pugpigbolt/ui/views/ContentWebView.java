/*
 * A web view for one story or URL. setContentUrl configures the view, installs the bridge and the
 * page and link handlers, and rewrites the URL for the noxy server. The load then waits in
 * pendingUrl until the view is visible, unless lazy is false. After each page loads, a script
 * forwards same-origin posted messages to the bridge. setDelegate must come before setContentUrl,
 * which asks the delegate for its activity.
 */
package com.altero.pugpigbolt.ui.views;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

/**
 * Shows a story or URL as a web page through the local noxy server. The page reaches the app as
 * window.bridge (directly, or by posting {bolt:'up', action, payload} messages).
 */
public class ContentWebView extends WebView implements ContentView
{
    /**
     * The boltUp flag stops a second run on the same page from adding a second listener. A message
     * from another origin, or without bolt 'up', is ignored; any other calls the named bridge
     * method with the payload as JSON text.
     */
    private static final String FORWARD_MESSAGES_JS = "if (!window.boltUp) { window.boltUp = true; window.addEventListener('message', function (event) { if (event.origin !== window.location.origin) { return } if (!event.data || event.data.bolt !== 'up') { return } window.bridge[event.data.action](JSON.stringify(event.data.payload)); }); }";

    private ContentViewDelegate delegate;
    private Story story;
    private String pendingUrl;

    public ContentWebView(Context context)
    {
        super(context);
    }

    @Override
    public void setDelegate(ContentViewDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void setStory(Story story)
    {
        this.story = story;
    }

    @Override
    public void setContentUrl(String url, boolean lazy)
    {
        WebViewHelper.configureWebView(delegate.contentActivity(), this, story != null ? story.getTitle() : "", false);
        addJavascriptInterface(new ContentBridge(), "bridge");
        setWebViewClient(new WebViewHelperClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                WebViewHelper.injectFontSize(view, url);
                view.evaluateJavascript(FORWARD_MESSAGES_JS, null);
                if (delegate != null)
                    delegate.onContentReady();
            }

            @Override
            public boolean onWebViewUrlLoading(WebView view, String url)
            {
                // A link goes first to the helper's own handling, then to in-app navigation, then
                // out through launchUrl, and only that last case is reported to analytics.
                boolean ret = super.onWebViewUrlLoading(view, url);
                if (!ret && delegate != null)
                {
                    ret = delegate.contentActivity().navigateToUrl(url);
                    if (!ret && WebViewHelperClient.launchUrl(delegate.contentActivity(), view, url))
                    {
                        App.getAnalytics().trackExternalLinkOpened(url, "ArticleView", story, null);
                        ret = true;
                    }
                }
                return ret;
            }
        });
        pendingUrl = App.getURLRewriter().noxyURL(url);
        if (!lazy)
            onVisibilityChanged(true);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible)
    {
        if (isVisible && pendingUrl != null)
        {
            loadUrl(pendingUrl);
            // pendingUrl is cleared so the page loads once, however often visibility changes.
            pendingUrl = null;
        }
    }

    @Override
    public void onDestroy()
    {
        // Dropping the delegate first makes later page and bridge callbacks skip it.
        delegate = null;
        stopLoading();
        destroy();
    }

    public class ContentBridge
    {
        /** Opens the image gallery with {"images":[{"url","caption","copyright"}], "index"}. */
        @JavascriptInterface
        public void openGallery(String galleryJson)
        {
            // Bridge calls arrive on a thread other than the UI thread, so the delegate is read
            // once into a local before it is checked and used.
            ContentViewDelegate d = delegate;
            Activity activity = d != null ? d.contentActivity() : null;
            if (activity != null && galleryJson != null)
                ImageGalleryActivity.start(activity, galleryJson);
        }
    }
}
