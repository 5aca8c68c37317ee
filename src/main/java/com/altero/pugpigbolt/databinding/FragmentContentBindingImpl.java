/*
 * Concrete content fragment binding that only forwards its constructor arguments to the base.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentContentBindingImpl extends FragmentContentBinding {
    public FragmentContentBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
