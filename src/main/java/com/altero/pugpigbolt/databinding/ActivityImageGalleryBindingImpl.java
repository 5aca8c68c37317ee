/*
 * Concrete image gallery binding that only forwards the component and root to its base.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivityImageGalleryBindingImpl extends ActivityImageGalleryBinding {
    public ActivityImageGalleryBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
