/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PofReader, the reader
 * of indexed POF properties. Only the members that this project's code calls.
 */
package com.tangosol.io.pof;

import java.io.IOException;
import java.util.Collection;

/**
 * Reads the indexed properties of a POF user type.
 */
public interface PofReader
    {
    public boolean readBoolean(int iProp)
            throws IOException;

    public int readInt(int iProp)
            throws IOException;

    public long readLong(int iProp)
            throws IOException;

    public String readString(int iProp)
            throws IOException;

    public Object readObject(int iProp)
            throws IOException;

    /**
     * Read a collection property into the given collection.
     *
     * @param iProp  the property index
     * @param coll   the collection to fill, or null
     *
     * @return the collection read
     *
     * @throws IOException  if an I/O error occurs
     */
    public Collection readCollection(int iProp, Collection coll)
            throws IOException;
    }
