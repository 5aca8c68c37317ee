// Hand-written stand-in for the generated binding of res/layout/activity_analytics_consent.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete binding that adds nothing to the base lookups.
 */
public class ActivityAnalyticsConsentBindingImpl extends ActivityAnalyticsConsentBinding {
    public ActivityAnalyticsConsentBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
