/*
 * Encodes a Float as its 32-bit IEEE 754 pattern from Float.floatToIntBits, kept in the low half
 * of the long, and sets one NaN pattern aside for null. Decoding narrows back to int, and
 * compareBits orders by Float.compare with null first. The single INSTANCE can be shared, as the
 * class has no fields that change.
 */
package com.tangosol.util.primitive;

/**
 * A {@link Float} Primitivizer, supporting nulls.
 */
public class FloatPrimitivizer
        implements Primitivizer<Float>
    {
    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return 32;
        }

    @Override
    public long toBits(Float value)
            throws UnsupportedValueException
        {
        // The mask stops sign extension: -1.0f has bits 0xBF800000 and becomes 0x00000000BF800000,
        // so the value fits the 32 bits that getBitLength reports.
        return value == null ? NULL : Float.floatToIntBits(value) & 0xFFFFFFFFL;
        }

    @Override
    public Float toObject(long lBits)
        {
        return lBits == NULL ? null : Float.valueOf(Float.intBitsToFloat((int) lBits));
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        if (lBits1 == NULL || lBits2 == NULL)
            {
            return Boolean.compare(lBits2 == NULL, lBits1 == NULL);
            }
        // Float.compare puts -0.0f below 0.0f and NaN above all numbers.
        return Float.compare(toObject(lBits1), toObject(lBits2));
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value == null || value instanceof Float;
        }

    @Override
    public Primitivizer<Float> ensurePrimitivizer(Object value)
            throws UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }
        throw new UnsupportedValueException("unsupported type: " + value.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "FloatPrimitivizer";
        }


    // ----- constants ------------------------------------------------------

    /**
     * Singleton instance of the primitivizer.
     */
    public static final FloatPrimitivizer INSTANCE = new FloatPrimitivizer();

    /**
     * The bit pattern representing null: a NaN that
     * {@link Float#floatToIntBits} never returns.
     */
    private static final long NULL = 0x7F800001L;
    }
