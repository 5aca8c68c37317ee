/*
 * Pages through storefront filter groups in a ViewPager2, one page per filter string. The parent
 * StorefrontGroupFragment supplies each page's fragment and title. The adapter keeps the filter
 * list it is given, which sets the page count and order.
 */
package com.altero.pugpigbolt.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.ui.fragment.StorefrontFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;

import java.util.ArrayList;

public class StorefrontPagerAdapter extends FragmentStateAdapter {

    private final ArrayList<String>    filters;
    private final StorefrontGroupFragment parent;
    private final FragmentManager fragmentManager;

    public StorefrontPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle,
                                  StorefrontGroupFragment parent, ArrayList<String>  filters) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.parent = parent;
        this.filters = filters;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The parent decides which fragment to return for the group at this position.
        return parent.fragmentForGroup(filters.get(position));
    }

    public CharSequence getPageTitle(int position) {
        return parent.titleForGroup(filters.get(position));
    }

    public String getFilterGroup(int position) {
        return filters.get(position);
    }

    public int indexOfFilterGroup(String filterGroup) {
        // Returns -1 when the group is not among the filters, and the first index if the group
        // appears twice.
        return filters.indexOf(filterGroup);
    }

    public StorefrontFragment getFragment(int position) {
        // Matches FragmentStateAdapter's tag of "f" plus the item id, which here is the position
        // because getItemId is not overridden; returns null for a page that does not exist yet.
        return (StorefrontFragment) fragmentManager.findFragmentByTag("f" + position);
    }

}
