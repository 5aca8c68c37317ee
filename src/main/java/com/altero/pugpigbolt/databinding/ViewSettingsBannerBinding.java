// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/view_settings_banner.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * The settings banner's text and button, looked up once by id when the binding is built; null when
 * the layout lacks the id.
 */
public abstract class ViewSettingsBannerBinding extends ViewDataBinding {
    public final TextView settingsBannerText;
    public final Button settingsBannerButton;

    protected ViewSettingsBannerBinding(DataBindingComponent component, View root) {
        // The 0 means no observable local fields are tracked.
        super(component, root, 0);
        settingsBannerText = root.findViewById(R.id.settings_banner_text);
        settingsBannerButton = root.findViewById(R.id.settings_banner_button);
    }
}
