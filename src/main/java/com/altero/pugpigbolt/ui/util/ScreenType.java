package com.altero.pugpigbolt.ui.util;

/**
 * Screen names, used for analytics and as the timeline page's timelineType.
 */
public enum ScreenType {
    Timeline,
    SavedTimeline
}
