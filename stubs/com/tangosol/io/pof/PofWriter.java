/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PofWriter, the writer
 * of indexed POF properties. Only the members that this project's code calls.
 */
package com.tangosol.io.pof;

import java.io.IOException;
import java.util.Collection;

/**
 * Writes the indexed properties of a POF user type.
 */
public interface PofWriter
    {
    public void writeBoolean(int iProp, boolean f)
            throws IOException;

    public void writeInt(int iProp, int n)
            throws IOException;

    public void writeLong(int iProp, long l)
            throws IOException;

    public void writeString(int iProp, String s)
            throws IOException;

    public void writeObject(int iProp, Object o)
            throws IOException;

    public void writeCollection(int iProp, Collection coll)
            throws IOException;
    }
