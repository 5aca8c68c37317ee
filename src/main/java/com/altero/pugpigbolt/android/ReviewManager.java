/*
 * Adds one to a launch counter kept in the app's shared preferences on each trackLaunch call.
 */
package com.altero.pugpigbolt.android;

import com.altero.pugpigbolt.App;

/**
 * Counts app launches for the in-app review prompt.
 */
public class ReviewManager {
    static final String LAUNCH_COUNT_KEY = "com.altero.pugpigbolt.review.launchcount";

    public static void trackLaunch() {
        // A missing key reads as 0, so the first launch stores 1.
        int launches = App.getSharedPreferences().getInt(LAUNCH_COUNT_KEY, 0);
        App.getSharedPreferences().edit().putInt(LAUNCH_COUNT_KEY, launches + 1).apply();
    }
}
