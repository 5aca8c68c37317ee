/*
 * Holds the storefront group screen's tab strip, its ViewPager2 and a delete-all button, each
 * found once by id when the binding is built. A field is null when the inflated layout has no view
 * with that id. FragmentStorefrontgroupBindingImpl only forwards its arguments here.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

public abstract class FragmentStorefrontgroupBinding extends ViewDataBinding {
    public final TabLayout storefrontTabs;
    public final ViewPager2 storefrontPager;
    public final Button storefrontDeleteAll;

    protected FragmentStorefrontgroupBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        storefrontTabs = root.findViewById(R.id.storefront_tabs);
        storefrontPager = root.findViewById(R.id.storefront_pager);
        storefrontDeleteAll = root.findViewById(R.id.storefront_delete_all);
    }
}
