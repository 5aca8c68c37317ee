package com.altero.pugpigbolt.net.analytics;

/** A provider that takes the third-party auth token. */
public interface AnalyticsAuthToken {
    void setAuthToken(String token);
}
