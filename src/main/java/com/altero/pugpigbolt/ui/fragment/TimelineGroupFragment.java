/*
 * Shows a tab's timelines in a pager, one page per feed, with tabs to pick between them. loadFeeds
 * reads the tab's catalog group on a background thread and posts the list to showFeeds on the main
 * thread. It runs when the view is created and again on each sign-in change. The first showFeeds
 * builds the adapter, the tab strip and the starting page, and later calls only swap the feeds
 * into that adapter. onDestroyView removes the auth listener and nulls binding and adapter, so a
 * list posted after that is dropped.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBinding;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

/**
 * The timeline tab: a pager with one timeline per feed of the tab's group in the catalog, opening
 * at the feed and story it is given. A given feed the group does not hold is added as a page of
 * its own.
 */
public class TimelineGroupFragment extends Fragment {

    private static final String TAB_NAME = "TAB_NAME";
    private static final String FEED_ID = "FEED_ID";
    private static final String STORY_ID = "STORY_ID";

    private FragmentTimelinegroupBinding binding;
    private TimelinePagerAdapter adapter;
    private Runnable onAppearance;

    /**
     * With a null onAppearance the host activity, when it is an AppearanceUpdater, shows the
     * timeline logo (or the tab title).
     */
    public static Fragment create(String tabName, String feedId, String storyId, Runnable onAppearance) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);
        args.putString(FEED_ID, feedId);
        args.putString(STORY_ID, storyId);
        fragment.setArguments(args);
        fragment.onAppearance = onAppearance;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, container, false);
        loadFeeds();
        // The group lists only the feeds the user may read, so a change of sign-in reloads it.
        App.getAuth().addOnAuthChanged(hashCode(), authGroup -> loadFeeds());
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // The listener is removed by the same hashCode key it was added with, so a destroyed view
        // is not reloaded.
        App.getAuth().removeOnAuthChanged(hashCode());
        binding = null;
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Appearance is applied only while the tab is showing, either on resume or when it is
        // unhidden.
        if (!isHidden()) { applyAppearance(); }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) { applyAppearance(); }
    }

    private void applyAppearance() {
        if (onAppearance != null) {
            onAppearance.run();
        } else if (getActivity() instanceof ActionBarHelper.AppearanceUpdater) {
            ((ActionBarHelper.AppearanceUpdater) getActivity()).applyDynamicActionBar(TabContainerActivity.titleForTab(requireArguments().getString(TAB_NAME)), null);
        }
    }

    /**
     * The catalog may have to be downloaded first, so the feeds are looked up off the main thread.
     */
    private void loadFeeds() {
        final String tabName = requireArguments().getString(TAB_NAME);
        final String feedId = requireArguments().getString(FEED_ID);
        new Thread(() -> {
            final ArrayList<FeedReference> feeds = new ArrayList<>(App.getCatalogFeed().getFilteredAuthorisedOrderedFeedsForGroup(tabName));
            // The given feed is looked up on its own only when the group lacks it. It is then
            // appended as the last page, or left out if the lookup returns null.
            if (feedId != null && indexOf(feeds, feedId) < 0) {
                final FeedReference feed = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
                if (feed != null) { feeds.add(feed); }
            }
            new Handler(Looper.getMainLooper()).post(() -> showFeeds(tabName, feeds));
        }, "Timeline group " + tabName).start();
    }

    private void showFeeds(String tabName, ArrayList<FeedReference> feeds) {
        // The view may be gone before the background list arrives.
        if (binding == null) { return; }
        if (adapter == null) {
            final String feedId = requireArguments().getString(FEED_ID);
            // The anchor pairs the feed with the story to open; the story may be null, and with no
            // feed there is no anchor.
            final Pair<String, String> anchor = feedId != null ? new Pair<>(feedId, requireArguments().getString(STORY_ID)) : null;
            adapter = new TimelinePagerAdapter(this, feeds, tabName, anchor);
            binding.pager.setAdapter(adapter);
            new TabLayoutMediator(binding.feedTabs, binding.pager, (tab, position) -> {
                tab.setText(adapter.getPageTitle(position));
                // A page the adapter reports as hidden keeps its page, but its tab is gone.
                tab.view.setVisibility(adapter.isHidden(position) ? View.GONE : View.VISIBLE);
                tab.view.setOnClickListener(v -> trackTimelinePicked(tabName, position));
            }).attach();
            final int index = adapter.indexOfFeedId(feedId);
            // Index 0 is where the pager starts, and a negative index (a feed not found) also
            // leaves it there. Only a later page needs the jump, which is made without animation.
            if (index > 0) { binding.pager.setCurrentItem(index, false); }
        } else {
            adapter.setFeeds(feeds);
        }
        // The tab strip shows only with two or more pages, and this is checked again after each
        // reload.
        binding.feedTabs.setVisibility(adapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }

    private void trackTimelinePicked(String tabName, int position) {
        // fromFeed is the feed of the page showing when the tab is tapped, and the tapped tab's
        // title names the one picked.
        final String fromFeed = adapter.getFeedId(binding.pager.getCurrentItem());
        App.getAnalytics().trackTimelinePickerTapped(String.valueOf(adapter.getPageTitle(position)), fromFeed, TimelineFragment.getAnalyticsScreenName(tabName, fromFeed), null);
    }

    private static int indexOf(ArrayList<FeedReference> feeds, String feedId) {
        for (int i = 0; i < feeds.size(); i++) {
            // Returns the first index whose identifier matches, or -1.
            if (feedId.equals(feeds.get(i).identifier)) { return i; }
        }
        return -1;
    }
}
