/*
 * Concrete FragmentGalleryImageBinding that adds nothing of its own; it only passes the component
 * and the inflated root view to the parent constructor.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentGalleryImageBindingImpl extends FragmentGalleryImageBinding {
    public FragmentGalleryImageBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
