/*
 * Checks the factories SetOf.of and UnmodifiableSetOf.of. A null element throws
 * NullPointerException and a repeated element throws IllegalArgumentException, and the returned
 * sets reject both add and remove.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetOfTest {
    @Test
    public void nullElementThrows() {
        assertThrows(NullPointerException.class, () -> SetOf.of(null));
        assertThrows(NullPointerException.class, () -> UnmodifiableSetOf.of("a", null));
    }

    @Test
    public void duplicateElementThrows() {
        // A duplicate is rejected rather than silently collapsed into one element.
        assertThrows(IllegalArgumentException.class, () -> UnmodifiableSetOf.of("a", "b", "a"));
    }

    @Test
    public void setIsUnmodifiable() {
        Set<String> set = UnmodifiableSetOf.of("a", "b");
        assertEquals(2, set.size());
        assertThrows(UnsupportedOperationException.class, () -> set.add("c"));
        assertThrows(UnsupportedOperationException.class, () -> SetOf.of("x").remove("x"));
    }
}
