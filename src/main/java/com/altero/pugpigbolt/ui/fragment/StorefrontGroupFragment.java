/*
 * Builds a storefront tab as a pager of StorefrontFragment pages, one per filter group taken from
 * the tab parameters, with a tab strip shown only when there are several groups. onCreateView must
 * run before fragmentForGroup and titleForGroup, since both use the tabName it reads from the
 * arguments. Selecting a tab reports its group to analytics, and a button undownloads all editions
 * through the library.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBinding;
import com.altero.pugpigbolt.ui.adapter.StorefrontPagerAdapter;
import com.altero.pugpigbolt.util.JSONUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A storefront tab: one page of editions per filter group. The groups are the strings of the
 * tab parameter "filters"; without any, a single page lists all the tab's editions.
 */
public class StorefrontGroupFragment extends Fragment {

    private static final String TAB_NAME = "STOREFRONT_TAB_NAME";
    private static final String PARAMETERS = "STOREFRONT_PARAMETERS";

    private String tabName;
    private Runnable onAppearance;
    private StorefrontPagerAdapter adapter;

    public static Fragment create(String tabName, JSONObject parameters, Runnable onAppearance) {
        StorefrontGroupFragment fragment = new StorefrontGroupFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);
        args.putString(PARAMETERS, parameters != null ? parameters.toString() : null);
        fragment.setArguments(args);
        // onAppearance is held only in this field, not in the arguments, so an instance the
        // framework rebuilds from its arguments has none.
        fragment.onAppearance = onAppearance;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments an empty bundle is used, which leaves tabName and the parameters null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        tabName = args.getString(TAB_NAME);
        JSONArray groups = JSONUtils.parse(args.getString(PARAMETERS)).optJSONArray("filters");
        ArrayList<String> filters = new ArrayList<>();
        // optString turns each entry into a string, so filters ["News","Sport"] make two pages in
        // that order.
        for (int i = 0; groups != null && i < groups.length(); i++) {
            filters.add(groups.optString(i));
        }
        // The empty group stands for all the tab's editions, so a tab without filters still has
        // one page, titled with the tab name.
        if (filters.isEmpty()) {
            filters.add("");
        }

        FragmentStorefrontgroupBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_storefrontgroup, container, false);
        adapter = new StorefrontPagerAdapter(getChildFragmentManager(), getLifecycle(), this, filters);
        binding.storefrontPager.setAdapter(adapter);
        new TabLayoutMediator(binding.storefrontTabs, binding.storefrontPager,
                (tab, position) -> tab.setText(adapter.getPageTitle(position))).attach();
        // A single page needs no tab strip.
        binding.storefrontTabs.setVisibility(filters.size() > 1 ? View.VISIBLE : View.GONE);
        binding.storefrontTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Reports the group of the newly selected page, found by its position.
                App.getAnalytics().trackStorefrontFilterTapped(adapter.getFilterGroup(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        binding.storefrontDeleteAll.setOnClickListener(view -> App.getEditionLibrary().undownloadAll());
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (onAppearance != null) {
            onAppearance.run();
        }
    }

    public Fragment fragmentForGroup(String filterGroup) {
        return StorefrontFragment.create(tabName, filterGroup);
    }

    public CharSequence titleForGroup(String filterGroup) {
        // The empty group takes the tab name as its title, and any other group is its own title.
        return filterGroup.isEmpty() ? tabName : filterGroup;
    }
}
