/*
 * Builds a read-only, HashSet-backed set from varargs. A null element throws NullPointerException
 * and a repeated element throws IllegalArgumentException, so passing a, a fails.
 */
package com.altero.pugpigbolt;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class UnmodifiableSetOf {
    public static <E> Set<E> of(E... elements) {
        HashSet<E> set = new HashSet<>(elements.length);
        for (E element : elements) {
            Objects.requireNonNull(element);
            if (!set.add(element)) {
                throw new IllegalArgumentException("duplicate element: " + element);
            }
        }
        return Collections.unmodifiableSet(set);
    }
}
