/*
 * Stand-in for the grid's core: com.oracle.coherence.common.io.BufferSequenceOutputStream,
 * a DataOutput stream writing into buffers that become a BufferSequence.
 */
package com.oracle.coherence.common.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import java.nio.ByteBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * An output stream (and {@link java.io.DataOutput}) writing into buffers
 * acquired from a BufferManager; {@link #toBufferSequence} hands them over as
 * a BufferSequence.
 */
public class BufferSequenceOutputStream
        extends DataOutputStream
    {
    /**
     * Construct a stream writing into buffers of the given manager.
     *
     * @param manager  the buffer manager
     */
    public BufferSequenceOutputStream(BufferManager manager)
        {
        super(new BufferSink(manager));
        }

    /**
     * Return the bytes written as a BufferSequence, which from now on owns
     * the buffers; the stream takes no more writes.
     *
     * @return the sequence
     *
     * @throws IOException if the stream was already turned into a sequence
     */
    public BufferSequence toBufferSequence()
            throws IOException
        {
        flush();
        return ((BufferSink) out).toBufferSequence();
        }

    // ----- inner class: BufferSink ----------------------------------------

    /**
     * The plain stream that fills the buffers.
     */
    private static class BufferSink
            extends OutputStream
        {
        /**
         * Construct the sink.
         *
         * @param manager  the buffer manager
         */
        BufferSink(BufferManager manager)
            {
            f_manager = manager;
            }

        /**
         * {@inheritDoc}
         */
        public void write(int b)
                throws IOException
            {
            ensure().put((byte) b);
            }

        /**
         * {@inheritDoc}
         */
        public void write(byte[] ab, int of, int cb)
                throws IOException
            {
            while (cb > 0)
                {
                ByteBuffer buffer = ensure();
                int        cbPut  = Math.min(cb, buffer.remaining());
                buffer.put(ab, of, cbPut);
                of += cbPut;
                cb -= cbPut;
                }
            }

        /**
         * Return a buffer with room for at least one byte.
         *
         * @return the buffer being filled
         *
         * @throws IOException if the sink was closed by toBufferSequence
         */
        private ByteBuffer ensure()
                throws IOException
            {
            if (m_fDone)
                {
                throw new IOException("the stream was turned into a BufferSequence");
                }
            ByteBuffer buffer = m_buffer;
            if (buffer == null || !buffer.hasRemaining())
                {
                int cb = m_cbNext;
                m_cbNext = Math.min(cb * 2, MAX_BUFFER);
                buffer = m_buffer = f_manager.acquire(cb);
                f_listBuffer.add(buffer);
                }
            return buffer;
            }

        /**
         * Hand the filled buffers over as a sequence.
         *
         * @return the sequence
         *
         * @throws IOException if already done
         */
        BufferSequence toBufferSequence()
                throws IOException
            {
            if (m_fDone)
                {
                throw new IOException("the stream was already turned into a BufferSequence");
                }
            m_fDone = true;
            for (ByteBuffer buffer : f_listBuffer)
                {
                buffer.flip();
                }
            return new MultiBufferSequence(f_manager, f_listBuffer.toArray(new ByteBuffer[0]));
            }

        /**
         * The first buffer size; each next buffer doubles it.
         */
        private static final int MIN_BUFFER = 1024;

        /**
         * The largest buffer size asked for.
         */
        private static final int MAX_BUFFER = 1 << 20;

        /**
         * The buffer manager.
         */
        private final BufferManager f_manager;

        /**
         * The buffers in order.
         */
        private final List<ByteBuffer> f_listBuffer = new ArrayList<>();

        /**
         * The buffer being filled.
         */
        private ByteBuffer m_buffer;

        /**
         * The size of the next buffer.
         */
        private int m_cbNext = MIN_BUFFER;

        /**
         * Set once the buffers were handed over.
         */
        private boolean m_fDone;
        }
    }
