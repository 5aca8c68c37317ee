/*
 * A callback that takes one argument of type T.
 */
package com.altero.pugpigaudio.util;

public interface RunnableWith<T> {
    void run(T arg);
}
