/*
 * Tests PrimitivizedHashSet, whose isPrimitivized reports whether it holds its elements in
 * primitive form. The first test adds longs of growing size and null, checks lookups and removal,
 * then adds a String and expects the set to leave that form while keeping its contents. The
 * parameterized test feeds pairs it expects no single primitivizer to hold, so the set must fall
 * back to objects and still keep both. The last test checks that null stays distinct from each of
 * the 256 byte-sized long values.
 */
package com.tangosol.util.primitive;

import com.tangosol.util.Binary;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Month;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests for {@link PrimitivizedHashSet}.
 */
public class PrimitivizedHashSetTest
    {
    @Test
    public void shouldWidenThenFallBackToObjects()
        {
        PrimitivizedHashSet<Object> set = new PrimitivizedHashSet<>();
        // The values widen from small to Long.MAX_VALUE and include null, so the set must widen
        // and encode null while staying primitivized.
        for (Object o : new Object[] {1L, 1000L, null, -5L, Long.MAX_VALUE})
            {
            assertTrue(set.add(o));
            }
        // Adding an existing value returns false.
        assertFalse(set.add(1000L));
        assertTrue(set.isPrimitivized());
        // Null is filtered out because Set.of and Set.copyOf reject null elements.
        assertEquals(Set.of(1L, 1000L, -5L, Long.MAX_VALUE), Set.copyOf(set.stream().filter(o -> o != null).toList()));
        assertTrue(set.contains(null));
        assertFalse(set.contains(7L));
        // An Integer 1000 is not equal to the Long 1000, so it must not be found.
        assertFalse(set.contains(1000));
        assertTrue(set.remove(1000L));
        assertFalse(set.remove(1000L));
        // removeIf is expected to find and remove the null element.
        assertTrue(set.removeIf(o -> o == null));

        assertTrue(set.add("x"));
        assertFalse(set.isPrimitivized());
        // After the fallback, equality with an ordinary Set holding the remaining elements must
        // still hold.
        assertEquals(Set.of(1L, -5L, Long.MAX_VALUE, "x"), set);
        }

    @ParameterizedTest
    @MethodSource("mixes")
    public void shouldFallBackToObjectsForValuesNoPrimitivizerHolds(Object o1, Object o2)
        {
        PrimitivizedHashSet<Object> set = new PrimitivizedHashSet<>();
        set.add(o1);
        set.add(o2);
        assertFalse(set.isPrimitivized());
        assertEquals(2, set.size());
        assertTrue(set.contains(o1) && set.contains(o2));
        }

    /**
     * Each pair mixes values the test expects no one primitivizer to hold together, such as an
     * Integer with a Long, two enum types, or a Date with a Timestamp.
     */
    static Stream<Arguments> mixes()
        {
        return Stream.of(
                Arguments.of("a", "a\0"),
                Arguments.of("abcdefghi", "\u00e9"),
                Arguments.of(Optional.of(5L), null),
                Arguments.of(DayOfWeek.MONDAY, Month.JANUARY),
                Arguments.of(new Binary(new byte[3]), new Binary(new byte[8])),
                Arguments.of(BigDecimal.ONE, new BigDecimal("1e400")),
                Arguments.of(new java.util.Date(0L), new java.sql.Timestamp(0L)),
                Arguments.of(1, 1L));
        }

    @Test
    public void shouldKeepNullApartFromEveryValue()
        {
        // one of the 8-bit values has the bit pattern first chosen for null
        PrimitivizedHashSet<Object> set = new PrimitivizedHashSet<>();
        // Adds every long from -128 to 127, the 256 values of 8 bits, so with null there are 257
        // elements.
        for (long l = -128; l < 128; l++)
            {
            set.add(l);
            }
        set.add(null);
        assertEquals(257, set.size());
        assertTrue(set.isPrimitivized());
        assertTrue(set.contains(null) && set.contains(-128L) && set.contains(127L));
        }
    }
