/*
 * Encodes a Short as its unsigned 16-bit pattern. When null support is on, null is encoded as bit
 * 16 alone, which widens the encoding to 17 bits. Two shared instances cover the two cases, and
 * asking the one without null support to accept null returns the one with it.
 */
package com.tangosol.util.primitive;

/**
 * A {@link Short} Primitivizer, optionally supporting nulls.
 */
public class ShortPrimitivizer
        implements Primitivizer<Short>
    {
    public ShortPrimitivizer()
        {
        this(false);
        }

    public ShortPrimitivizer(boolean fNulls)
        {
        f_fNulls = fNulls;
        }

    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        // One extra bit holds the null marker above the 16 value bits.
        return f_fNulls ? 17 : 16;
        }

    @Override
    public long toBits(Short value)
            throws UnsupportedValueException
        {
        if (value == null)
            {
            if (f_fNulls)
                {
                return NULL;
                }
            else
                {
                throw new UnsupportedValueException("null not supported");
                }
            }
        else
            {
            // the unsigned 16-bit pattern of the value
            return value.shortValue() & 0xFFFFL;
            }
        }

    @Override
    public Short toObject(long lBits)
        {
        // The cast keeps the low 16 bits and restores the sign, so 0xFFFF decodes to -1.
        return lBits == NULL ? null : Short.valueOf((short) lBits);
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        // Only the null encoding has bit 16 set, since values use only the low 16 bits.
        if (((lBits1 | lBits2) & NULL) != 0L)
            {
            // Null sorts first: for null against the value 5 this returns -(0x10000 - 5), which is
            // negative, and two nulls give 0.
            return - (int) (lBits1 - lBits2);
            }

        // Casting back to short compares signed values, so 0xFFFF (-1) sorts below 1.
        return Short.compare((short) lBits1, (short) lBits2);
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value instanceof Short || value == null && f_fNulls;
        }

    @Override
    public Primitivizer<Short> ensurePrimitivizer(Object value)
            throws UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }

        // The only widening possible is adding null support, so the shared null-supporting
        // instance is returned.
        if (value == null && !f_fNulls)
            {
            return INSTANCE_NULLS;
            }

        // Any other non-Short value is refused; value cannot be null here, since both null cases
        // returned above.
        throw new UnsupportedValueException("unsupported type: " + value.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "ShortPrimitivizer{bit-size=" + getBitLength() + ", nulls-supported=" + f_fNulls + "}";
        }


    // ----- constants ------------------------------------------------------

    /**
     * Singleton instance of the primitivizer without null support.
     */
    public static final ShortPrimitivizer INSTANCE_NO_NULLS = new ShortPrimitivizer();

    /**
     * Singleton instance of the primitivizer with null support.
     */
    public static final ShortPrimitivizer INSTANCE_NULLS = new ShortPrimitivizer(true);


    // ----- data members ---------------------------------------------------

    /**
     * Denotes whether null values are supported.
     */
    private final boolean f_fNulls;

    /**
     * The bit pattern representing null.
     */
    private static final long NULL = 0x10000L;
    }
