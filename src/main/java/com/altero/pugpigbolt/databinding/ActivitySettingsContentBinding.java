// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/activity_settings_content.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * The text view of the settings content screen, looked up by id. It is null if the id is missing.
 */
public abstract class ActivitySettingsContentBinding extends ViewDataBinding {
    public final TextView settingsContentText;

    protected ActivitySettingsContentBinding(DataBindingComponent component, View root) {
        // 0 local fields: nothing is observed.
        super(component, root, 0);
        settingsContentText = root.findViewById(R.id.settings_content_text);
    }
}
