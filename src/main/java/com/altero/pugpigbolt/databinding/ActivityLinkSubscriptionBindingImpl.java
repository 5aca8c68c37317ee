// Hand-written stand-in for the generated binding of res/layout/activity_link_subscription.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete binding that adds nothing beyond the root view.
 */
public class ActivityLinkSubscriptionBindingImpl extends ActivityLinkSubscriptionBinding {
    public ActivityLinkSubscriptionBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
