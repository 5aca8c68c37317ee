/*
 * Builds the settings list from the "menu" array in its tab's parameters. Each item gets one row
 * with a title and current value, except a sign-in item, which becomes a banner instead. Tapping a
 * row logs it and opens the screen that intentForField picks for its type. The rows are rebuilt on
 * every resume, so a value changed on a sub-setting screen shows on return. The static helpers
 * supply titles, values and version text to other screens.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ViewSettingsBannerBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.FeedSelectActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.SettingsContentActivity;
import com.altero.pugpigbolt.ui.SubSettingActivity;
import com.altero.pugpigbolt.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The settings tab: one row per item of the tab's "menu" parameter. A sign-in item is shown as
 * the account banner at the top.
 */
public class SettingsFragment extends Fragment {

    /**
     * Argument key for the tab name; buildRows uses it to find the tab's menu.
     */
    private static final String TAB_NAME = "TAB_NAME";

    /**
     * Set only by create and not stored in the arguments, so it can be null.
     */
    private Runnable onAppearance;
    private LinearLayout list;

    public static Fragment create(String tabName, Runnable onAppearance) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);
        fragment.setArguments(args);
        fragment.onAppearance = onAppearance;
        return fragment;
    }

    /**
     * The screen an item opens (the sign-in screen also signs out), or null for an unknown type.
     */
    public static Intent intentForField(String name, String tabName, String type, Context context, Uri uri) {
        // The four choice types share SubSettingActivity, which receives the item name and type.
        switch (type) {
            case "darkmode":
            case "fontsize":
            case "autoarchive":
            case "analyticstracking":
                return SubSettingActivity.create(context, name, type);
            case "signin":
                // The same login intent serves both sign-in and sign-out; the banner labels its
                // button by the current state.
                return App.getAuth().getLoginIntent(context);
            case "customicon":
                return new Intent(context, CustomIconsActivity.class);
            case "timelineset":
                return FeedSelectActivity.create(context, name);
            case "onboarding":
                return new Intent(context, OnboardingActivity.class);
            case "version":
                return new Intent(context, SettingsContentActivity.class);
        }
        return null;
    }

    public static String versionInfo() {
        // One line each for the version name, build code, configuration version, web version, live
        // domain, and Android release with API level.
        return String.format(Locale.US, "%s\nBuild %d\nConfiguration %d\nWeb %s\nDomain %s\nAndroid %s (API %d)",
                StringUtils.getLocalisableString(R.string.app_version_name), App.getVersionCode(),
                App.activeConfigurationVersion(), App.getBoltWebVersion(), App.getLiveDomain(),
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    public static void showVersionInfo(Activity activity) {
        // The neutral button opens the version screen, which also shows recent logs.
        new AlertDialog.Builder(activity)
                .setTitle(StringUtils.getLocalisableString(R.string.settings_version_title))
                .setMessage(versionInfo())
                .setPositiveButton(StringUtils.getLocalisableString(R.string.settings_ok), null)
                .setNeutralButton(StringUtils.getLocalisableString(R.string.settings_logs),
                        (dialog, which) -> activity.startActivity(new Intent(activity, SettingsContentActivity.class)))
                .show();
    }

    /**
     * The current value of an item, shown under its title.
     */
    static String valueFor(String type) {
        switch (type) {
            case "darkmode":
            case "fontsize":
            case "autoarchive":
            case "analyticstracking":
                // The value comes from the same labels the sub-setting screen shows, such as the
                // text for the chosen dark mode.
                return SubSettingActivity.currentLabel(type);
            case "version":
                return StringUtils.getLocalisableString(R.string.app_version_name);
        }
        // Other types have no value line.
        return "";
    }

    public static String titleFor(String name, String type) {
        // A configured title keyed by item name wins; an item named "theme" looks up
        // "settings_theme_title".
        String title = StringUtils.getNamedLocalisableString("settings_" + name + "_title");
        if (title != null && !title.isEmpty()) {
            return title;
        }
        switch (type) {
            case "darkmode": return StringUtils.getLocalisableString(R.string.settings_item_darkmode);
            case "fontsize": return StringUtils.getLocalisableString(R.string.settings_item_fontsize);
            case "autoarchive": return StringUtils.getLocalisableString(R.string.settings_item_autoarchive);
            case "analyticstracking": return StringUtils.getLocalisableString(R.string.settings_item_analyticstracking);
            case "customicon": return StringUtils.getLocalisableString(R.string.settings_item_customicon);
            case "timelineset": return StringUtils.getLocalisableString(R.string.settings_item_timelineset);
            case "onboarding": return StringUtils.getLocalisableString(R.string.settings_item_onboarding);
            case "version": return StringUtils.getLocalisableString(R.string.settings_item_version);
        }
        // An unknown type with no configured title shows the raw item name.
        return name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The vertical list sits in a scroll view so that long menus can scroll; its rows are
        // filled later, in onResume.
        ScrollView scroll = new ScrollView(inflater.getContext());
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (onAppearance != null) {
            onAppearance.run();
        }
        App.getAnalytics().setScreen(getActivity(), "/Settings", null, null);
        // Rebuilt on each resume so that titles, values and the sign-in state are current.
        buildRows();
    }

    private void buildRows() {
        // Cleared first so that a rebuild does not repeat the rows.
        list.removeAllViews();
        final String tabName = getArguments() != null ? getArguments().getString(TAB_NAME) : null;
        BoltConfig.CustomTab tab = App.getConfig().tab(tabName);
        // A missing tab, missing parameters or no "menu" array leaves the list empty.
        JSONArray items = tab != null && tab.parameters != null ? tab.parameters.optJSONArray("menu") : null;
        if (items == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (item == null) {
                continue;
            }
            // Missing keys become empty strings; an empty type has no intent and no value.
            final String name = item.optString("name", "");
            final String type = item.optString("type", "");
            // A sign-in item becomes the banner at its own position in the list, not a row.
            if (type.equals("signin")) {
                addBanner(inflater, name, tabName);
                continue;
            }
            View row = inflater.inflate(android.R.layout.simple_list_item_2, list, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(titleFor(name, type));
            ((TextView) row.findViewById(android.R.id.text2)).setText(valueFor(type));
            row.setOnClickListener(v -> {
                App.getAnalytics().trackSettingsItemClicked(name, tabName);
                Intent intent = intentForField(name, tabName, type, getContext(), null);
                // Types that intentForField does not know open nothing, though the tap is still
                // logged.
                if (intent != null) {
                    startActivity(intent);
                }
            });
            list.addView(row);
        }
    }

    private void addBanner(LayoutInflater inflater, String name, String tabName) {
        ViewSettingsBannerBinding banner = DataBindingUtil.inflate(inflater, R.layout.view_settings_banner, list, false);
        // Read once when the banner is built; the rebuild on the next resume picks up any change.
        final boolean signedIn = App.getAuth().isAuthorisedByThirdParty();
        banner.settingsBannerText.setText(StringUtils.getLocalisableString(signedIn ? R.string.settings_signed_in : R.string.settings_signed_out));
        banner.settingsBannerButton.setText(StringUtils.getLocalisableString(signedIn ? R.string.settings_sign_out : R.string.settings_sign_in));
        banner.settingsBannerButton.setOnClickListener(v -> {
            App.getAnalytics().trackSettingsItemClicked(name, tabName);
            // A login selection is logged only when signing in, not when signing out.
            if (!signedIn) {
                App.getAnalytics().trackLoginSelected(null, "/Settings");
            }
            startActivity(intentForField(name, tabName, "signin", getContext(), null));
        });
        list.addView(banner.getRoot());
    }
}
