package com.altero.pugpigbolt.net.paywall;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.domain.Story;

/**
 * Decides which stories are locked behind the paywall. This base locks every protected story the
 * user is not authorised for, and counts nothing.
 */
public abstract class PaywallManager {
    /** Called as the timeline asks to show a story. */
    public void read(Story story) {
    }

    /**
     * Locking follows the story's own flag; this base adds no metering of its own.
     */
    public boolean isLocked(Story story) {
        return story.isLocked();
    }

    /** Whether a story the user is not authorised for is open anyway (by a meter). */
    public boolean isPaywallUnlocked(Story story) {
        // With no meter here, nothing the user is not authorised for is ever opened.
        return false;
    }

    /** A banner to show over an unlocked story, or null. */
    public Fragment getBannerFragment(Story story) {
        return null;
    }
}
