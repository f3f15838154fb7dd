package com.tangosol.util.primitive;

import com.tangosol.util.Base;

/**
 * A Primitivizer for {@code Long}.
 */
public class LongPrimitivizer
        implements Primitivizer<Long>
    {
    /**
     * Starts with a fresh random null value. A null argument is sized as zero, so the encoding
     * starts at 8 bits with no null support.
     */
    public LongPrimitivizer(Long LValue)
        {
        this(LValue, null);
        }

    /**
     * Values are kept in the low cBits as two's complement, and null as the low cBits of
     * f_lNullVal. When derived from an existing instance, its null value is kept, so widening only
     * adds bytes to both.
     */
    private LongPrimitivizer(Long LValue, LongPrimitivizer that)
        {
        int  cBits     = calcBitSize(LValue);
        boolean fNulls = LValue == null;

        long lNullVal;
        // Each byte of the mask result is 10xxxxxx, never 0x00 or 0xFF. The bytes above a value
        // that fits in cBits are all 0x00 or all 0xFF, so one extra byte always tells such a value
        // apart from null.
        if (that == null)
            {
            do
                {
                // generate a random null value with the high bit of every
                // byte set and the second-highest bit of every byte cleared
                lNullVal = ((Base.getRandom().nextLong() & 0xBFBFBFBFBFBFBFBFL) | 0x8080808080808080L);
                }
            // the null value must not collide with the bit pattern of the
            // supplied value
            while (LValue != null && ((LValue ^ lNullVal) & (-1L >>> (64 - cBits))) == 0);
            }
        else
            {
            // reuse the existing null value, widening the bit-encoding by 8
            // bits if its bit pattern has already been encountered
            lNullVal      = that.f_lNullVal;
            fNulls       |= that.f_fNulls;
            // A value whose low bits matched the null pattern was seen, so one more byte is added
            // to separate that value from null.
            cBits         = Math.max(cBits, that.f_cBits + (that.m_fBitPatternEncountered ? 8 : 0));

            // ensure that the null value does not collide with this value
            if (fNulls && LValue != null && ((LValue ^ lNullVal) & (-1L >>> (64 - cBits))) == 0)
                {
                // LValue fits in cBits, so by the byte rule above one more byte is enough to
                // separate it from null. That needs cBits below 64 here and at most 64 afterwards.
                assert cBits < 64;
                assert LValue != lNullVal;

                // use the next bit size and hope that gets us away
                cBits += 8;
                assert cBits <= 64;
                }
            }

        f_cBits      = cBits;
        f_fNulls     = fNulls;
        f_lNullVal   = lNullVal;
        // For example, 16 bits gives 0xFFFF.
        f_lBitMask   = -1L >>> (64 - cBits);
        }


    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return f_cBits;
        }

    @Override
    public long toBits(Long value)
            throws UnsupportedValueException
        {
        return value == null ? toNullBits() : toBits(value.longValue());
        }

    @Override
    public Long toObject(long lBits)
        {
        return this.isNull(lBits) ? null : Long.valueOf(toLong(lBits));
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        // Null sorts before every value.
        if (isNull(lBits1))
            {
            return isNull(lBits2) ? 0 : -1;
            }
        else if (isNull(lBits2))
            {
            return 1;
            }

        return Long.compare(toLong(lBits1), toLong(lBits2));
        }

    @Override
    public boolean isValueSupported(Object oValue)
        {
        return oValue instanceof Long
                ? isLongSupported(((Long) oValue).longValue())
                : f_fNulls && oValue == null;
        }

    @Override
    public Primitivizer<Long> ensurePrimitivizer(Object oValue)
            throws UnsupportedValueException
        {
        if (isValueSupported(oValue))
            {
            return this;
            }

        if (oValue == null)
            {
            // A seen null pattern forces 8 more bits when null is added, and at 64 bits there is
            // no room for them.
            if (!f_fNulls && (f_cBits < 64 || !m_fBitPatternEncountered))
                {
                return new LongPrimitivizer(null, this);
                }

            // impractically, the bit-pattern takes all 64-bits and we have
            // never added any null value before
            throw new UnsupportedValueException("can not support null");
            }

        if (oValue instanceof Long)
            {
            Long LValue = (Long) oValue;
            // A value equal to the null value in all 64 bits would collide at every width.
            if (f_fNulls && LValue.longValue() == f_lNullVal)
                {
                throw new UnsupportedValueException("reserved value encountered");
                }

            return new LongPrimitivizer(LValue, this);
            }

        throw new UnsupportedValueException("unsupported type: " + oValue.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "LongPrimitivizer{bit-size=" + getBitLength() + ", nulls-supported=" + f_fNulls + "}";
        }


    // ----- internal methods -----------------------------------------------

    private static int calcBitSize(Long LValue)
        {
        // Null is sized as 0, which needs 8 bits.
        long lValue = LValue == null ? 0L : LValue.longValue();

        // the position of the highest significant bit (of the value, or of
        // its complement for negative values), plus room for the sign,
        // rounded up to the nearest multiple of 8
        int cBits = 2 + Long.numberOfTrailingZeros(Long.highestOneBit(1L | (lValue < 0
                              ? ~lValue
                              : lValue
                         )));

        // For example, 127 gives bit position 6, plus 2 is 8, which stays 8. For 128 it is 9,
        // rounded to 16. For -129, ~ gives 128, so 16.
        return (cBits + 0x7) & ~0x7;
        }

    long toNullBits()
            throws UnsupportedValueException
        {
        if (f_fNulls)
            {
            return f_lNullVal & f_lBitMask;
            }

        throw new UnsupportedValueException("null not supported");
        }

    boolean isNull(long lBits)
        {
        return f_fNulls && ((lBits ^ f_lNullVal) & f_lBitMask) == 0L;
        }

    boolean isLongSupported(long lValue)
        {
        return calcBitSize(lValue) <= f_cBits && (!f_fNulls || ((lValue ^ f_lNullVal) & f_lBitMask) != 0L);
        }

    long toBits(long lValue)
        {
        // The flag is set even without null support, so a later null forces wider bits. This is
        // the only mutable field, so encoding changes state.
        if (((lValue ^ f_lNullVal) & f_lBitMask) == 0L)
            {
            m_fBitPatternEncountered = true; // ensure increasing the bit-size results in a new null value

            if (f_fNulls)
                {
                throw new UnsupportedValueException("reserved null value encountered");
                }
            }

        // For example, with 8 bits 200 sign-extends to -56, which differs from 200, so the value
        // needs more bits.
        if (((toLong(lValue) ^ lValue) & ~f_lBitMask) != 0L)
            {
            throw new UnsupportedValueException("additional bit storage required");
            }

        return lValue & f_lBitMask;
        }

    long toLong(long lBits)
        {
        // Sign-extends the low cBits; for example, with 8 bits 0xFF decodes to -1.
        return (lBits << (64 - f_cBits)) >> (64 - f_cBits);
        }


    // ----- data members ---------------------------------------------------

    private final int f_cBits;

    private final boolean f_fNulls;

    private final long f_lNullVal;

    private boolean m_fBitPatternEncountered;

    private final long f_lBitMask;
    }
