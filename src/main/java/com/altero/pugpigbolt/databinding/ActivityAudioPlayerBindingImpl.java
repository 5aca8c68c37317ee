/*
 * Concrete audio player binding that adds nothing and passes the component and root straight to
 * the abstract base.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivityAudioPlayerBindingImpl extends ActivityAudioPlayerBinding {
    public ActivityAudioPlayerBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
