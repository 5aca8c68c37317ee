// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/activity_custom_settings.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * Views of the custom settings screen, looked up by id. A field is null if its id is missing.
 */
public abstract class ActivityCustomSettingsBinding extends ViewDataBinding {
    public final TextView customSettingsTitle;
    public final RadioGroup customSettingsOptions;

    protected ActivityCustomSettingsBinding(DataBindingComponent component, View root) {
        // 0 local fields: nothing is observed.
        super(component, root, 0);
        customSettingsTitle = root.findViewById(R.id.custom_settings_title);
        customSettingsOptions = root.findViewById(R.id.custom_settings_options);
    }
}
