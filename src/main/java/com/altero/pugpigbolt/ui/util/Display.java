/*
 * Converts dp to rounded pixels by system density: 10 dp at 2.75 gives 28.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.res.Resources;

public class Display {

    public static int dpToPixels(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
