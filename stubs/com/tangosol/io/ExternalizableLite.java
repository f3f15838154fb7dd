/*
 * Stand-in for the grid's core: com.tangosol.io.ExternalizableLite, an
 * object that writes itself to a DataOutput and reads itself back.
 */
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * An object that serializes itself to a DataOutput and back.
 */
public interface ExternalizableLite
        extends Serializable
    {
    /**
     * Restore the contents of this object from the stream.
     *
     * @param in  the stream to read from
     *
     * @throws IOException  if an I/O error occurs
     */
    public void readExternal(DataInput in)
            throws IOException;

    /**
     * Save the contents of this object to the stream.
     *
     * @param out  the stream to write to
     *
     * @throws IOException  if an I/O error occurs
     */
    public void writeExternal(DataOutput out)
            throws IOException;
    }
