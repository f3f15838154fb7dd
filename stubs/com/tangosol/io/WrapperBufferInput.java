/*
 * Stand-in for the grid's core: com.tangosol.io.WrapperBufferInput, a
 * BufferInput over any DataInput; it counts the bytes it reads.
 */
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A BufferInput that reads from a DataInput and counts the bytes read.
 */
public class WrapperBufferInput
        implements ReadBuffer.BufferInput
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a BufferInput reading from the DataInput.
     *
     * @param in  the DataInput to read from
     */
    public WrapperBufferInput(DataInput in)
        {
        f_in = in;
        }

    // ----- BufferInput interface ------------------------------------------

    @Override
    public int getOffset()
        {
        return m_of;
        }

    // ----- DataInput interface --------------------------------------------

    @Override
    public void readFully(byte[] ab)
            throws IOException
        {
        readFully(ab, 0, ab.length);
        }

    @Override
    public void readFully(byte[] ab, int of, int cb)
            throws IOException
        {
        f_in.readFully(ab, of, cb);
        m_of += cb;
        }

    @Override
    public int skipBytes(int cb)
            throws IOException
        {
        int cbSkipped = f_in.skipBytes(cb);
        m_of += cbSkipped;
        return cbSkipped;
        }

    @Override
    public boolean readBoolean()
            throws IOException
        {
        return readByte() != 0;
        }

    @Override
    public byte readByte()
            throws IOException
        {
        byte b = f_in.readByte();
        m_of++;
        return b;
        }

    @Override
    public int readUnsignedByte()
            throws IOException
        {
        return readByte() & 0xFF;
        }

    @Override
    public short readShort()
            throws IOException
        {
        short n = f_in.readShort();
        m_of += 2;
        return n;
        }

    @Override
    public int readUnsignedShort()
            throws IOException
        {
        return readShort() & 0xFFFF;
        }

    @Override
    public char readChar()
            throws IOException
        {
        return (char) readShort();
        }

    @Override
    public int readInt()
            throws IOException
        {
        int n = f_in.readInt();
        m_of += 4;
        return n;
        }

    @Override
    public long readLong()
            throws IOException
        {
        long l = f_in.readLong();
        m_of += 8;
        return l;
        }

    @Override
    public float readFloat()
            throws IOException
        {
        return Float.intBitsToFloat(readInt());
        }

    @Override
    public double readDouble()
            throws IOException
        {
        return Double.longBitsToDouble(readLong());
        }

    /**
     * Read bytes up to the end of the line (a '\n', a "\r\n" or the end of
     * the stream), each byte one character.
     *
     * @return the line, or null at the end of the stream
     *
     * @throws IOException  if an I/O error occurs
     */
    @Override
    public String readLine()
            throws IOException
        {
        StringBuilder sb = new StringBuilder();
        while (true)
            {
            int b;
            try
                {
                b = readUnsignedByte();
                }
            catch (EOFException e)
                {
                return sb.length() == 0 ? null : sb.toString();
                }
            // Only a '\n' ends a line here, so a lone '\r' stays in the text. The DataInput
            // contract also ends a line at a '\r' that no '\n' follows.
            if (b == '\n')
                {
                int cch = sb.length();
                if (cch > 0 && sb.charAt(cch - 1) == '\r')
                    {
                    sb.setLength(cch - 1);
                    }
                return sb.toString();
                }
            sb.append((char) b);
            }
        }

    @Override
    public String readUTF()
            throws IOException
        {
        // reads its length and bytes through this object, which counts them
        return DataInputStream.readUTF(this);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The DataInput read from.
     */
    private final DataInput f_in;

    /**
     * The number of bytes read.
     */
    private int m_of;
    }
