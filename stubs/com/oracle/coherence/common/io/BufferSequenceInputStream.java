/*
 * Stand-in for the grid's core: com.oracle.coherence.common.io.BufferSequenceInputStream,
 * a DataInput stream reading the bytes of a BufferSequence.
 */
package com.oracle.coherence.common.io;

import java.io.DataInputStream;
import java.io.InputStream;

import java.nio.ByteBuffer;

/**
 * An input stream (and {@link java.io.DataInput}) over the bytes of a
 * BufferSequence. Reading leaves the sequence unchanged; it is not disposed
 * by the stream.
 */
public class BufferSequenceInputStream
        extends DataInputStream
    {
    /**
     * Construct a stream reading the sequence from its start.
     *
     * @param sequence  the sequence
     */
    public BufferSequenceInputStream(BufferSequence sequence)
        {
        super(new SequenceSource(sequence));
        }

    // ----- inner class: SequenceSource ------------------------------------

    /**
     * The plain stream over the buffers of the sequence.
     */
    private static class SequenceSource
            extends InputStream
        {
        /**
         * Construct the source.
         *
         * @param sequence  the sequence
         */
        SequenceSource(BufferSequence sequence)
            {
            f_sequence = sequence;
            }

        /**
         * {@inheritDoc}
         */
        public int read()
            {
            ByteBuffer buffer = current();
            return buffer == null ? -1 : buffer.get() & 0xFF;
            }

        /**
         * {@inheritDoc}
         */
        public int read(byte[] ab, int of, int cb)
            {
            if (cb == 0)
                {
                return 0;
                }
            ByteBuffer buffer = current();
            if (buffer == null)
                {
                return -1;
                }
            int cbRead = Math.min(cb, buffer.remaining());
            buffer.get(ab, of, cbRead);
            return cbRead;
            }

        /**
         * Return the buffer holding the next byte, or null at the end.
         *
         * @return the current buffer or null
         */
        private ByteBuffer current()
            {
            ByteBuffer buffer = m_buffer;
            while (buffer == null || !buffer.hasRemaining())
                {
                if (m_iBuffer + 1 >= f_sequence.getBufferCount())
                    {
                    return null;
                    }
                buffer = m_buffer = f_sequence.getBuffer(++m_iBuffer);
                }
            return buffer;
            }

        /**
         * The sequence read.
         */
        private final BufferSequence f_sequence;

        /**
         * The index of the buffer being read.
         */
        private int m_iBuffer = -1;

        /**
         * A view of the buffer being read.
         */
        private ByteBuffer m_buffer;
        }
    }
