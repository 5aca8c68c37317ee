/*
 * Lists each name in the custom_icon_names array as a radio button and checks the one currently
 * stored; a click switches the launcher icon through setIcon. currentIcon reads the stored
 * preference and falls back to the first array name when nothing is stored. setIcon enables the
 * alias of the chosen name, disables every other listed alias, and then stores and tracks the
 * choice.
 */
package com.altero.pugpigbolt.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBinding;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Chooses the app icon: each icon is a launcher activity-alias "<package>.icon.<name>" of the
 * launcher screen, and only the chosen one is enabled.
 */
public class CustomIconsActivity extends BaseActivity {

    private static final String ICON_PREFERENCE = "com.altero.pugpigbolt.customicon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCustomSettingsBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_custom_settings);
        setTitle(StringUtils.getLocalisableString(R.string.settings_item_customicon));
        binding.customSettingsTitle.setText(StringUtils.getLocalisableString(R.string.settings_item_customicon));
        String current = currentIcon(this);
        for (String name : getResources().getStringArray(R.array.custom_icon_names)) {
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            // A name that has no localised title string is shown as the raw name.
            String title = StringUtils.getNamedLocalisableString("custom_icon_" + name + "_title");
            button.setText(TextUtils.isEmpty(title) ? name : title);
            binding.customSettingsOptions.addView(button);
            button.setChecked(name.equals(current));
            button.setOnClickListener(v -> setIcon(this, name));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, "/Settings/CustomIcon", null, null);
    }

    public static String currentIcon(Context context) {
        // Defaults to the first name in the array, so with nothing stored that alias is reported
        // as current.
        return App.getSharedPreferences().getString(ICON_PREFERENCE, context.getResources().getStringArray(R.array.custom_icon_names)[0]);
    }

    public static void setIcon(Context context, String icon) {
        // Choosing the current icon does nothing: no component changes, no write and no analytics
        // event.
        if (icon.equals(currentIcon(context))) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        for (String name : context.getResources().getStringArray(R.array.custom_icon_names)) {
            // Every listed alias gets an explicit state, so afterwards only the chosen one of them
            // is enabled. DONT_KILL_APP keeps the running app process alive while the components
            // change.
            packageManager.setComponentEnabledSetting(
                    new ComponentName(context.getPackageName(), context.getPackageName() + ".icon." + name),
                    name.equals(icon) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        // The choice is stored only after the components change; apply writes it in the
        // background.
        App.getSharedPreferences().edit().putString(ICON_PREFERENCE, icon).apply();
        App.getAnalytics().trackIconChanged(icon);
    }
}
