package com.tangosol.util.primitive;

import java.util.Date;

/**
 * A {@link Date} Primitivizer, supporting nulls, encoding a value as its
 * milliseconds. Only values of the class {@code java.util.Date} itself are
 * supported, since a subclass may hold more than the milliseconds.
 *
 * @param <D> the Date type
 */
public class DatePrimitivizer<D extends Date>
        implements Primitivizer<D>
    {
    public DatePrimitivizer(D dtValue)
            throws UnsupportedValueException
        {
        if (!isValueSupported(dtValue))
            {
            throw new UnsupportedValueException("unsupported value: " + dtValue.getClass().getName());
            }
        }


    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return 64;
        }

    @Override
    public long toBits(D value)
            throws UnsupportedValueException
        {
        if (value == null)
            {
            return NULL;
            }
        if (!isValueSupported(value))
            {
            throw new UnsupportedValueException("unsupported value: " + value.getClass().getName());
            }
        return value.getTime();
        }

    @Override
    public D toObject(long lBits)
        {
        return lBits == NULL ? null : (D) new Date(lBits);
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        return Long.compare(lBits1, lBits2);
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value == null || value.getClass() == Date.class && ((Date) value).getTime() != NULL;
        }

    @Override
    public Primitivizer<D> ensurePrimitivizer(Object value)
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
        return "DatePrimitivizer";
        }


    // ----- constants ------------------------------------------------------

    /**
     * The bit pattern representing null: the least time, which is not
     * supported as a value.
     */
    private static final long NULL = Long.MIN_VALUE;
    }
