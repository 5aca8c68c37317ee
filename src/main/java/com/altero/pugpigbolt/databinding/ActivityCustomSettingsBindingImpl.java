// Hand-written stand-in for the generated binding of res/layout/activity_custom_settings.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete binding that adds nothing to the base lookups.
 */
public class ActivityCustomSettingsBindingImpl extends ActivityCustomSettingsBinding {
    public ActivityCustomSettingsBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
