/*
 * Maps a Character to its 16-bit code unit and, when nulls are enabled, uses 65536, one past the
 * largest char, as the null pattern, which adds a seventeenth bit. Codes are never negative, so
 * compareBits orders non-null values by comparing the bits directly, which matches Character
 * order, with null first. ensurePrimitivizer may return a new null-capable instance in place of
 * this one.
 */
package com.tangosol.util.primitive;

/**
 * A {@link Character} Primitivizer, optionally supporting nulls.
 */
public class CharacterPrimitivizer
        implements Primitivizer<Character>
    {
    public CharacterPrimitivizer(boolean fNulls)
        {
        f_fNulls = fNulls;
        }

    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return f_fNulls ? 17 : 16;
        }

    @Override
    public long toBits(Character value)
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
        // The char widens to a value from 0 to 65535 without sign extension, so 'A' gives 65.
        return value.charValue();
        }

    @Override
    public Character toObject(long lBits)
        {
        // The cast loses nothing for patterns below 65536, which are the only non-null ones toBits
        // produces.
        return lBits == NULL ? null : Character.valueOf((char) lBits);
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        if (lBits1 == NULL || lBits2 == NULL)
            {
            return Boolean.compare(lBits2 == NULL, lBits1 == NULL);
            }
        return Long.compare(lBits1, lBits2);
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value instanceof Character || value == null && f_fNulls;
        }

    @Override
    public Primitivizer<Character> ensurePrimitivizer(Object value)
            throws UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }
        if (value == null)
            {
            // Reached only for null on an instance without nulls.
            return new CharacterPrimitivizer(true);
            }
        throw new UnsupportedValueException("unsupported type: " + value.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "CharacterPrimitivizer{bit-size=" + getBitLength() + ", nulls-supported=" + f_fNulls + "}";
        }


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
