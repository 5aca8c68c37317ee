package com.altero.pugpigbolt.util;

/**
 * A task that takes two arguments, e.g. a (response, error) completion callback.
 */
public interface IRunnableWith2<A, B> {
    /**
     * ZoomableImageView passes a pan step as (dx, dy) in pixels.
     */
    void run(A a, B b);
}
