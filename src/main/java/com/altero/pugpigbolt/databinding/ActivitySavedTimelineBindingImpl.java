/*
 * Concrete saved timeline binding that only forwards the component and root to its base.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivitySavedTimelineBindingImpl extends ActivitySavedTimelineBinding {
    public ActivitySavedTimelineBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
