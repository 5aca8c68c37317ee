/*
 * Loads the timeline of one feed, chosen by the feed id in the fragment arguments, and downloads
 * it when the fragment is created, when the app returns to the foreground, on pull-to-refresh and
 * on retry. Every download response goes through handleResponse on the main thread. It records the
 * server and check times in updateTimeInfo, stops the refresh spinner and pushes an update script
 * to the page. On the first response it either shows the timeline or the error view. The page
 * reads those times back through the bridge's updateTime method, and scrolling past half the
 * screen's major size marks the feed as viewed.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class FeedTimelineFragment extends TimelineFragment {

    public static final String TIMELINE_FEED_ID = "TIMELINE_FEED_ID";

    /*** Data ***/
    private boolean isContentReady = false;

    /*** Substitutions ***/
    private JSONObject updateTimeInfo = new JSONObject();

    /*** Flags ***/

    private boolean hasCreatedView = false;

    /*** Analytics ***/
    private DateFormat dateFormat;
    private int totalScrolledY = 0;

    /*** View Lifecyle ***/

    public void onCreate(Bundle state) {
        // Without arguments the timeline stays null, so every later asyncDownload returns at once
        // and the scroll check is skipped.
        String feedId = getArguments() != null ? getArguments().getString(FeedTimelineFragment.TIMELINE_FEED_ID) : null;
        timeline = getArguments() != null ? App.getTimelineByFeedIdSynchronously(feedId) : null;

        // The download starts before super.onCreate and before any view exists; handleResponse
        // checks swipeRefresh for null and sends the script only when isPageReady is set.
        asyncDownload(true, false); // Initiate request asynchronously

        // These handlers act only between the end of onCreateView and onDestroyView, which is the
        // span in which hasCreatedView is true.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.ApplicationForegrounded, new IRunnableWith<Bundle>() {
            public void run(Bundle extras) {
                if (hasCreatedView) {
                    asyncDownload(true, false);
                }
            }
        });
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SessionExpired, new IRunnableWith<Bundle>() {
            public void run(Bundle extras) {
                if (hasCreatedView) {
                    reloadWebView();
                }
            }
        });

        // Formats an instant in UTC with a literal Z, whatever the device time zone, so the page
        // always gets the yyyy-MM-ddTHH:mm:ssZ shape.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both fields start at creation time, so updateTime has values to return before any
        // response arrives.
        JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(new Date()));
        JSONUtils.put(updateTimeInfo, "lastCheckedDateTime", dateFormat.format(new Date()));

        // The two receiver actions are put into the inherited map before super.onCreate runs.
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View result = super.onCreateView(inflater, container, state);

        swipeRefresh.setColorSchemeColors(App.getTheme().getTimeline_pull_to_refresh_icon_colour());
        swipeRefresh.setProgressBackgroundColorSchemeColor(App.getTheme().getTimeline_pull_to_refresh_background_colour());

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared in handleResponse, which also reads its state to tag the
                // update as PullToRefresh.
                swipeRefresh.setRefreshing(true);
                // Track editions pulled to refresh
                App.getAnalytics().trackTimelinePullToRefresh(timeline.getFeedId());
                // Passing no reset gives the distant-future timeout, and the callback prefetches
                // only after a response without DOWNLOAD_ERROR.
                asyncDownload(false, true); // Refresh without a short timeout, then prefetch
            }
        });

        hasCreatedView = true;
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onDestroyView() {
        super.onDestroyView();

        swipeRefresh.setOnRefreshListener(null);
        hasCreatedView = false;
    }

    protected void onRetryButtonClicked() {
        asyncDownload(true, false); // Retry request asynchronously
        super.onRetryButtonClicked();
    }

    /*** Scroll ***/

    protected void timelineDidScrollY(int newY, int oldY) {
        if (timeline != null && !FeedReference.hasViewedFeed(timeline.getFeedId())) {

            // Absolute deltas are summed, so scrolling down 300 and back up 300 counts as 600.
            // With a major size of 1920, integer halving gives 960, and the feed is marked only
            // once the total exceeds 960.
            totalScrolledY += Math.abs(oldY - newY);
            if (totalScrolledY > App.getDevice().getScreenMajorSize() / 2) {

                FeedReference.setFeedViewed(timeline.getFeedId());
            }
        }
    }

    /*** Ready ***/

    protected void showTimeline() {
        // Content readiness is set by handleResponse and timeline readiness by the parent, so the
        // view is shown by whichever of the two arrives last.
        if (isContentReady && isTimelineReady) {
            super.showTimeline();
            swipeRefresh.setEnabled(true);
        }
    }

    /*** Communication ***/

    /**
     * Handle fetching a new instance of the timeline for the feed.
     * This will make a request to the server.
     */
    private void asyncDownload(boolean resetBeforeDownloading, final boolean prefetch) {
        if (timeline == null) return;

        // The cast requires the timeline looked up by feed id to be a FeedTimeline.
        FeedTimeline feed = (FeedTimeline) timeline;
        feed.downloadContent(
                resetBeforeDownloading ? new Timeout(2) : Timeout.distantFuture,
                (bundle) -> {
                    handleResponse(bundle);
                    if (prefetch && !bundle.getBoolean(FeedTimeline.DOWNLOAD_ERROR))  {
                        App.getEditionLibrary().prefetch(timeline.getFeedId(), false);
                    }
                }
        );

    }

    private void handleResponse(Bundle bundle) {
        // The download callback must be delivered on the main thread, because this method touches
        // views and the web view.
        if(Looper.myLooper() != Looper.getMainLooper()) throw new AssertionError("Error: FeedTimeline response not handled on main thread.");

        String feedId = bundle.getString(FeedTimeline.FEED_ID);
        // A missing timestamp (0) leaves the last known dateTime in place.
        long timestamp = bundle.getLong(FeedTimeline.RESPONSE_TIMESTAMP, 0);
        Date date = new Date(timestamp);
        App.getLog().i("Timeline updated: feedId:%s sent-%s (%s)", feedId, dateFormat.format(date), isContentReady);

        if (timestamp > 0) JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(date));
        JSONUtils.put(updateTimeInfo, "lastCheckedDateTime", dateFormat.format(new Date()));

        // The spinner state is read before it is cleared, since it decides the update source
        // passed below.
        boolean isRefreshing = (swipeRefresh != null && swipeRefresh.isRefreshing());
        if (isRefreshing) {
            swipeRefresh.setRefreshing(false);
        }
        if (isPageReady) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(FeedTimelineBridge.SCRIPT_UPDATE_TIME), null);
        }

        updateTimeline(isRefreshing ? "PullToRefresh" : null);

        // Only the first response picks between timeline and error; later responses just refresh
        // the data and the times.
        if (!isContentReady) {
            if (timeline.hasLoadedContent()) {
                isContentReady = true;
                showTimeline();
            } else {
                showError();
            }
        }
    }

    /*** JavaScript Bridge ***/

    protected TimelineBridge getTimelineBridge() {
        return new FeedTimelineBridge();
    }


    /**
     * A non-static inner class, so the bridge reads this fragment's own updateTimeInfo.
     */
    class FeedTimelineBridge extends TimelineBridge {

        protected static final String SCRIPT_UPDATE_TIME = "updateTime";

        FeedTimelineBridge() {
            super();
        }

        @JavascriptInterface
        public String updateTime() {
            // Returns a JSON object string holding dateTime and lastCheckedDateTime.
            return FeedTimelineFragment.this.updateTimeInfo.toString();
        }
    }
}
