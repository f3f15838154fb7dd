/*
 * Packs a Binary of at most 7 bytes, or null, into one 64-bit long and unpacks it again. toBits
 * writes the bytes from the most significant end and the length into the lowest byte, and toObject
 * reads the length first and then that many bytes. compareBits decodes both sides, so order
 * follows Binary's own comparison, with null first. The instance holds no state, and the
 * constructor only checks a sample value.
 */
package com.tangosol.util.primitive;

import com.tangosol.util.Binary;

/**
 * A {@link Binary} Primitivizer, supporting nulls, for values of up to 7
 * bytes: the bytes take the high 56 bits, the length the low 8 bits.
 */
public class BinaryPrimitivizer
        implements Primitivizer<Binary>
    {
    public BinaryPrimitivizer(Binary binValue)
            throws UnsupportedValueException
        {
        // A null sample passes, since isValueSupported accepts null; only a Binary longer than 7
        // bytes throws here.
        if (!isValueSupported(binValue))
            {
            throw new UnsupportedValueException("unsupported Binary length: " + binValue.length());
            }
        }


    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return 64;
        }

    @Override
    public long toBits(Binary value)
            throws UnsupportedValueException
        {
        if (value == null)
            {
            return NULL;
            }
        if (!isValueSupported(value))
            {
            throw new UnsupportedValueException("unsupported Binary length: " + value.length());
            }

        byte[] ab    = value.toByteArray();
        // The length starts in the low 8 bits, byte 0 goes to bits 56 to 63 and byte 6 to bits 8
        // to 15, so the bytes 0x01, 0x02 become 0x0102000000000002.
        long   lBits = ab.length;
        for (int of = 0; of < ab.length; ++of)
            {
            lBits |= (ab[of] & 0xFFL) << (56 - of * 8);
            }
        return lBits;
        }

    @Override
    public Binary toObject(long lBits)
        {
        if (lBits == NULL)
            {
            return null;
            }

        // The low byte sizes the array, and each byte is read back from the same shift that toBits
        // used.
        byte[] ab = new byte[(int) (lBits & 0xFF)];
        for (int of = 0; of < ab.length; ++of)
            {
            ab[of] = (byte) (lBits >>> (56 - of * 8));
            }
        return new Binary(ab);
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        if (lBits1 == NULL || lBits2 == NULL)
            {
            // Null sorts first: when only lBits1 is null this is compare(false, true), which is
            // negative, and two nulls compare equal.
            return Boolean.compare(lBits2 == NULL, lBits1 == NULL);
            }
        return toObject(lBits1).compareTo(toObject(lBits2));
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        return value == null || value instanceof Binary && ((Binary) value).length() <= 7;
        }

    @Override
    public Primitivizer<Binary> ensurePrimitivizer(Object value)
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
        return "BinaryPrimitivizer";
        }


    // ----- constants ------------------------------------------------------

    /**
     * The bit pattern representing null: a length of 255.
     */
    private static final long NULL = 0xFFL;
    }
