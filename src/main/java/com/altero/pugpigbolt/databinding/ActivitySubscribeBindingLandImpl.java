// Hand-written stand-in for the generated binding of res/layout-land/activity_subscribe.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding for the layout-land variant. Its lookups come from the shared base.
 */
public class ActivitySubscribeBindingLandImpl extends ActivitySubscribeBinding {
    public ActivitySubscribeBindingLandImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
