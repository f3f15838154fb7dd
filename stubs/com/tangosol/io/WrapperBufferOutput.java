/*
 * Stand-in for the grid's core: com.tangosol.io.WrapperBufferOutput, a
 * BufferOutput over any DataOutput.
 */
package com.tangosol.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A BufferOutput that writes to a DataOutput.
 */
public class WrapperBufferOutput
        implements WriteBuffer.BufferOutput
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a BufferOutput writing to the DataOutput.
     *
     * @param out  the DataOutput to write to
     */
    public WrapperBufferOutput(DataOutput out)
        {
        f_out = out;
        }

    // ----- BufferOutput interface -----------------------------------------

    @Override
    public void writeBuffer(ReadBuffer buf)
            throws IOException
        {
        f_out.write(buf.toByteArray());
        }

    // ----- DataOutput interface -------------------------------------------

    @Override
    public void write(int b)
            throws IOException
        {
        f_out.write(b);
        }

    @Override
    public void write(byte[] ab)
            throws IOException
        {
        f_out.write(ab);
        }

    @Override
    public void write(byte[] ab, int of, int cb)
            throws IOException
        {
        f_out.write(ab, of, cb);
        }

    @Override
    public void writeBoolean(boolean f)
            throws IOException
        {
        f_out.writeBoolean(f);
        }

    @Override
    public void writeByte(int b)
            throws IOException
        {
        f_out.writeByte(b);
        }

    @Override
    public void writeShort(int n)
            throws IOException
        {
        f_out.writeShort(n);
        }

    @Override
    public void writeChar(int ch)
            throws IOException
        {
        f_out.writeChar(ch);
        }

    @Override
    public void writeInt(int n)
            throws IOException
        {
        f_out.writeInt(n);
        }

    @Override
    public void writeLong(long l)
            throws IOException
        {
        f_out.writeLong(l);
        }

    @Override
    public void writeFloat(float fl)
            throws IOException
        {
        f_out.writeFloat(fl);
        }

    @Override
    public void writeDouble(double dfl)
            throws IOException
        {
        f_out.writeDouble(dfl);
        }

    @Override
    public void writeBytes(String s)
            throws IOException
        {
        f_out.writeBytes(s);
        }

    @Override
    public void writeChars(String s)
            throws IOException
        {
        f_out.writeChars(s);
        }

    @Override
    public void writeUTF(String s)
            throws IOException
        {
        f_out.writeUTF(s);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The DataOutput written to.
     */
    private final DataOutput f_out;
    }
