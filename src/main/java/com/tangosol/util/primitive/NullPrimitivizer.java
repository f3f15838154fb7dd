/*
 * Starts off a primitivizer chain when no non-null value has been seen yet: it encodes only null,
 * as zero bits of width zero, and records whether a null was ever encoded. On the first non-null
 * value, ensurePrimitivizer picks a type-specific primitivizer seeded with that value, and for
 * several types it carries the recorded null support into it. Only toBits sets that record, so
 * nulls must be passed through toBits before widening if the replacement is to accept them.
 */
package com.tangosol.util.primitive;

import com.tangosol.util.Binary;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

/**
 * Dummy Primitivizer that is used if null values are the only values that
 * need to be encoded.
 */
public class NullPrimitivizer
        implements Primitivizer
    {
    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return 0;
        }

    @Override
    public long toBits(Object value)
            throws UnsupportedValueException
        {
        if (value == null)
            {
            // ensurePrimitivizer later reads this flag to decide whether the replacement must
            // reserve a null encoding.
            m_fNulls = true;
            return 0L;
            }

        throw new UnsupportedValueException();
        }

    @Override
    public Object toObject(long lBits)
        {
        // Every bit pattern decodes to null, since null is the only value this instance can
        // encode.
        return null;
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        // All encodings are the same null, so every pair compares equal.
        return 0;
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value == null;
        }

    @Override
    public Primitivizer ensurePrimitivizer(Object value)
            throws UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }

        if (value instanceof Optional)
            {
            // The Optional wrapper encodes an empty Optional as the inner null, so plain nulls
            // already encoded could not be told apart from empty Optionals.
            if (m_fNulls)
                {
                throw new UnsupportedValueException("cannot support a mix of Optional<T> and null values");
                }

            // The wrapper delegates to this instance, and its own ensurePrimitivizer widens this
            // inner one when a present value arrives.
            return new OptionalPrimitivizer<>(this);
            }
        // For Boolean, Byte and Character, the null flag is passed straight to the constructor.
        if (value instanceof Boolean)
            {
            return new BooleanPrimitivizer(m_fNulls);
            }
        if (value instanceof Byte)
            {
            return new BytePrimitivizer(m_fNulls);
            }
        if (value instanceof Character)
            {
            return new CharacterPrimitivizer(m_fNulls);
            }
        if (value instanceof Short)
            {
            // Short uses one of two shared instances, chosen by whether nulls were seen.
            return m_fNulls ? ShortPrimitivizer.INSTANCE_NULLS : ShortPrimitivizer.INSTANCE_NO_NULLS;
            }
        if (value instanceof Integer)
            {
            IntegerPrimitivizer primitivizer = new IntegerPrimitivizer((Integer) value);
            return m_fNulls ? primitivizer.ensurePrimitivizer(null) : primitivizer;
            }
        if (value instanceof Long)
            {
            // Sizes the encoding to this first value; when nulls were seen,
            // ensurePrimitivizer(null) returns a second instance that keeps at least that width
            // and reserves a random null pattern whose low bits differ from the value's.
            LongPrimitivizer primitivizer = new LongPrimitivizer((Long) value);
            return m_fNulls ? primitivizer.ensurePrimitivizer(null) : primitivizer;
            }
        if (value instanceof Float)
            {
            return FloatPrimitivizer.INSTANCE;
            }
        if (value instanceof Double)
            {
            return DoublePrimitivizer.INSTANCE;
            }

        if (value instanceof BigDecimal)
            {
            return new BigDecimalPrimitivizer((BigDecimal) value);
            }
        if (value instanceof Binary)
            {
            return new BinaryPrimitivizer((Binary) value);
            }
        if (value instanceof String)
            {
            return new StringPrimitivizer((String) value);
            }
        if (value instanceof Date)
            {
            return new DatePrimitivizer<>((Date) value);
            }
        if (value instanceof Enum)
            {
            return new EnumPrimitivizer<>((Enum) value);
            }
        // value is non-null here, because null was accepted at the first check.
        throw new UnsupportedValueException("unsupported type: " + value.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "NullPrimitivizer{nulls-encountered=" + m_fNulls + "}";
        }


    // ----- data fields ----------------------------------------------------

    private boolean m_fNulls;
    }
