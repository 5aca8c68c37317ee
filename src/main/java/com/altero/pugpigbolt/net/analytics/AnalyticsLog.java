/*
 * Writes each analytics call as an info-level line in the app log. Log.i is not gated by debug
 * mode, so these lines appear in every build. The constructor takes the config that the Analytics
 * contract requires of every provider, but reads nothing from it.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.Map;

/**
 * The provider that is always present: it writes screens and events to the app log.
 */
public class AnalyticsLog implements Analytics {

    public AnalyticsLog(BoltConfig.ThirdPartyAnalyticsConfig options) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Logs only the change of state; this provider keeps no enabled flag, so later events are
        // logged either way.
        App.getLog().i("Analytics tracking %s", enabled ? "enabled" : "disabled");
    }

    @Override
    public void sendEvent(String event, String category, AnalyticsParam param, Map<String, String> dimensions) {
        // param must not be null, because its value is read directly. Null param dimensions print
        // as an empty string, while null event dimensions print as "null".
        App.getLog().i("Analytics event %s category:%s param:%s %s %s", event, category, param.value,
                param.dimensions != null ? param.dimensions : "", dimensions);
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {
        App.getLog().i("Analytics screen %s %s", screenName, dimensions);
    }
}
