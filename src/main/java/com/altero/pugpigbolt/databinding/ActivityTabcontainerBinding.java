/*
 * Exposes the tab container screen's toolbar, the toolbar's image slot, a content frame and a
 * TabLayout. Each is found once by id under the root given to the constructor.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.tabs.TabLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

public abstract class ActivityTabcontainerBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final ImageView toolbarCustomView;
    public final FrameLayout container;
    /**
     * A Material TabLayout; this binding only holds it and adds no tabs.
     */
    public final TabLayout tabs;

    protected ActivityTabcontainerBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        toolbarCustomView = root.findViewById(R.id.toolbar_custom_view);
        container = root.findViewById(R.id.container);
        tabs = root.findViewById(R.id.tabs);
    }
}
