// Hand-written stand-in for the generated binding of res/layout/fragment_paywall.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Concrete paywall binding; it adds nothing and only passes the component and root up.
 */
public class FragmentPaywallBindingImpl extends FragmentPaywallBinding {
    public FragmentPaywallBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
