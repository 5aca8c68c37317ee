/*
 * Lists the values of one setting type as radio buttons and applies a choice as soon as it is
 * tapped. options, label, currentLabel and apply all switch on the same type strings. A value
 * passed to label or apply must be of the type that options returns for that type, since both
 * methods cast it. The button whose label equals currentLabel is checked, so the selection is
 * matched by displayed text rather than by value. An unknown type gives no options, an empty
 * current label and no effect on apply.
 */
package com.altero.pugpigbolt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBinding;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A settings field with a choice of values (dark mode, text size, auto-archive period, analytics
 * tracking); a choice is applied and stored at once.
 */
public class SubSettingActivity extends BaseActivity {

    /**
     * Intent extra keys, set by create and read back in onCreate.
     */
    private static final String NAME = "NAME";
    private static final String TYPE = "TYPE";

    public static Intent create(Context context, String name, String type) {
        return new Intent(context, SubSettingActivity.class).putExtra(NAME, name).putExtra(TYPE, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySubSettingBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_sub_setting);
        final String type = getIntent().getStringExtra(TYPE);
        // SettingsFragment.titleFor prefers a configured title for the item name over the type's
        // default title.
        String title = SettingsFragment.titleFor(getIntent().getStringExtra(NAME), type);
        setTitle(title);
        binding.subSettingTitle.setText(title);
        String current = currentLabel(type);
        for (Object option : options(type)) {
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setText(label(type, option));
            binding.subSettingOptions.addView(button);
            // Compares labels, so a stored font size of 1.2 checks the option whose label shows
            // 120.
            button.setChecked(label(type, option).equals(current));
            // Each listener captures its own option, so a tap stores and applies that exact value.
            button.setOnClickListener(v -> apply(type, option));
        }
    }

    static List<?> options(String type) {
        switch (type) {
            case "darkmode":
                // AppCompat night mode constants, boxed as Integer values that label and apply
                // cast back.
                return Arrays.asList(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES);
            case "fontsize":
                // Text size multipliers; label shows them as whole percentages.
                return Arrays.asList(0.8, 1.0, 1.2, 1.4);
            case "autoarchive":
                return new ArrayList<>(App.getConfig().autoArchive.options);
            case "analyticstracking":
                return Arrays.asList(true, false);
        }
        return new ArrayList<>();
    }

    public static String currentLabel(String type) {
        switch (type) {
            case "darkmode": return label(type, App.userDarkmodeSetting());
            case "fontsize": return label(type, App.activeFontSize());
            case "autoarchive": return label(type, App.getEditionLibrary().getAutoArchivePeriod());
            case "analyticstracking": return label(type, App.getAnalytics().isEnabled());
        }
        return "";
    }

    static String label(String type, Object value) {
        switch (type) {
            case "darkmode":
                // Only YES and NO get their own labels; any other mode, including follow-system,
                // reads as system.
                int mode = (Integer) value;
                return StringUtils.getLocalisableString(mode == AppCompatDelegate.MODE_NIGHT_YES ? R.string.settings_darkmode_dark
                        : mode == AppCompatDelegate.MODE_NIGHT_NO ? R.string.settings_darkmode_light : R.string.settings_darkmode_system);
            case "fontsize":
                // Math.round absorbs double rounding error, so 1.2 becomes 120 before it fills the
                // format string.
                return String.format(Locale.US, StringUtils.getLocalisableString(R.string.settings_fontsize_percent), Math.round((Double) value * 100));
            case "autoarchive":
                TemporalAmount period = (TemporalAmount) value;
                // A period that TimeUtils.isPositive rejects is shown as never.
                if (!TimeUtils.isPositive(period)) {
                    return StringUtils.getLocalisableString(R.string.settings_never);
                }
                // A Period counts each month as 30 days, so one month gives 720 hours; a Duration
                // of 36 hours gives 36.
                long hours = period instanceof Duration ? ((Duration) period).toHours()
                        : ((Period) period).toTotalMonths() * 30 * 24 + ((Period) period).getDays() * 24L;
                // Whole days use the days text: 720 hours shows as 30 days, while 36 hours, with
                // 12 left over, uses the hours text.
                return hours % 24 != 0 ? String.format(Locale.US, StringUtils.getLocalisableString(R.string.settings_hours), hours)
                        : String.format(Locale.US, StringUtils.getLocalisableString(R.string.settings_days), hours / 24);
            case "analyticstracking":
                return StringUtils.getLocalisableString((Boolean) value ? R.string.settings_on : R.string.settings_off);
        }
        return String.valueOf(value);
    }

    static void apply(String type, Object value) {
        switch (type) {
            case "darkmode":
                App.setUserDarkmodeSetting((Integer) value);
                App.getAnalytics().trackDarkModeToggle((Integer) value);
                // The mode is stored and tracked first, then applied as the app-wide default night
                // mode.
                AppCompatDelegate.setDefaultNightMode((Integer) value);
                break;
            case "fontsize":
                App.setActiveFontSize((Double) value);
                break;
            case "autoarchive":
                App.getEditionLibrary().setAutoArchivePeriod((TemporalAmount) value);
                break;
            case "analyticstracking":
                AnalyticsConsentActivity.setTracking((Boolean) value);
                break;
        }
    }
}
