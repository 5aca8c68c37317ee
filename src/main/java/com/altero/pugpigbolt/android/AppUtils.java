package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

/**
 * Build and environment flags.
 */
public class AppUtils {
    /** True for a debuggable build. */
    public static boolean isDebugMode() {
        Context context = App.getContext();
        // False when there is no context yet.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Whether downloaded config bundles may replace the stock bundle. */
    public static boolean allowConfigUpdates() {
        // Needs the context; unlike isDebugMode it does not check for null.
        return App.getContext().getResources().getBoolean(R.bool.allow_config_updates);
    }

    /** The app's night mode: the one set with AppCompatDelegate, else the system's. */
    public static boolean isAppInDarkmode() {
        switch (AppCompatDelegate.getDefaultNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                return true;
            case AppCompatDelegate.MODE_NIGHT_NO:
                return false;
            // Follow-system and every other mode read the current configuration's uiMode.
            default:
                int uiMode = App.getContext().getResources().getConfiguration().uiMode;
                // The mask keeps only the night bits; uiMode also holds the device type.
                return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }
}
