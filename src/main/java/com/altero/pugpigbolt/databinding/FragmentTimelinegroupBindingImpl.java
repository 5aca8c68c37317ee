/*
 * Concrete FragmentTimelinegroupBinding, forwarding component and root so the parent can look up
 * feedTabs and pager.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentTimelinegroupBindingImpl extends FragmentTimelinegroupBinding {
    public FragmentTimelinegroupBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
