package com.altero.pugpigbolt.net.analytics;

/** Marks the provider that also delivers push notifications (the config's pushProvider). */
public interface Push {
}
