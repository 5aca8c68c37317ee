package com.altero.pugpigbolt.net.analytics;

import java.util.List;
import java.util.Map;

/** A provider that takes the signed-in user's properties and tags. */
public interface AnalyticsUserInfo {
    void setUserInfo(Map<String, String> properties, Map<String, List<String>> tags);
}
