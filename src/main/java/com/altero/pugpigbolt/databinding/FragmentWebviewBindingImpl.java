/*
 * Concrete FragmentWebviewBinding that only forwards component and root to the parent constructor.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentWebviewBindingImpl extends FragmentWebviewBinding {
    public FragmentWebviewBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
