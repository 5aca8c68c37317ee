package com.altero.pugpigbolt.util;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.annotation.ColorInt;

public class ThemeUtils {

    /**
     * Colours the status bar, with dark icons on a light colour and light icons on a dark one.
     */
    public static void themeStatusBar(Window window, @ColorInt int colour) {
        window.setStatusBarColor(colour);
        // Starts from the current flags so only the light-status-bar bit changes.
        int flags = window.getDecorView().getSystemUiVisibility();
        if (isLight(colour)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    public static boolean isLight(@ColorInt int colour) {
        // Weighted luminance of the 0..255 channels, with alpha ignored. White scores 255 and is
        // light. Pure red scores about 76 and is dark.
        return (0.299 * Color.red(colour) + 0.587 * Color.green(colour) + 0.114 * Color.blue(colour)) > 160;
    }
}
