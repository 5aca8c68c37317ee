// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/activity_sub_setting.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * Views of the sub-setting screen, looked up by id. A field is null if its id is missing.
 */
public abstract class ActivitySubSettingBinding extends ViewDataBinding {
    public final TextView subSettingTitle;
    public final RadioGroup subSettingOptions;

    protected ActivitySubSettingBinding(DataBindingComponent component, View root) {
        // 0 local fields: nothing is observed.
        super(component, root, 0);
        subSettingTitle = root.findViewById(R.id.sub_setting_title);
        subSettingOptions = root.findViewById(R.id.sub_setting_options);
    }
}
