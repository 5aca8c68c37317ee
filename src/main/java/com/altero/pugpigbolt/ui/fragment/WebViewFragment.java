/*
 * Loads one URL into a web view and keeps the user on that page's host. A link to the same host
 * loads in place; any other goes to the app's link handler, and to analytics when handled. An
 * option freezes scrolling, and onAppearance runs each time the tab is resumed or unhidden while
 * showing.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentWebviewBinding;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

/**
 * A tab showing a web page. Links to the page's own host load in place; others go through the
 * app's link handling.
 */
public class WebViewFragment extends Fragment {

    private static final String TAB_NAME = "TAB_NAME";
    private static final String URL = "URL";
    private static final String DISABLE_SCROLLING = "DISABLE_SCROLLING";

    private FragmentWebviewBinding binding;
    private Runnable onAppearance;

    public static Fragment create(String tabName, String url, boolean disableScrolling, Runnable onAppearance) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);
        args.putString(URL, url);
        args.putBoolean(DISABLE_SCROLLING, disableScrolling);
        fragment.setArguments(args);
        fragment.onAppearance = onAppearance;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_webview, container, false);
        final WebView webView = binding.webview;
        final String url = requireArguments().getString(URL);
        WebViewHelper.configureWebView(getActivity(), webView, requireArguments().getString(TAB_NAME), false);

        if (requireArguments().getBoolean(DISABLE_SCROLLING)) {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // Only drag moves are consumed, so the page cannot scroll, while taps, whose down and
            // up events pass through, still reach it.
            webView.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        }

        webView.setWebViewClient(new WebViewHelperClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                WebViewHelper.injectFontSize(view, pageUrl);
            }

            @Override
            public boolean onWebViewUrlLoading(WebView view, String linkUrl) {
                // Returning false lets the web view load the link itself. TextUtils.equals also
                // counts two hostless URLs as a match, and with no page URL every link goes to
                // launchUrl.
                if (url != null && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(linkUrl).getHost())) {
                    return false;
                }
                boolean handled = WebViewHelperClient.launchUrl(getActivity(), view, linkUrl);
                if (handled) {
                    App.getAnalytics().trackExternalLinkOpened(linkUrl, "WebView", null, null);
                }
                // An unhandled link returns false, and the web view loads it in place.
                return handled;
            }
        });

        // A null URL leaves the view blank.
        if (url != null) { webView.loadUrl(url); }
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // The web view is destroyed while the binding still reaches it, and the binding is dropped
        // after.
        binding.webview.destroy();
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && onAppearance != null) { onAppearance.run(); }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && onAppearance != null) { onAppearance.run(); }
    }
}
