/*
 * Exposes the content screen's toolbar, its ViewPager2 of pages and a RecyclerView scrubber. Each
 * is found by id once when the binding is built.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.R;

/** Hand-written binding of layout/activity_content.xml (no data-binding compiler here). */
public abstract class ActivityContentBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final ViewPager2 contentPager;
    public final RecyclerView scrubber;

    protected ActivityContentBinding(DataBindingComponent component, View root) {
        // 0 local observable fields, so nothing is re-bound automatically.
        super(component, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        contentPager = root.findViewById(R.id.content_pager);
        scrubber = root.findViewById(R.id.scrubber);
    }
}
