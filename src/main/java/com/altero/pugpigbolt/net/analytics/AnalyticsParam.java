package com.altero.pugpigbolt.net.analytics;

import java.util.Map;

/** The parameter of an event (may be null) and dimensions that belong to it (may be null). */
public class AnalyticsParam {
    public final String value;
    public final Map<String, String> dimensions;

    public AnalyticsParam(String value) {
        this(value, null);
    }

    /**
     * dimensions is kept as given, not copied.
     */
    public AnalyticsParam(String value, Map<String, String> dimensions) {
        this.value = value;
        this.dimensions = dimensions;
    }
}
