/*
 * Single-element shortcut over UnmodifiableSetOf, returning a read-only set.
 */
package com.altero.pugpigbolt;

import java.util.Set;

public final class SetOf {
    public static <E> Set<E> of(E e1) {
        return UnmodifiableSetOf.of(e1);
    }
}
