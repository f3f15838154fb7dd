/*
 * Stand-in for the grid's core: com.tangosol.io.ReadBuffer, a readable
 * sequence of bytes (Binary is one). Only the members this project's code
 * calls.
 */
package com.tangosol.io;

import com.tangosol.util.Binary;

import java.io.DataInput;

/**
 * A readable sequence of bytes.
 */
public interface ReadBuffer
    {
    /**
     * Return the number of bytes.
     *
     * @return the length
     */
    public int length();

    /**
     * Return a copy of the bytes.
     *
     * @return the bytes
     */
    public byte[] toByteArray();

    /**
     * Return the bytes as a Binary.
     *
     * @return the Binary
     */
    public Binary toBinary();

    /**
     * Return a stream that reads the bytes from the first one.
     *
     * @return the BufferInput
     */
    public BufferInput getBufferInput();

    /**
     * Return a range of the bytes.
     *
     * @param of  the offset of the first byte
     * @param cb  the number of bytes
     *
     * @return the bytes of the range
     */
    public ReadBuffer getReadBuffer(int of, int cb);

    // ----- inner interface: BufferInput -----------------------------------

    /**
     * A DataInput that knows how far it has read.
     */
    public interface BufferInput
            extends DataInput
        {
        /**
         * Return the number of bytes read so far.
         *
         * @return the offset of the next byte to read
         */
        public int getOffset();
        }
    }
