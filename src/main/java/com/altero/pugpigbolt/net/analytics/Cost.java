package com.altero.pugpigbolt.net.analytics;

/** What a story costs the reader, as reported in the "pugpigStoryCost" dimension. */
public enum Cost {
    Free,
    Paid,
    Sample
}
