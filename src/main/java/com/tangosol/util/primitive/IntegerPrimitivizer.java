/*
 * Encodes Integer values by widening each one to a Long and handing it to a wrapped Long
 * primitivizer, then narrowing decoded Longs back with intValue. The bit length, bit ordering and
 * range of supported values all come from that wrapped primitivizer. ensurePrimitivizer keeps this
 * instance while the value fits, and otherwise wraps whatever Long primitivizer the inner one
 * picks for the widened value.
 */
package com.tangosol.util.primitive;

/**
 * A Primitivizer for {@code Integer}, encoding the values as a
 * {@link LongPrimitivizer} does.
 */
public class IntegerPrimitivizer
        implements Primitivizer<Integer>
    {
    public IntegerPrimitivizer(Integer IValue)
        {
        this(new LongPrimitivizer(toLong(IValue)));
        }

    private IntegerPrimitivizer(Primitivizer<Long> primitivizer)
        {
        f_primitivizer = primitivizer;
        }


    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return f_primitivizer.getBitLength();
        }

    @Override
    public long toBits(Integer value)
            throws UnsupportedValueException
        {
        return f_primitivizer.toBits(toLong(value));
        }

    @Override
    public Integer toObject(long lBits)
        {
        Long LValue = f_primitivizer.toObject(lBits);
        // A null decoded value passes through as null instead of being unboxed.
        return LValue == null ? null : Integer.valueOf(LValue.intValue());
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        return f_primitivizer.compareBits(lBits1, lBits2);
        }

    @Override
    public boolean isValueSupported(Object oValue)
        {
        // The && short-circuit means any non-Integer is rejected before the cast runs. A null
        // passes the type test and is widened to a null Long, so the wrapped primitivizer decides
        // whether null is supported.
        return (oValue == null || oValue instanceof Integer) && f_primitivizer.isValueSupported(toLong((Integer) oValue));
        }

    @Override
    public Primitivizer<Integer> ensurePrimitivizer(Object oValue)
            throws UnsupportedValueException
        {
        if (isValueSupported(oValue))
            {
            return this;
            }

        // This point is reached only when the current encoding cannot hold the value. A value of a
        // supported type gets a new wrapper, and anything else falls through to the throw, where
        // oValue is known to be non-null.
        if (oValue == null || oValue instanceof Integer)
            {
            return new IntegerPrimitivizer(f_primitivizer.ensurePrimitivizer(toLong((Integer) oValue)));
            }

        throw new UnsupportedValueException("unsupported type: " + oValue.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "IntegerPrimitivizer{" + f_primitivizer + "}";
        }


    // ----- internal methods -----------------------------------------------

    private static Long toLong(Integer IValue)
        {
        // Null maps to null, and for example 7 becomes 7L.
        return IValue == null ? null : Long.valueOf(IValue.longValue());
        }


    // ----- data members ---------------------------------------------------

    /**
     * The Primitivizer for the values as {@code Long}.
     */
    private final Primitivizer<Long> f_primitivizer;
    }
