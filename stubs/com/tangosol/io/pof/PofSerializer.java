/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PofSerializer, which
 * writes the properties of a user type and reads them back.
 */
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * Writes a value of a POF user type as indexed properties and makes a value
 * back from them.
 *
 * @param <T>  the type of the values
 */
public interface PofSerializer<T>
    {
    /**
     * Write the value's properties.
     *
     * @param out  the writer of the user type
     * @param o    the value
     *
     * @throws IOException  if an I/O error occurs
     */
    public void serialize(PofWriter out, T o)
            throws IOException;

    /**
     * Read a value from its properties.
     *
     * @param in  the reader of the user type
     *
     * @return the value
     *
     * @throws IOException  if an I/O error occurs
     */
    public T deserialize(PofReader in)
            throws IOException;
    }
