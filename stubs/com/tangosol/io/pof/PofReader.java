/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PofReader, the reader
 * of indexed POF properties. Only the members that this project's code
 * calls (and the serializers of this stand-in's POF need).
 */
package com.tangosol.io.pof;

import com.tangosol.util.Binary;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Reads the indexed properties of a POF user type, in increasing index
 * order; a property that was not written reads as null, 0 or false.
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

    /**
     * Read a Binary property.
     *
     * @param iProp  the property index
     *
     * @return the Binary, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public Binary readBinary(int iProp)
            throws IOException;

    /**
     * Read a property of any type.
     *
     * @param iProp  the property index
     *
     * @param <T>  the expected type
     *
     * @return the value, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public <T> T readObject(int iProp)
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

    /**
     * Read a map property into the given map.
     *
     * @param iProp  the property index
     * @param map    the map to fill, or null for a new one
     *
     * @return the map read (null if the property is null and no map was
     *         given)
     *
     * @throws IOException  if an I/O error occurs
     */
    public Map readMap(int iProp, Map map)
            throws IOException;

    /**
     * Return the POF context of this reader.
     *
     * @return the PofContext
     */
    public PofContext getPofContext();

    /**
     * Return the user type id of the value being read.
     *
     * @return the type id
     */
    public int getUserTypeId();

    /**
     * Return the version of the serialized form being read.
     *
     * @return the version id
     */
    public int getVersionId();

    /**
     * Read the properties that have not been read (those of a newer
     * version), ending the reading of the user type.
     *
     * @return the remaining properties, or null if there are none
     *
     * @throws IOException  if an I/O error occurs
     */
    public Binary readRemainder()
            throws IOException;
    }
