// Hand-written stand-in for the generated binding of res/layout/fragment_onboarding.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete onboarding binding; it adds nothing and only passes the component and root up.
 */
public class FragmentOnboardingBindingImpl extends FragmentOnboardingBinding {
    public FragmentOnboardingBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
