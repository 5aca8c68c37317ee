package com.altero.pugpigbolt.net;

/**
 * How long a caller waits for the network before the downloader falls back to what it has cached.
 * distantFuture means no fallback: the caller waits for the network to answer.
 */
public class Timeout {
    /**
     * Never scheduled: the downloader checks for this very instance, not for the number of
     * seconds.
     */
    public static final Timeout distantFuture = new Timeout(Integer.MAX_VALUE);

    public final int seconds;

    public Timeout(int seconds) {
        this.seconds = seconds;
    }
}
