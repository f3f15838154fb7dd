/*
 * Stand-in for the grid's core: com.oracle.coherence.common.io.BufferSequence,
 * the bytes of one message held in a sequence of ByteBuffers.
 */
package com.oracle.coherence.common.io;

import com.oracle.coherence.common.base.Disposable;

import java.nio.ByteBuffer;

/**
 * A BufferSequence is a series of ByteBuffers read as one run of bytes: the
 * bytes between the position and the limit of each buffer, in order.
 * {@link #dispose} gives the buffers back to their manager.
 */
public interface BufferSequence
        extends Disposable
    {
    /**
     * Return the number of bytes in the sequence.
     *
     * @return the length in bytes
     */
    public long getLength();

    /**
     * Return the number of buffers.
     *
     * @return the buffer count
     */
    public int getBufferCount();

    /**
     * Return a view of a buffer (its own position and limit, the same
     * bytes); reading it leaves the sequence unchanged.
     *
     * @param iBuffer  the buffer index, from 0
     *
     * @return the buffer view
     */
    public ByteBuffer getBuffer(int iBuffer);
    }
