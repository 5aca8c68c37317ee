// Hand-written stand-in for the generated binding of res/layout/activity_settings_content.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete binding that adds nothing to the base lookup.
 */
public class ActivitySettingsContentBindingImpl extends ActivitySettingsContentBinding {
    public ActivitySettingsContentBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
