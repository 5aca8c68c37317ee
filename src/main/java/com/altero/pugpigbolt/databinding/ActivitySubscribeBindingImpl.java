// Hand-written stand-in for the generated binding of res/layout/activity_subscribe.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding for the default layout. Its lookups come from the shared base.
 */
public class ActivitySubscribeBindingImpl extends ActivitySubscribeBinding {
    public ActivitySubscribeBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
