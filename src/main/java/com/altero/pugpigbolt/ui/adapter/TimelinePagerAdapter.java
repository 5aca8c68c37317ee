/*
 * Supplies one FeedTimelineFragment per feed, giving each the feed id, the timeline group and, at
 * most once, a story to open at. Titles, feed ids and hidden flags are kept in three parallel
 * lists indexed by page position, and setFeeds rebuilds all three together. Item ids are tied to
 * feed ids rather than positions, and getFragment looks fragments up by that id in the parent's
 * child fragment manager.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager adapter for the Timeline, providing a FeedTimelineFragment per feed.
 */
public class TimelinePagerAdapter extends FragmentStateAdapter {

    private final FragmentManager        fragmentManager;
    private final ArrayList<String>      titles = new ArrayList<>();
    private final ArrayList<String>      feedids = new ArrayList<>();
    private final ArrayList<Boolean>     hidden = new ArrayList<>();
    private final HashMap<String, Long>  itemIds = new HashMap<>();
    private final String                 timelineGroup;
    /**
     * A feed id paired with a story id; it is cleared once used, so later fragments created for
     * that feed start without it.
     */
    private Pair<String,String>          storyAnchor;

    private static final int maxTitleLength = 30;

    public TimelinePagerAdapter(Fragment parent, ArrayList<FeedReference> feeds, String timelineGroup, Pair<String,String> storyAnchor) {
        super(parent);
        fragmentManager = parent.getChildFragmentManager();
        this.timelineGroup = timelineGroup;
        this.storyAnchor = storyAnchor;
        // Fills the lists without notifying observers, because the adapter is still being
        // constructed.
        setFeeds(feeds, false);
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        FeedTimelineFragment timelineFragment = new FeedTimelineFragment();
        Bundle timelineArgs = new Bundle();
        String feedId = getFeedId(position);
        // the story anchor is only applied once, to the first fragment created for its feed
        if (storyAnchor != null && feedId != null && feedId.equals(storyAnchor.first)) {
            timelineArgs.putString("TIMELINE_STORY_ID", storyAnchor.second);
            storyAnchor = null;
        }
        timelineArgs.putString("TIMELINE_FEED_ID", feedId);
        timelineArgs.putString("TIMELINE_GROUP", timelineGroup);
        timelineFragment.setArguments(timelineArgs);
        return timelineFragment;
    }

    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public String getFeedId(int position) {
        return feedids.get(position);
    }

    public Boolean isHidden(int position) {
        return hidden.get(position);
    }

    public int indexOfFeedId(String feedId) {
        return feedids.indexOf(feedId);
    }

    public void setFeeds(ArrayList<FeedReference> feeds) {
        setFeeds(feeds, true);
    }

    private void setFeeds(ArrayList<FeedReference> feeds, boolean alertUIListener) {
        titles.clear();
        feedids.clear();
        hidden.clear();

        for(FeedReference feedReference : feeds) {
            String title = feedReference.title;
            if (feedReference.isDraft) {
                // Example: a draft titled "Sport" shows as "[Draft] Sport", and the prefix counts
                // towards the length limit below.
                title = "[Draft] " + title;
            }
            if (title.length() > maxTitleLength) {
                // Keeps 29 characters, trims trailing spaces and adds an ellipsis, so a
                // 40-character title becomes at most 30 characters.
                title = title.substring(0, maxTitleLength - 1).trim() + "…";
            }
            titles.add(title);
            hidden.add(feedReference.isHidden());
            feedids.add(feedReference.identifier);
        }
        if (alertUIListener) {
            notifyDataSetChanged();
        }
    }

    /**
     * Each feed id keeps one item id, so a page keeps its feed's fragment when feeds are added,
     * removed or reordered.
     */
    @Override
    public long getItemId(int position) {
        // Ids are handed out in the order first requested and are never removed. For example,
        // feeds [a, b] get a=0 and b=1; after setFeeds([b, c, a]) they keep b=1 and a=0, while c
        // gets 2. A feed that is removed and added back reuses its old id.
        String feedId = feedids.get(position);
        if (!itemIds.containsKey(feedId)) {
            itemIds.put(feedId, (long) itemIds.size());
        }
        return itemIds.get(feedId);
    }

    @Override
    public boolean containsItem(long itemId) {
        // Checks only the current feeds, so the id of a removed feed returns false and its
        // fragment can be dropped. The scan may also assign ids to feeds not seen before.
        for (int position = 0; position < feedids.size(); position++) {
            if (getItemId(position) == itemId) return true;
        }
        return false;
    }

    public FeedTimelineFragment getFragment(int position) {
        // The tag uses the stable item id, not the position, matching FragmentStateAdapter's "f"
        // plus item id; returns null if the fragment does not exist yet.
        return (FeedTimelineFragment) fragmentManager.findFragmentByTag("f" + getItemId(position));
    }
}
