package com.altero.pugpigbolt.util;

/**
 * A task that takes one argument, e.g. a completion callback.
 */
public interface IRunnableWith<T> {
    /**
     * ZoomableImageView uses this for zoom changes and normalised taps.
     */
    void run(T arg);
}
