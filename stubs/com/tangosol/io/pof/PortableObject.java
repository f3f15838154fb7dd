/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PortableObject, an
 * object that writes itself to a POF stream and reads itself back.
 */
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * An object that serializes itself to a POF stream and back.
 */
public interface PortableObject
    {
    /**
     * Restore the contents of this object from the POF stream.
     *
     * @param in  the reader
     *
     * @throws IOException  if an I/O error occurs
     */
    public void readExternal(PofReader in)
            throws IOException;

    /**
     * Save the contents of this object to the POF stream.
     *
     * @param out  the writer
     *
     * @throws IOException  if an I/O error occurs
     */
    public void writeExternal(PofWriter out)
            throws IOException;
    }
