/*
 * Concrete content screen binding that only forwards its constructor arguments to the base.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivityContentBindingImpl extends ActivityContentBinding {
    public ActivityContentBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
