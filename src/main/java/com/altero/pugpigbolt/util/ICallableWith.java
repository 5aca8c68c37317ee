package com.altero.pugpigbolt.util;

/**
 * A function of one argument: call(arg) returns a value of type R.
 */
public interface ICallableWith<T, R> {
    /**
     * Used for placeholder lookups. Returning null there leaves the placeholder as is.
     */
    R call(T arg);
}
