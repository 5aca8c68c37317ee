// Hand-written stand-in for the generated binding of res/layout/view_settings_banner.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete settings banner binding; it adds nothing and only passes the component and root up.
 */
public class ViewSettingsBannerBindingImpl extends ViewSettingsBannerBinding {
    public ViewSettingsBannerBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
