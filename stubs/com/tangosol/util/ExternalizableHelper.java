/*
 * Stand-in for the grid's core: com.tangosol.util.ExternalizableHelper.
 * Objects are written with Java serialization (ExternalizableLite is
 * Serializable here). Only the members this project's code calls.
 */
package com.tangosol.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * Helpers that write objects to DataOutput and read them back.
 */
public abstract class ExternalizableHelper
        extends Base
    {
    /**
     * Serialize the object.
     *
     * @param o  the object
     *
     * @return its serialized form
     */
    public static Binary toBinary(Object o)
        {
        try
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(stream))
                {
                out.writeObject(o);
                }
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Deserialize the object.
     *
     * @param bin  the serialized form
     *
     * @return the object
     */
    public static Object fromBinary(Binary bin)
        {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bin.toByteArray())))
            {
            return in.readObject();
            }
        catch (IOException | ClassNotFoundException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    public static void writeObject(DataOutput out, Object o)
            throws IOException
        {
        Binary bin = toBinary(o);
        out.writeInt(bin.length());
        out.write(bin.toByteArray());
        }

    public static Object readObject(DataInput in)
            throws IOException
        {
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        return fromBinary(new Binary(ab));
        }

    public static void writeCollection(DataOutput out, Collection coll)
            throws IOException
        {
        out.writeInt(coll.size());
        for (Object o : coll)
            {
            writeObject(out, o);
            }
        }

    /**
     * Read the elements of a collection into the given collection.
     *
     * @param in      the stream
     * @param coll    the collection to fill
     * @param loader  the ClassLoader (unused: Java serialization resolves)
     *
     * @return the number of elements read
     *
     * @throws IOException  if an I/O error occurs
     */
    public static int readCollection(DataInput in, Collection coll, ClassLoader loader)
            throws IOException
        {
        int c = in.readInt();
        for (int i = 0; i < c; i++)
            {
            coll.add(readObject(in));
            }
        return c;
        }

    public static void writeLong(DataOutput out, long l)
            throws IOException
        {
        out.writeLong(l);
        }

    public static long readLong(DataInput in)
            throws IOException
        {
        return in.readLong();
        }
    }
