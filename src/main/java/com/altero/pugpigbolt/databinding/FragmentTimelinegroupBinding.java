/*
 * Holds the timeline group screen's feed TabLayout and its ViewPager2 pager, found once by id in
 * the constructor. Either field is null when the inflated layout has no view with that id.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

public abstract class FragmentTimelinegroupBinding extends ViewDataBinding {
    public final TabLayout feedTabs;
    public final ViewPager2 pager;

    protected FragmentTimelinegroupBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        feedTabs = root.findViewById(R.id.feed_tabs);
        pager = root.findViewById(R.id.pager);
    }
}
