package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.graphics.Point;
import android.util.Size;

/** A provider that records how far a page has been scrolled. */
public interface AnalyticsScrollDepthTracking {
    void didScroll(Activity activity, Point maxPoint, Size size);
}
