/*
 * Stand-in for the grid's core: com.tangosol.util.Binary, an immutable
 * sequence of bytes. Only the members that this project's code calls.
 */
package com.tangosol.util;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WrapperBufferInput;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * An immutable, comparable sequence of bytes.
 */
public class Binary
        implements ReadBuffer, Comparable<Binary>, java.io.Serializable
    {
    /**
     * Construct an empty Binary; readExternal(DataInput) may then fill it.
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

    // ----- ReadBuffer interface -------------------------------------------

    /**
     * Return a copy of the bytes.
     *
     * @return the bytes
     */
    @Override
    public byte[] toByteArray()
        {
        return m_ab.clone();
        }

    /**
     * Return the number of bytes.
     *
     * @return the length
     */
    @Override
    public int length()
        {
        return m_ab.length;
        }

    /**
     * Return this Binary.
     *
     * @return this
     */
    @Override
    public Binary toBinary()
        {
        return this;
        }

    @Override
    public ReadBuffer.BufferInput getBufferInput()
        {
        return new WrapperBufferInput(new DataInputStream(new ByteArrayInputStream(m_ab)));
        }

    @Override
    public ReadBuffer getReadBuffer(int of, int cb)
        {
        if (of < 0 || cb < 0 || of + cb > m_ab.length)
            {
            throw new IndexOutOfBoundsException("offset " + of + ", length " + cb
                    + " of a Binary of length " + m_ab.length);
            }
        return new Binary(m_ab, of, cb);
        }

    // ----- Binary methods -------------------------------------------------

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

    /**
     * Split this Binary into consecutive parts of at most the given size
     * (the last may be shorter); join(Binary[]) puts them back together.
     *
     * @param cbMax  the maximum size of a part (positive)
     *
     * @return the parts, at least one
     */
    public Binary[] split(int cbMax)
        {
        if (cbMax <= 0)
            {
            throw new IllegalArgumentException("part size must be positive: " + cbMax);
            }
        int      cb   = m_ab.length;
        int      c    = Math.max(1, (cb + cbMax - 1) / cbMax);
        Binary[] abin = new Binary[c];
        for (int i = 0; i < c; i++)
            {
            int of = i * cbMax;
            abin[i] = new Binary(m_ab, of, Math.min(cbMax, cb - of));
            }
        return abin;
        }

    /**
     * Return the concatenation of the Binaries, in order.
     *
     * @param abin  the Binaries
     *
     * @return the joined Binary
     */
    public static Binary join(Binary[] abin)
        {
        int cb = 0;
        for (Binary bin : abin)
            {
            cb += bin.m_ab.length;
            }
        byte[] ab = new byte[cb];
        int    of = 0;
        for (Binary bin : abin)
            {
            System.arraycopy(bin.m_ab, 0, ab, of, bin.m_ab.length);
            of += bin.m_ab.length;
            }
        return new Binary(ab);
        }

    /**
     * Read the contents of this (new, empty) Binary as written by
     * writeExternal(DataOutput, ReadBuffer): a length, then the bytes.
     *
     * @param in  the stream to read from
     *
     * @throws IOException  if an I/O error occurs
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        int cb = in.readInt();
        if (cb < 0)
            {
            throw new IOException("negative Binary length: " + cb);
            }
        byte[] ab = new byte[cb];
        in.readFully(ab);
        m_ab = ab;
        }

    /**
     * Write the bytes of the buffer so that readExternal(DataInput) reads
     * them back: a length, then the bytes.
     *
     * @param out  the stream to write to
     * @param buf  the buffer
     *
     * @throws IOException  if an I/O error occurs
     */
    public static void writeExternal(DataOutput out, ReadBuffer buf)
            throws IOException
        {
        byte[] ab = buf.toByteArray();
        out.writeInt(ab.length);
        out.write(ab);
        }

    // ----- Object methods -------------------------------------------------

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

    // ----- data members ---------------------------------------------------

    /**
     * The bytes (replaced only by readExternal on a new Binary).
     */
    private byte[] m_ab;
    }
