package com.altero.pugpig.ui;

import com.altero.pugpigbolt.android.AppUtils;

public class PPConfig {
    /** Development (debug) builds may use sandbox and test stores. */
    public static boolean isDevelopmentMode() {
        // Decided only by the debug flag, checked at each call.
        return AppUtils.isDebugMode();
    }
}
