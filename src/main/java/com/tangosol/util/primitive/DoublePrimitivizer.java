/*
 * Encodes a Double as its IEEE 754 bits from Double.doubleToLongBits, using the whole long, and
 * reserves one NaN pattern for null. compareBits decodes both sides and uses Double.compare, so
 * -0.0 sorts below 0.0 and NaN above every number, with null before all of them. One shared
 * INSTANCE is enough, since the class has no state.
 */
package com.tangosol.util.primitive;

/**
 * A {@link Double} Primitivizer, supporting nulls.
 */
public class DoublePrimitivizer
        implements Primitivizer<Double>
    {
    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return 64;
        }

    @Override
    public long toBits(Double value)
            throws UnsupportedValueException
        {
        // The two zero signs stay distinct: 0.0 gives 0 and -0.0 gives 0x8000000000000000.
        return value == null ? NULL : Double.doubleToLongBits(value);
        }

    @Override
    public Double toObject(long lBits)
        {
        return lBits == NULL ? null : Double.valueOf(Double.longBitsToDouble(lBits));
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        if (lBits1 == NULL || lBits2 == NULL)
            {
            return Boolean.compare(lBits2 == NULL, lBits1 == NULL);
            }
        return Double.compare(toObject(lBits1), toObject(lBits2));
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value == null || value instanceof Double;
        }

    @Override
    public Primitivizer<Double> ensurePrimitivizer(Object value)
            throws UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }
        // Null is supported, so value is non-null here and getClass is reached only for a wrong
        // type, such as an Integer.
        throw new UnsupportedValueException("unsupported type: " + value.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "DoublePrimitivizer";
        }


    // ----- constants ------------------------------------------------------

    /**
     * Singleton instance of the primitivizer.
     */
    public static final DoublePrimitivizer INSTANCE = new DoublePrimitivizer();

    /**
     * The bit pattern representing null: a NaN that
     * {@link Double#doubleToLongBits} never returns.
     */
    private static final long NULL = 0x7FF0000000000001L;
    }
