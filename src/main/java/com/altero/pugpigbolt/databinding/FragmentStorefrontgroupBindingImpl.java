/*
 * Concrete FragmentStorefrontgroupBinding that adds nothing, forwarding component and root so the
 * parent can look up its views.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentStorefrontgroupBindingImpl extends FragmentStorefrontgroupBinding {
    public FragmentStorefrontgroupBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
