/*
 * Supplies a ViewPager2 with one ContentFragment per story, passing each fragment the source
 * screen, the feed id and the story's toString() text as arguments. When the story list is empty
 * it still reports one page, which is built without a story. Callers can map a story back to its
 * page by absolute URL and fetch a page's existing fragment from the activity's fragment manager.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

import java.util.List;

public class ArticleContentPagerAdapter extends FragmentStateAdapter {

    private final String sourceScreen;
    private final String feedId;
    private final List<Story> articles;
    private final FragmentManager fragmentManager;

    public ArticleContentPagerAdapter(ContentActivity activity, String sourceScreen, String feedId, List<Story> articles) {
        super(activity);
        this.sourceScreen = sourceScreen;
        this.feedId = feedId;
        this.articles = articles;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        ContentFragment contentFragment = new ContentFragment();
        Bundle contentArgs = new Bundle();
        contentArgs.putString("SOURCE_SCREEN", sourceScreen);
        contentArgs.putString("FEED_ID", feedId);
        // The bounds check covers the placeholder page shown for an empty list, which gets no
        // STORY_JSON argument.
        if (articles.size() > 0 && position < articles.size()) {
            contentArgs.putString("STORY_JSON", articles.get(position).toString());
        }
        contentFragment.setArguments(contentArgs);
        return contentFragment;
    }

    @Override
    public int getItemCount() {
        return articles.size() > 0 ? articles.size() : 1;
    }

    public int getArticleIndexOf(Story story) {
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
                return i;
            }
        }
        // A story that is not in the list maps to page 0, the same result as a match on the first
        // story.
        return 0;
    }

    public ContentFragment getFragment(int position) {
        // Uses FragmentStateAdapter's tag of "f" plus the item id, which equals the position
        // because getItemId is not overridden; returns null if that page's fragment does not exist
        // yet.
        return (ContentFragment) fragmentManager.findFragmentByTag("f" + position);
    }

}
