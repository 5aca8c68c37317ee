/*
 * Binds the image gallery screen's single ViewPager2, looked up by id once during construction.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.R;

/** Hand-written binding of layout/activity_image_gallery.xml (no data-binding compiler here). */
public abstract class ActivityImageGalleryBinding extends ViewDataBinding {
    public final ViewPager2 galleryPager;

    protected ActivityImageGalleryBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        // If the layout lacks this id, the final field stays null.
        galleryPager = root.findViewById(R.id.gallery_pager);
    }
}
