// Hand-written stand-in for the generated binding of res/layout/activity_auth.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete binding that adds nothing to the base lookups.
 */
public class ActivityAuthBindingImpl extends ActivityAuthBinding {
    public ActivityAuthBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
