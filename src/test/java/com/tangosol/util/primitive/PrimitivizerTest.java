/*
 * Tests the primitivizers that NullPrimitivizer.ensurePrimitivizer picks for each value. For every
 * sample value, the chosen primitivizer must return itself for that value and round-trip it
 * through toBits and toObject. After ensurePrimitivizer(null), it must also encode null, keep the
 * value's bits within getBitLength and order null below the value. A second test checks that long
 * and integer primitivizers widen by whole bytes and reject a value of another type.
 */
package com.tangosol.util.primitive;

import com.tangosol.util.Binary;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests for the Primitivizers that {@link NullPrimitivizer} picks.
 */
public class PrimitivizerTest
    {
    @ParameterizedTest
    @MethodSource("values")
    public void shouldRoundTripValueAndNull(Object oValue)
        {
        Primitivizer prim = new NullPrimitivizer().ensurePrimitivizer(oValue);
        // A primitivizer that can already hold the value is expected to return itself, not a new
        // one.
        assertSame(prim, prim.ensurePrimitivizer(oValue));
        assertEquals(oValue, prim.toObject(prim.toBits(oValue)));

        prim = prim.ensurePrimitivizer(null);
        long lBits = prim.toBits(oValue);
        // The 64-bit case is tested apart, because a Java long shift by 64 uses only the low six
        // bits and so does not shift at all.
        assertTrue(prim.getBitLength() == 64 || lBits >>> prim.getBitLength() == 0);
        assertEquals(oValue, prim.toObject(lBits));
        assertNull(prim.toObject(prim.toBits(null)));
        // The encoding of null must compare below the encoded value.
        assertTrue(prim.compareBits(prim.toBits(null), lBits) < 0);
        }

    static Stream<Object> values()
        {
        // assertEquals uses equals, under which Float NaN equals itself and -0.0 differs from 0.0,
        // so these round trips must keep the exact bits.
        return Stream.of(true, (byte) -3, '\uffff', (short) -9, -7_000_000, Long.MIN_VALUE, Float.NaN, -0.0d,
                new BigDecimal("-12.345"), new Binary(new byte[] {1, 2, -1}), new Date(-1L), DayOfWeek.SUNDAY, "\u00e9t\u00e9");
        }

    @Test
    public void shouldWidenLongsAndIntegersByTheByte()
        {
        Primitivizer<Long> primLong = new LongPrimitivizer(5L);
        // 5 fits a signed byte, so 8 bits are enough.
        assertEquals(8, primLong.getBitLength());
        // 300 does not fit 8 bits, so the width steps to 16, not 9.
        primLong = primLong.ensurePrimitivizer(300L);
        assertEquals(16, primLong.getBitLength());
        assertEquals(-7L, primLong.toObject(primLong.toBits(-7L)));

        // 127 fits 8 bits, but -129 is below -128, so the width becomes 16.
        Primitivizer<Integer> primInt = new IntegerPrimitivizer(127).ensurePrimitivizer(-129);
        assertEquals(16, primInt.getBitLength());
        assertEquals(-129, primInt.toObject(primInt.toBits(-129)));
        // A Long is not an Integer, so the integer primitivizer must refuse it.
        assertThrows(Primitivizer.UnsupportedValueException.class, () -> new IntegerPrimitivizer(1).ensurePrimitivizer(1L));
        }
    }
