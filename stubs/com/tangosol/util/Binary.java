/*
 * Stand-in for the grid's core: com.tangosol.util.Binary, an immutable
 * sequence of bytes. Only the members that this project's code calls.
 */
package com.tangosol.util;

import java.util.Arrays;

/**
 * An immutable, comparable sequence of bytes.
 */
public class Binary
        implements Comparable<Binary>, java.io.Serializable
    {
    /**
     * Construct an empty Binary.
     */
    public Binary()
        {
        this(new byte[0]);
        }

    /**
     * Construct a Binary holding a copy of the given bytes.
     *
     * @param ab  the bytes
     */
    public Binary(byte[] ab)
        {
        m_ab = ab.clone();
        }

    /**
     * Construct a Binary holding a copy of a range of the given bytes.
     *
     * @param ab    the bytes
     * @param of    the offset of the first byte
     * @param cb    the number of bytes
     */
    public Binary(byte[] ab, int of, int cb)
        {
        m_ab = Arrays.copyOfRange(ab, of, of + cb);
        }

    /**
     * Return a copy of the bytes.
     *
     * @return the bytes
     */
    public byte[] toByteArray()
        {
        return m_ab.clone();
        }

    /**
     * Return the number of bytes.
     *
     * @return the length
     */
    public int length()
        {
        return m_ab.length;
        }

    /**
     * Return the byte at the given offset.
     *
     * @param of  the offset
     *
     * @return the byte
     */
    public byte byteAt(int of)
        {
        return m_ab[of];
        }

    @Override
    public int compareTo(Binary that)
        {
        return Arrays.compareUnsigned(m_ab, that.m_ab);
        }

    @Override
    public boolean equals(Object o)
        {
        return o instanceof Binary && Arrays.equals(m_ab, ((Binary) o).m_ab);
        }

    @Override
    public int hashCode()
        {
        return Arrays.hashCode(m_ab);
        }

    @Override
    public String toString()
        {
        StringBuilder sb = new StringBuilder("Binary(length=").append(m_ab.length).append(", value=0x");
        for (byte b : m_ab)
            {
            sb.append(String.format("%02X", b & 0xFF));
            }
        return sb.append(')').toString();
        }

    /**
     * The bytes.
     */
    private final byte[] m_ab;
    }
