package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.Map;

/**
 * An analytics provider. Providers named in the config are made by name from this package, with a
 * constructor taking their BoltConfig.ThirdPartyAnalyticsConfig.
 */
public interface Analytics {
    void setEnabled(boolean enabled);

    /**
     * AnalyticsLog reads param.value, so callers pass a non-null AnalyticsParam even when its
     * value is null.
     */
    void sendEvent(String event, String category, AnalyticsParam param, Map<String, String> dimensions);

    void setScreen(Activity activity, String screenName, Map<String, String> dimensions);
}
