/*
 * Stand-in for the grid's core: com.tangosol.util.ExternalizableHelper.
 * Objects are written with Java serialization (ExternalizableLite is
 * Serializable here); a decorated Binary is a format of this stand-in's
 * own (see decorate). Only the members this project's code calls.
 */
package com.tangosol.util;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.ReadBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpers that write objects to DataOutput and read them back, and that
 * decorate a Binary value with other Binaries.
 */
public abstract class ExternalizableHelper
        extends Base
    {
    // ----- objects --------------------------------------------------------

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
            if (o instanceof ExternalizableLite)
                {
                DataOutputStream out = new DataOutputStream(stream);
                out.writeByte(FMT_EXT);
                out.writeUTF(o.getClass().getName());
                ((ExternalizableLite) o).writeExternal(out);
                out.flush();
                }
            else
                {
                try (ObjectOutputStream out = new ObjectOutputStream(stream))
                    {
                    out.writeObject(o);
                    }
                }
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Deserialize the object; of a decorated Binary, the object is read
     * from the undecorated value.
     *
     * @param bin  the serialized form, possibly decorated
     *
     * @return the object (null if a decorated Binary has no value)
     */
    public static Object fromBinary(Binary bin)
        {
        return fromBinary(bin, null);
        }

    public static void writeObject(DataOutput out, Object o)
            throws IOException
        {
        Binary bin = toBinary(o);
        out.writeInt(bin.length());
        out.write(bin.toByteArray());
        }

    public static <T> T readObject(DataInput in)
            throws IOException
        {
        return readObject(in, null);
        }

    /**
     * Read an object written by writeObject, resolving its classes through
     * the ClassLoader.
     *
     * @param in      the stream
     * @param loader  the ClassLoader, or null for the default resolution
     *
     * @param <T>  the type of the object
     *
     * @return the object
     *
     * @throws IOException  if an I/O error occurs
     */
    @SuppressWarnings("unchecked")
    public static <T> T readObject(DataInput in, ClassLoader loader)
            throws IOException
        {
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        return (T) fromBinary(new Binary(ab), loader);
        }

    // ----- collections ----------------------------------------------------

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

    /**
     * Write the entries of a map: their count, then each key and value.
     *
     * @param out  the stream
     * @param map  the map
     *
     * @throws IOException  if an I/O error occurs
     */
    public static void writeMap(DataOutput out, Map map)
            throws IOException
        {
        int c = map.size();
        out.writeInt(c);
        Iterator iter = map.entrySet().iterator();
        for (int i = 0; i < c; i++)
            {
            // exactly the count written, even if the map changes meanwhile
            Map.Entry entry = (Map.Entry) iter.next();
            writeObject(out, entry.getKey());
            writeObject(out, entry.getValue());
            }
        }

    /**
     * Read the entries written by writeMap into the given map.
     *
     * @param in      the stream
     * @param map     the map to fill
     * @param loader  the ClassLoader of the keys and values, or null
     *
     * @return the number of entries read
     *
     * @throws IOException  if an I/O error occurs
     */
    public static int readMap(DataInput in, Map map, ClassLoader loader)
            throws IOException
        {
        int c = in.readInt();
        if (c < 0)
            {
            throw new IOException("negative map size: " + c);
            }
        for (int i = 0; i < c; i++)
            {
            Object oKey   = readObject(in, loader);
            Object oValue = readObject(in, loader);
            map.put(oKey, oValue);
            }
        return c;
        }

    // ----- primitives and strings -----------------------------------------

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

    public static void writeInt(DataOutput out, int n)
            throws IOException
        {
        out.writeInt(n);
        }

    public static int readInt(DataInput in)
            throws IOException
        {
        return in.readInt();
        }

    /**
     * Write a string, which may be null and of any length: its UTF-8 length
     * (-1 for null), then its UTF-8 bytes.
     *
     * @param out  the stream
     * @param s    the string, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public static void writeSafeUTF(DataOutput out, String s)
            throws IOException
        {
        if (s == null)
            {
            out.writeInt(-1);
            }
        else
            {
            byte[] ab = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(ab.length);
            out.write(ab);
            }
        }

    /**
     * Read a string written by writeSafeUTF.
     *
     * @param in  the stream
     *
     * @return the string, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public static String readSafeUTF(DataInput in)
            throws IOException
        {
        int cb = in.readInt();
        if (cb < -1)
            {
            throw new IOException("invalid string length: " + cb);
            }
        if (cb == -1)
            {
            return null;
            }
        byte[] ab = new byte[cb];
        in.readFully(ab);
        return new String(ab, StandardCharsets.UTF_8);
        }

    /**
     * Write a string in the format of writeSafeUTF.
     *
     * @param out  the stream
     * @param s    the string, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public static void writeUTF(DataOutput out, String s)
            throws IOException
        {
        writeSafeUTF(out, s);
        }

    /**
     * Read a string written by writeUTF.
     *
     * @param in  the stream
     *
     * @return the string, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    public static String readUTF(DataInput in)
            throws IOException
        {
        return readSafeUTF(in);
        }

    // ----- decorations ----------------------------------------------------

    /**
     * Return the Binary value decorated, under the id, with the buffer; a
     * null buffer removes the decoration of the id.
     * <p>
     * A decorated Binary is the byte FMT_DECO, an int whose bit n is set if
     * the part n is present, then each present part (0 the value, 1 to
     * DECO_ID_MAX the decorations) in order as an int length and the bytes.
     * A Binary without decorations is the value itself. A value that starts
     * with the byte FMT_DECO cannot be told from a decorated Binary.
     *
     * @param bin      the value, possibly decorated already, or null
     * @param nId      the decoration id, 1 to DECO_ID_MAX
     * @param bufDeco  the decoration, or null to remove it
     *
     * @return the decorated Binary (null if there is no value and no
     *         decoration left)
     */
    public static Binary decorate(Binary bin, int nId, ReadBuffer bufDeco)
        {
        if (nId < 1 || nId > DECO_ID_MAX)
            {
            throw new IllegalArgumentException("decoration id out of range 1.." + DECO_ID_MAX + ": " + nId);
            }
        ReadBuffer[] abuf = getParts(bin);
        abuf[nId] = bufDeco;

        int cDeco = 0;
        for (int i = 1; i <= DECO_ID_MAX; i++)
            {
            if (abuf[i] != null)
                {
                cDeco++;
                }
            }
        if (cDeco == 0)
            {
            return abuf[0] == null ? null : abuf[0].toBinary();
            }

        try
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream      out    = new DataOutputStream(stream);
            int                   nMask  = 0;
            for (int i = 0; i <= DECO_ID_MAX; i++)
                {
                if (abuf[i] != null)
                    {
                    nMask |= 1 << i;
                    }
                }
            out.writeByte(FMT_DECO);
            out.writeInt(nMask);
            for (int i = 0; i <= DECO_ID_MAX; i++)
                {
                if (abuf[i] != null)
                    {
                    byte[] ab = abuf[i].toByteArray();
                    out.writeInt(ab.length);
                    out.write(ab);
                    }
                }
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Return the decoration of the id.
     *
     * @param buf  the possibly decorated value, or null
     * @param nId  the decoration id, 1 to DECO_ID_MAX
     *
     * @return the decoration, or null if there is none
     */
    public static ReadBuffer getDecoration(ReadBuffer buf, int nId)
        {
        if (nId < 1 || nId > DECO_ID_MAX)
            {
            throw new IllegalArgumentException("decoration id out of range 1.." + DECO_ID_MAX + ": " + nId);
            }
        return getParts(buf)[nId];
        }

    /**
     * Return the value without its decorations.
     *
     * @param bin  the possibly decorated value, or null
     *
     * @return the value (the Binary itself if it is not decorated), or null
     */
    public static Binary getUndecorated(Binary bin)
        {
        ReadBuffer buf = getParts(bin)[0];
        return buf == null ? null : buf.toBinary();
        }

    // ----- internal -------------------------------------------------------

    /**
     * Deserialize the object, resolving classes through the ClassLoader.
     *
     * @param bin     the serialized form, possibly decorated
     * @param loader  the ClassLoader, or null for the default resolution
     *
     * @return the object
     */
    public static Object fromBinary(Binary bin, ClassLoader loader)
        {
        Binary binValue = getUndecorated(bin);
        if (binValue == null)
            {
            return null;
            }
        if (binValue.length() > 0 && binValue.byteAt(0) == FMT_EXT)
            {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(binValue.toByteArray())))
                {
                in.readByte();
                String             sClass = in.readUTF();
                ExternalizableLite o      = (ExternalizableLite) Class.forName(sClass, true,
                        loader == null ? Base.getContextClassLoader() : loader).getDeclaredConstructor().newInstance();
                o.readExternal(in);
                return o;
                }
            catch (IOException | ReflectiveOperationException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }
        try (ObjectInputStream in = new LoaderObjectInputStream(
                new ByteArrayInputStream(binValue.toByteArray()), loader))
            {
            return in.readObject();
            }
        catch (IOException | ClassNotFoundException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Return the parts of a possibly decorated buffer: index 0 the value,
     * 1 to DECO_ID_MAX the decorations; absent parts are null.
     *
     * @param buf  the buffer, or null
     *
     * @return the parts
     */
    private static ReadBuffer[] getParts(ReadBuffer buf)
        {
        ReadBuffer[] abuf = new ReadBuffer[DECO_ID_MAX + 1];
        if (buf == null)
            {
            return abuf;
            }
        byte[] ab = buf.toByteArray();
        if (ab.length == 0 || ab[0] != FMT_DECO)
            {
            abuf[0] = buf;
            return abuf;
            }
        try
            {
            DataInputStream in    = new DataInputStream(new ByteArrayInputStream(ab, 1, ab.length - 1));
            int             nMask = in.readInt();
            int             of    = 5;
            for (int i = 0; i <= DECO_ID_MAX; i++)
                {
                if ((nMask & (1 << i)) != 0)
                    {
                    int cb = in.readInt();
                    of += 4;
                    if (cb < 0 || of + cb > ab.length)
                        {
                        throw new IOException("corrupt decorated Binary: part " + i + " of length " + cb);
                        }
                    abuf[i] = new Binary(ab, of, cb);
                    in.skipBytes(cb);
                    of += cb;
                    }
                }
            }
        catch (IOException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        return abuf;
        }

    // ----- inner class: LoaderObjectInputStream ---------------------------

    /**
     * An ObjectInputStream that resolves classes through a given ClassLoader.
     */
    private static class LoaderObjectInputStream
            extends ObjectInputStream
        {
        /**
         * Construct the stream.
         *
         * @param in      the bytes
         * @param loader  the ClassLoader, or null for the default resolution
         *
         * @throws IOException  if the stream header cannot be read
         */
        LoaderObjectInputStream(InputStream in, ClassLoader loader)
                throws IOException
            {
            super(in);
            f_loader = loader;
            }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
            if (f_loader != null)
                {
                try
                    {
                    return Class.forName(desc.getName(), false, f_loader);
                    }
                catch (ClassNotFoundException e)
                    {
                    // primitive types and classes the loader cannot see
                    }
                }
            return super.resolveClass(desc);
            }

        /**
         * The ClassLoader, or null.
         */
        private final ClassLoader f_loader;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The first byte of a serialized ExternalizableLite: the class name and
     * what its writeExternal wrote follow.
     */
    private static final byte FMT_EXT = (byte) 0xE1;

    /**
     * The first byte of a decorated Binary.
     */
    private static final byte FMT_DECO = (byte) 0xDC;

    /**
     * The highest decoration id.
     */
    private static final int DECO_ID_MAX = 30;
    }
