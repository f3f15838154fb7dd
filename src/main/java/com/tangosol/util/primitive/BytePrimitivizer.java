/*
 * Maps a Byte to its unsigned 8-bit pattern and, when nulls are enabled, uses 256, which needs a
 * ninth bit, for null. Decoding casts back to a signed byte, and compareBits compares those signed
 * values, so order matches Byte rather than the raw bits. ensurePrimitivizer may return a new
 * null-capable instance that the caller must use instead of this one.
 */
package com.tangosol.util.primitive;

/**
 * A {@link Byte} Primitivizer, optionally supporting nulls.
 */
public class BytePrimitivizer
        implements Primitivizer<Byte>
    {
    public BytePrimitivizer(boolean fNulls)
        {
        f_fNulls = fNulls;
        }

    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return f_fNulls ? 9 : 8;
        }

    @Override
    public long toBits(Byte value)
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
        // the unsigned 8-bit pattern of the value
        return value.byteValue() & 0xFFL;
        }

    @Override
    public Byte toObject(long lBits)
        {
        // The cast keeps only the low 8 bits, so the pattern 255 decodes as -1.
        return lBits == NULL ? null : Byte.valueOf((byte) lBits);
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        if (lBits1 == NULL || lBits2 == NULL)
            {
            return Boolean.compare(lBits2 == NULL, lBits1 == NULL);
            }
        // Comparing the signed bytes puts -1 (bits 255) below 0 (bits 0), which comparing the bits
        // alone would reverse.
        return Byte.compare((byte) lBits1, (byte) lBits2);
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value instanceof Byte || value == null && f_fNulls;
        }

    @Override
    public Primitivizer<Byte> ensurePrimitivizer(Object value)
            throws UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }
        if (value == null)
            {
            // Only null reaches here, on an instance with nulls off; the returned instance is one
            // bit wider.
            return new BytePrimitivizer(true);
            }
        throw new UnsupportedValueException("unsupported type: " + value.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "BytePrimitivizer{bit-size=" + getBitLength() + ", nulls-supported=" + f_fNulls + "}";
        }


    // ----- data members ---------------------------------------------------

    /**
     * Denotes whether null values are supported.
     */
    private final boolean f_fNulls;

    /**
     * The bit pattern representing null.
     */
    private static final long NULL = 0x100L;
    }
