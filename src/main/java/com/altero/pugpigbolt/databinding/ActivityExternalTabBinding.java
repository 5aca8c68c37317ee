/*
 * Exposes the external tab screen's toolbar, an image slot in that toolbar and a container frame.
 * Each is found once by id under the given root.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.appcompat.widget.Toolbar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

public abstract class ActivityExternalTabBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    /**
     * An ImageView, so the toolbar's custom slot holds an image rather than text.
     */
    public final ImageView toolbarCustomView;
    public final FrameLayout container;

    protected ActivityExternalTabBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        toolbarCustomView = root.findViewById(R.id.toolbar_custom_view);
        container = root.findViewById(R.id.container);
    }
}
