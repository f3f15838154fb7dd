/*
 * Stand-in for the grid's core: com.tangosol.internal.util.MapBackupHelper,
 * which writes the entries of a map to a backup stream and reads them back
 * (the format is this stand-in's own).
 */
package com.tangosol.internal.util;

import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * Writes a map as its entry count, then each key and value (by
 * ExternalizableHelper.writeObject), and reads such a backup into a map.
 */
public abstract class MapBackupHelper
    {
    /**
     * Write the entries of the map.
     *
     * @param out  the stream to write to
     * @param map  the map
     *
     * @throws IOException  if an I/O error occurs
     */
    public static void writeMap(DataOutput out, Map map)
            throws IOException
        {
        ExternalizableHelper.writeMap(out, map);
        }

    /**
     * Read the entries written by writeMap into the map.
     *
     * @param in      the stream to read from
     * @param map     the map to fill
     * @param cMax    the most entries the backup may hold
     * @param loader  the ClassLoader of the keys and values, or null
     *
     * @return the number of entries read
     *
     * @throws IOException  if an I/O error occurs, or the backup holds more
     *                      than cMax entries
     */
    public static int readMap(DataInput in, Map map, int cMax, ClassLoader loader)
            throws IOException
        {
        int c = in.readInt();
        if (c < 0)
            {
            throw new IOException("not a map backup: negative entry count " + c);
            }
        if (c > cMax)
            {
            throw new IOException("the map backup holds " + c + " entries, more than the maximum " + cMax);
            }
        for (int i = 0; i < c; i++)
            {
            Object oKey   = ExternalizableHelper.readObject(in, loader);
            Object oValue = ExternalizableHelper.readObject(in, loader);
            map.put(oKey, oValue);
            }
        return c;
        }
    }
