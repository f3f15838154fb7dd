/*
 * Stand-in for the grid's core: com.oracle.coherence.common.io.MultiBufferSequence,
 * a BufferSequence over an array of buffers from one BufferManager.
 */
package com.oracle.coherence.common.io;

import java.nio.ByteBuffer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A BufferSequence over buffers acquired from a BufferManager, released to it
 * on the first {@link #dispose}.
 */
public class MultiBufferSequence
        implements BufferSequence
    {
    /**
     * Construct a MultiBufferSequence; the sequence owns the buffers from now
     * on.
     *
     * @param manager  the manager the buffers came from
     * @param aBuffer  the buffers, each holding its bytes between position
     *                 and limit
     */
    public MultiBufferSequence(BufferManager manager, ByteBuffer... aBuffer)
        {
        long cb = 0L;
        for (ByteBuffer buffer : aBuffer)
            {
            cb += buffer.remaining();
            }
        f_manager = manager;
        f_aBuffer = aBuffer;
        f_cb      = cb;
        }

    // ----- BufferSequence interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    public long getLength()
        {
        return f_cb;
        }

    /**
     * {@inheritDoc}
     */
    public int getBufferCount()
        {
        return f_aBuffer.length;
        }

    /**
     * {@inheritDoc}
     */
    public ByteBuffer getBuffer(int iBuffer)
        {
        if (f_fDisposed.get())
            {
            throw new IllegalStateException("the sequence is disposed");
            }
        return f_aBuffer[iBuffer].duplicate();
        }

    /**
     * {@inheritDoc}
     */
    public void dispose()
        {
        if (f_fDisposed.compareAndSet(false, true))
            {
            for (ByteBuffer buffer : f_aBuffer)
                {
                f_manager.release(buffer);
                }
            }
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "MultiBufferSequence(buffers=" + f_aBuffer.length + ", length=" + f_cb + ')';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The manager the buffers go back to.
     */
    private final BufferManager f_manager;

    /**
     * The buffers.
     */
    private final ByteBuffer[] f_aBuffer;

    /**
     * The total length in bytes.
     */
    private final long f_cb;

    /**
     * Set by the first dispose.
     */
    private final AtomicBoolean f_fDisposed = new AtomicBoolean();
    }
