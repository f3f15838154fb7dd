package com.tangosol.util.primitive;

/**
 * A String Primitivizer able to optimally encode multiple String values using a
 * set of discreet bit-encodings and fixed length strings.
 */
public class StringPrimitivizer
        implements Primitivizer<String>
    {
    // ----- constructors ---------------------------------------------------

    public StringPrimitivizer(String s)
            throws UnsupportedValueException
        {
        if (s == null)
            {
            f_cBits  = 7;
            f_cchMax = 2;
            }
        else
            {
            checkStringLength(s, 7);
            f_cBits  = calculateBitEncoding(s);
            f_cchMax = calculateMaxChars(s, f_cBits);
            }
        }

    private StringPrimitivizer(int cBits, int cchMax)
        {
        assert cBits == 7 || cBits == 8 || cBits == 16;
        assert cchMax >= 2 && cchMax * cBits <= 64;

        f_cBits  = cBits;
        f_cchMax = cchMax;
        }


    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return f_cchMax * f_cBits;
        }

    @Override
    public long toBits(String s)
            throws UnsupportedValueException
        {
        if (s == null)
            {
            return NULL;
            }

        // the first character occupies the highest bits; unused trailing
        // character positions are left as zero
        int cch = s.length();
        if (cch > f_cchMax)
            {
            throw new UnsupportedValueException("length=" + cch + "; max=" + f_cchMax);
            }

        long lBits    = 0L;
        int  ILLEGAL  = 1 << f_cBits;
        for (int of = 0; of < cch; ++of)
            {
            int ch = s.charAt(of);
            if (ch == 0 || ch >= ILLEGAL)
                {
                throw new UnsupportedValueException("character out of range (" + ch + ")");
                }

            lBits |= (((long) ch) << ((f_cchMax - of - 1) * f_cBits));
            }

        return lBits;
        }

    @Override
    public String toObject(long lBits)
        {
        if (lBits == NULL)
            {
            return null;
            }

        if (lBits == 0L)
            {
            return "";
            }

        int cch  = f_cchMax - (Long.numberOfTrailingZeros(lBits) / f_cBits);
        char[] ach = new char[cch];

        int MASK = (1 << f_cBits) - 1;
        for (int of = 0; of < cch; ++of)
            {
            ach[of] = (char) ((int) (lBits >>> ((f_cchMax - of - 1) * f_cBits)) & MASK);
            }

        return new String(ach);
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        if (lBits1 == NULL)
            {
            return lBits2 == NULL ? 0 : -1;
            }
        else if (lBits2 == NULL)
            {
            return 1;
            }

        return Long.compareUnsigned(lBits1, lBits2);
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        if (value == null)
            {
            return true;
            }
        else if (value instanceof String)
            {
            String s   = (String) value;
            int    cch = s.length();
            if (cch > f_cchMax)
                {
                return false;
                }

            long   ILLEGAL = 1L << f_cBits;
            for (int of = 0; of < cch; ++of)
                {
                if (s.charAt(of) >= ILLEGAL || s.charAt(of) == 0)
                    {
                    return false;
                    }
                }

            return true;
            }

        return false;
        }

    @Override
    public Primitivizer<String> ensurePrimitivizer(Object value)
            throws UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }

        if (value instanceof String)
            {
            String s = (String) value;
            checkStringLength(s, f_cBits);

            int cBits  = Math.max(f_cBits, calculateBitEncoding(s));
            int cchMax = Math.min(64 / cBits, Math.max(f_cchMax, calculateMaxChars(s, cBits)));

            return new StringPrimitivizer(cBits, cchMax);
            }

        throw new UnsupportedValueException("unsupported type: " + value.getClass().getName());
        }

    @Override
    public String toString()
        {
        return "StringPrimitivizer{max-chars=" + f_cchMax + ", bits-per-char=" + f_cBits + "}";
        }


    // ----- internal methods -----------------------------------------------

    private static void checkStringLength(String s, int cBits)
        {
        int cch = s.length();
        if (cch * cBits > 64)
            {
            throw new UnsupportedValueException("unsupported String length: " + cch + " (" + cBits + "-bit encoding)");
            }
        }

    private static int calculateBitEncoding(String s)
        {
        // each character is encoded using 7, 8 or 16 bits, depending on the
        // largest character in the string; the zero character is not
        // allowed, since zero bits denote unused character positions

        int cch = s.length();
        int chMax  = 0;
        for (int of = 0; of < cch; ++of)
            {
            int ch = s.charAt(of);
            if (ch == '\u0000')
                {
                throw new UnsupportedValueException("String contains a Unicode 0 code-point");
                }
            chMax = Math.max(ch, chMax);
            }

        if (chMax <= 0x7f)
            {
            // 7-bit encoding
            return 7;
            }

        if (chMax <= 0xff)
            {
            // 8-bit encoding
            return 8;
            }

        // 16-bit encoding (any valid Java char)
        return 16;
        }

    private static int calculateMaxChars(String s, int cBits)
        {
        // allow at least two characters, limited by the available 64 bits
        int cch    = s.length();
        int cchMax = Math.min(Math.max(2, cch), 64 / cBits);

        if (cch > cchMax)
            {
            throw new UnsupportedValueException("unsupported String length: " + cch + " (" + cBits + "-bit encoding)");
            }

        return cchMax;
        }


    // ----- data members ---------------------------------------------------

    /**
     * The maximum length of the strings that this primitivizer can represent.
     */
    private final int f_cchMax;

    /**
     * The number of bits required to represent each encoded character.
     */
    private final int f_cBits;


    // ----- constants ------------------------------------------------------

    private static final long NULL = 1L;
    }
