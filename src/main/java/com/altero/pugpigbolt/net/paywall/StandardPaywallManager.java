package com.altero.pugpigbolt.net.paywall;

import com.altero.pugpigbolt.domain.BoltConfig;

/** The standard paywall: protected stories open only to authorised users. */
public class StandardPaywallManager extends PaywallManager {
    /**
     * The config is not kept, so every base class rule applies unchanged.
     */
    public StandardPaywallManager(BoltConfig.Paywall config) {
    }
}
