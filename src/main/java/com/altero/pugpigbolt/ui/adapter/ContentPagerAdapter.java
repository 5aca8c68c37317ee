/*
 * Provides a single-page ViewPager2 adapter whose only ContentFragment receives the source screen
 * and a URL through its arguments.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.ui.fragment.ContentFragment;

public class ContentPagerAdapter extends FragmentStateAdapter {

    private final String sourceScreen;
    private final String url;

    public ContentPagerAdapter(FragmentActivity activity, String sourceScreen, String url) {
        super(activity);
        this.sourceScreen = sourceScreen;
        this.url = url;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position can only be 0, so each call builds a fresh fragment with the same two
        // arguments.
        ContentFragment contentFragment = new ContentFragment();
        Bundle contentArgs = new Bundle();
        contentArgs.putString("SOURCE_SCREEN", sourceScreen);
        contentArgs.putString("URL", url);
        contentFragment.setArguments(contentArgs);
        return contentFragment;
    }

    @Override
    public int getItemCount() {
        // The count stays at one whatever the URL is, so the pager holds exactly one page.
        return 1;
    }

}
