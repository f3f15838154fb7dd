/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PofWriter, the writer
 * of indexed POF properties. Only the members that this project's code
 * calls (and the serializers of this stand-in's POF need).
 */
package com.tangosol.io.pof;

import com.tangosol.util.Binary;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Writes the indexed properties of a POF user type, in increasing index
 * order.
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

    /**
     * Write a Binary property.
     *
     * @param iProp  the property index
     * @param bin    the Binary, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public void writeBinary(int iProp, Binary bin)
            throws IOException;

    public void writeObject(int iProp, Object o)
            throws IOException;

    public void writeCollection(int iProp, Collection coll)
            throws IOException;

    /**
     * Write a map property; the reader gets the entries in the map's
     * iteration order.
     *
     * @param iProp  the property index
     * @param map    the map, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public void writeMap(int iProp, Map map)
            throws IOException;

    /**
     * Return the user type id of the value being written.
     *
     * @return the type id
     */
    public int getUserTypeId();

    /**
     * Set the version of the serialized form being written.
     *
     * @param nVersionId  the version id
     */
    public void setVersionId(int nVersionId);

    /**
     * Write the properties of a newer version read by
     * PofReader.readRemainder(), ending the writing of the user type.
     *
     * @param binRemainder  the remaining properties, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public void writeRemainder(Binary binRemainder)
            throws IOException;
    }
