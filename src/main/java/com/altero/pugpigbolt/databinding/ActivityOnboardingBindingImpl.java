// Hand-written stand-in for the generated binding of res/layout/activity_onboarding.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete binding that adds nothing to the lookups.
 */
public class ActivityOnboardingBindingImpl extends ActivityOnboardingBinding {
    public ActivityOnboardingBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
