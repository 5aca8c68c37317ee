/*
 * Binds the content fragment's container group and its progress view. Both are looked up by id
 * once during construction.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/** Hand-written binding of layout/fragment_content.xml (no data-binding compiler here). */
public abstract class FragmentContentBinding extends ViewDataBinding {
    public final ViewGroup contentContainer;
    /**
     * Typed as a plain View, so the layout may use any kind of progress indicator; only View
     * methods are available without a cast.
     */
    public final View contentProgress;

    protected FragmentContentBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        contentContainer = root.findViewById(R.id.content_container);
        contentProgress = root.findViewById(R.id.content_progress);
    }
}
