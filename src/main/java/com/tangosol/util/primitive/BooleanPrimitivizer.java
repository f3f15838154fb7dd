/*
 * Maps a Boolean to one bit, false as 0 and true as 1. When the instance is built to allow nulls
 * it adds a third pattern, 2, for null, which is why the width grows to 2 bits. ensurePrimitivizer
 * returns a null-capable copy when an instance that rejects null is handed null, so callers must
 * keep the primitivizer it returns.
 */
package com.tangosol.util.primitive;

/**
 * A {@link Boolean} Primitivizer, optionally supporting nulls.
 */
public class BooleanPrimitivizer
        implements Primitivizer<Boolean>
    {
    public BooleanPrimitivizer(boolean fNulls)
        {
        f_fNulls = fNulls;
        }

    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return f_fNulls ? 2 : 1;
        }

    @Override
    public long toBits(Boolean value)
            throws UnsupportedValueException
        {
        if (value == null)
            {
            if (f_fNulls)
                {
                return NULL;
                }
            throw new UnsupportedValueException("null not supported");
            }
        return value ? 1L : 0L;
        }

    @Override
    public Boolean toObject(long lBits)
        {
        // Any non-null pattern other than 1 decodes as false.
        return lBits == NULL ? null : Boolean.valueOf(lBits == 1L);
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        if (lBits1 == NULL || lBits2 == NULL)
            {
            // Nulls sort before both values; otherwise the raw bits put false (0) below true (1).
            return Boolean.compare(lBits2 == NULL, lBits1 == NULL);
            }
        return Long.compare(lBits1, lBits2);
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value instanceof Boolean || value == null && f_fNulls;
        }

    @Override
    public Primitivizer<Boolean> ensurePrimitivizer(Object value)
            throws UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }
        // Reached only when nulls are off, so a widened instance is returned in place of this one;
        // any other unsupported value falls through to the exception.
        if (value == null)
            {
            return new BooleanPrimitivizer(true);
            }
        throw new UnsupportedValueException("unsupported type: " + value.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "BooleanPrimitivizer{nulls-supported=" + f_fNulls + "}";
        }


    // ----- data members ---------------------------------------------------

    /**
     * Denotes whether null values are supported.
     */
    private final boolean f_fNulls;

    /**
     * The bit pattern representing null.
     */
    private static final long NULL = 2L;
    }
