// Hand-written stand-in for the generated binding of res/layout-sw600dp/activity_subscribe.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding for the layout-sw600dp variant. Its lookups come from the shared base.
 */
public class ActivitySubscribeBindingSw600dpImpl extends ActivitySubscribeBinding {
    public ActivitySubscribeBindingSw600dpImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
