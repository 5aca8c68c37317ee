// Hand-written stand-in for the generated binding of res/layout/fragment_metered_paywall_banner.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete subclass that lets the abstract binding be instantiated; it adds no behaviour, and the
 * parent constructor looks up both meter views in root.
 */
public class FragmentMeteredPaywallBannerBindingImpl extends FragmentMeteredPaywallBannerBinding {
    public FragmentMeteredPaywallBannerBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
