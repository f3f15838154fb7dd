package com.tangosol.util.primitive;

/**
 * A Primitivizer for the constants of one {@link Enum} type, supporting
 * nulls: a constant is encoded as its ordinal plus one, null as zero.
 *
 * @param <E> the Enum type
 */
public class EnumPrimitivizer<E extends Enum<E>>
        implements Primitivizer<E>
    {
    public EnumPrimitivizer(E value)
        {
        f_aValue = value.getDeclaringClass().getEnumConstants();
        }


    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return 64 - Long.numberOfLeadingZeros(f_aValue.length);
        }

    @Override
    public long toBits(E value)
            throws UnsupportedValueException
        {
        if (!isValueSupported(value))
            {
            throw new UnsupportedValueException("unsupported value: " + value);
            }
        return value == null ? NULL : value.ordinal() + 1L;
        }

    @Override
    public E toObject(long lBits)
        {
        return lBits == NULL ? null : f_aValue[(int) lBits - 1];
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        return Long.compare(lBits1, lBits2);
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value == null || value instanceof Enum
                && ((Enum) value).getDeclaringClass() == f_aValue.getClass().getComponentType();
        }

    @Override
    public Primitivizer<E> ensurePrimitivizer(Object value)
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
        return "EnumPrimitivizer{type=" + f_aValue.getClass().getComponentType().getName() + "}";
        }


    // ----- data members ---------------------------------------------------

    /**
     * The constants of the Enum type, by ordinal.
     */
    private final E[] f_aValue;


    // ----- constants ------------------------------------------------------

    /**
     * The bit pattern representing null.
     */
    private static final long NULL = 0L;
    }
