/*
 * Shows a consent screen whose title, body and two buttons all take localisable strings. Either
 * button records the answer through setTracking and then closes the screen. setTracking is public
 * and static, so other code can switch tracking on or off without opening this screen.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBinding;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Asks whether analytics tracking may run, and stores the answer through the dispatcher.
 */
public class AnalyticsConsentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityAnalyticsConsentBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_analytics_consent);
        binding.consentTitle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_title));
        binding.consentBody.setText(StringUtils.getLocalisableString(R.string.analytics_consent_body));
        binding.consentAccept.setText(StringUtils.getLocalisableString(R.string.analytics_consent_accept));
        binding.consentDecline.setText(StringUtils.getLocalisableString(R.string.analytics_consent_decline));
        binding.consentAccept.setOnClickListener(v -> { setTracking(true); finish(); });
        binding.consentDecline.setOnClickListener(v -> { setTracking(false); finish(); });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is reported on every resume, not only at creation, so coming back to
        // this screen from another one reports it again.
        App.getAnalytics().setScreen(this, "/AnalyticsConsent", null, null);
    }

    /**
     * The toggle event is sent while tracking is on: after turning it on, before turning it off.
     */
    public static void setTracking(boolean enabled) {
        if (enabled) {
            App.getAnalytics().setEnabled(true);
            App.getAnalytics().trackAnalyticsTrackingToggled(true);
        } else {
            App.getAnalytics().trackAnalyticsTrackingToggled(false);
            App.getAnalytics().setEnabled(false);
        }
    }
}
