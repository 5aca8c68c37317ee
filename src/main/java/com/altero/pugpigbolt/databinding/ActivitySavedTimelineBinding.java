/*
 * Exposes the saved timeline screen's toolbar and its content frame. Both are found by id once
 * under the given root.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.widget.Toolbar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

public abstract class ActivitySavedTimelineBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final FrameLayout container;

    protected ActivitySavedTimelineBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        // The frame is final and set once, so it is null for good if the id is absent.
        container = root.findViewById(R.id.container);
    }
}
