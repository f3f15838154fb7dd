/*
 * Stand-in for the grid's core: com.tangosol.util.BinaryWriteBuffer, a
 * growing WriteBuffer whose contents are read as a Binary.
 */
package com.tangosol.util;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WrapperBufferOutput;
import com.tangosol.io.WriteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A WriteBuffer that grows as it is written; each BufferOutput appends to
 * the end of it.
 */
public class BinaryWriteBuffer
        implements WriteBuffer
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an empty buffer.
     *
     * @param cbCap  the initial capacity in bytes
     */
    public BinaryWriteBuffer(int cbCap)
        {
        f_stream = new ByteArrayOutputStream(cbCap);
        }

    // ----- WriteBuffer interface ------------------------------------------

    @Override
    public WriteBuffer.BufferOutput getBufferOutput()
        {
        return new WrapperBufferOutput(new DataOutputStream(f_stream));
        }

    @Override
    public ReadBuffer getReadBuffer()
        {
        return toBinary();
        }

    @Override
    public Binary toBinary()
        {
        return new Binary(f_stream.toByteArray());
        }

    // ----- data members ---------------------------------------------------

    /**
     * The bytes written.
     */
    private final ByteArrayOutputStream f_stream;
    }
