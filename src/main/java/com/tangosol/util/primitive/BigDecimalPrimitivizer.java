package com.tangosol.util.primitive;

import java.math.BigDecimal;

/**
 * A {@link BigDecimal} Primitivizer, supporting nulls, for values whose
 * unscaled value fits in 55 bits and whose scale fits in a byte: the
 * unscaled value takes the high 56 bits, the scale the low 8 bits.
 */
public class BigDecimalPrimitivizer
        implements Primitivizer<BigDecimal>
    {
    public BigDecimalPrimitivizer(BigDecimal decValue)
            throws UnsupportedValueException
        {
        if (!isValueSupported(decValue))
            {
            throw new UnsupportedValueException("unsupported BigDecimal: " + decValue);
            }
        }


    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return 64;
        }

    @Override
    public long toBits(BigDecimal value)
            throws UnsupportedValueException
        {
        if (value == null)
            {
            return NULL;
            }
        if (!isValueSupported(value))
            {
            throw new UnsupportedValueException("unsupported BigDecimal: " + value);
            }
        return value.unscaledValue().longValue() << 8 | value.scale() & 0xFFL;
        }

    @Override
    public BigDecimal toObject(long lBits)
        {
        return lBits == NULL ? null : BigDecimal.valueOf(lBits >> 8, (byte) lBits);
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        if (lBits1 == NULL || lBits2 == NULL)
            {
            return Boolean.compare(lBits2 == NULL, lBits1 == NULL);
            }
        return toObject(lBits1).compareTo(toObject(lBits2));
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        if (value instanceof BigDecimal)
            {
            BigDecimal dec = (BigDecimal) value;
            return dec.unscaledValue().bitLength() < 55 && dec.scale() == (byte) dec.scale();
            }
        return value == null;
        }

    @Override
    public Primitivizer<BigDecimal> ensurePrimitivizer(Object value)
            throws UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }
        throw new UnsupportedValueException("unsupported value: " + value);
        }

    @Override
    public String toString()
        {
        return "BigDecimalPrimitivizer";
        }


    // ----- constants ------------------------------------------------------

    /**
     * The bit pattern representing null: an unscaled value of -2^55, which
     * no supported value has.
     */
    private static final long NULL = Long.MIN_VALUE;
    }
