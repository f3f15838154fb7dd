/*
 * Stand-in for the grid's core: com.oracle.coherence.common.io.BufferManager,
 * the source of the ByteBuffers that messages are written into.
 */
package com.oracle.coherence.common.io;

import java.nio.ByteBuffer;

/**
 * A BufferManager hands out ByteBuffers and takes them back.
 */
public interface BufferManager
    {
    /**
     * Acquire a buffer of at least the given capacity, cleared (position 0,
     * limit at its capacity).
     *
     * @param cbMin  the least capacity
     *
     * @return the buffer
     */
    public ByteBuffer acquire(int cbMin);

    /**
     * Give back a buffer acquired from this manager; it is not used
     * afterwards.
     *
     * @param buffer  the buffer
     */
    public void release(ByteBuffer buffer);
    }
