/*
 * A shared singleton that forwards screen views and subscription choices to the app's analytics;
 * setScreen passes the current top activity, which may be null, and no extra data.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.Application;
import com.altero.pugpigbolt.App;

/**
 * The older core's analytics, passed to the app's dispatcher.
 */
public class KGAnalyticsManager {
    private static final KGAnalyticsManager shared = new KGAnalyticsManager();

    public static KGAnalyticsManager sharedInstance() {
        return shared;
    }

    public void setScreen(String screen) {
        App.getAnalytics().setScreen(Application.topActivity(), screen, null);
    }

    public void trackSubscriptionChosen(String product) {
        App.getAnalytics().trackSubscriptionChosen(product);
    }
}
