/*
 * Stand-in for the grid's core: com.tangosol.io.WriteBuffer, a writable
 * sequence of bytes. Only the members this project's code calls.
 */
package com.tangosol.io;

import com.tangosol.util.Binary;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A writable sequence of bytes.
 */
public interface WriteBuffer
    {
    /**
     * Return a stream that writes to this buffer.
     *
     * @return the BufferOutput
     */
    public BufferOutput getBufferOutput();

    /**
     * Return the bytes written so far.
     *
     * @return a ReadBuffer of the bytes
     */
    public ReadBuffer getReadBuffer();

    /**
     * Return the bytes written so far as a Binary.
     *
     * @return the Binary
     */
    public Binary toBinary();

    // ----- inner interface: BufferOutput ----------------------------------

    /**
     * A DataOutput that can also copy a ReadBuffer.
     */
    public interface BufferOutput
            extends DataOutput
        {
        /**
         * Write all the bytes of the buffer.
         *
         * @param buf  the buffer
         *
         * @throws IOException  if an I/O error occurs
         */
        public void writeBuffer(ReadBuffer buf)
                throws IOException;
        }
    }
