/*
 * Stand-in for the grid's core: com.tangosol.io.Serializer, which writes
 * an object to a stream and reads it back. The stand-in service keeps
 * entries as objects; the federation's POF context implements it.
 */
package com.tangosol.io;

import java.io.IOException;

/**
 * Writes an object to a BufferOutput and reads it back from a BufferInput.
 */
public interface Serializer
    {
    /**
     * Write the object to the stream.
     *
     * @param out  the stream to write to
     * @param o    the object, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public void serialize(WriteBuffer.BufferOutput out, Object o)
            throws IOException;

    /**
     * Read an object from the stream.
     *
     * @param in  the stream to read from
     *
     * @return the object, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public Object deserialize(ReadBuffer.BufferInput in)
            throws IOException;
    }
