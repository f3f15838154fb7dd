/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PofBufferReader, the
 * PofReader of a user type. It reads the POF form of PofBufferWriter.
 */
package com.tangosol.io.pof;

import com.tangosol.util.Binary;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the properties of one user type value, and reads any value
 * (readValue) written by PofBufferWriter.writeValue.
 * <p>
 * Properties are read in increasing index order; a property the reader
 * asks for that was not written reads as null, 0 or false, and written
 * properties it skips are dropped. The properties after the last one read
 * are the remainder.
 */
public class PofBufferReader
        implements PofReader
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct the reader of a value of the user type.
     *
     * @param ctx         the POF context
     * @param nTypeId     the user type id
     * @param nVersionId  the version id of the value
     * @param abProps     the properties of the value
     */
    public PofBufferReader(PofContext ctx, int nTypeId, int nVersionId, byte[] abProps)
        {
        f_ctx        = ctx;
        f_nTypeId    = nTypeId;
        f_nVersionId = nVersionId;
        f_abProps    = abProps;
        }

    // ----- PofReader interface --------------------------------------------

    @Override
    public boolean readBoolean(int iProp)
            throws IOException
        {
        Object o = readProperty(iProp);
        return o == null ? false : cast(iProp, o, Boolean.class);
        }

    @Override
    public int readInt(int iProp)
            throws IOException
        {
        Object o = readProperty(iProp);
        return o == null ? 0 : cast(iProp, o, Integer.class);
        }

    @Override
    public long readLong(int iProp)
            throws IOException
        {
        Object o = readProperty(iProp);
        return o == null ? 0L : o instanceof Integer ? (Integer) o : cast(iProp, o, Long.class);
        }

    @Override
    public String readString(int iProp)
            throws IOException
        {
        return cast(iProp, readProperty(iProp), String.class);
        }

    @Override
    public Binary readBinary(int iProp)
            throws IOException
        {
        return cast(iProp, readProperty(iProp), Binary.class);
        }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readObject(int iProp)
            throws IOException
        {
        return (T) readProperty(iProp);
        }

    @Override
    @SuppressWarnings("unchecked")
    public Collection readCollection(int iProp, Collection coll)
            throws IOException
        {
        Collection collRead = cast(iProp, readProperty(iProp), Collection.class);
        if (collRead == null || coll == null)
            {
            return collRead == null ? coll : collRead;
            }
        coll.addAll(collRead);
        return coll;
        }

    @Override
    @SuppressWarnings("unchecked")
    public Map readMap(int iProp, Map map)
            throws IOException
        {
        Map mapRead = cast(iProp, readProperty(iProp), Map.class);
        if (mapRead == null || map == null)
            {
            return mapRead == null ? map : mapRead;
            }
        map.putAll(mapRead);
        return map;
        }

    @Override
    public PofContext getPofContext()
        {
        return f_ctx;
        }

    @Override
    public int getUserTypeId()
        {
        return f_nTypeId;
        }

    @Override
    public int getVersionId()
        {
        return f_nVersionId;
        }

    @Override
    public Binary readRemainder()
            throws IOException
        {
        ensureOpen();
        int    cb  = f_abProps.length - m_of;
        Binary bin = cb == 0 ? null : new Binary(f_abProps, m_of, cb);
        m_of      = f_abProps.length;
        m_fClosed = true;
        return bin;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Read a value written by PofBufferWriter.writeValue.
     *
     * @param in   the stream to read from
     * @param ctx  the POF context of the user types
     *
     * @return the value, or null
     *
     * @throws IOException               if the stream is not a POF value
     * @throws IllegalArgumentException  if a user type id is unknown
     */
    public static Object readValue(DataInput in, PofContext ctx)
            throws IOException
        {
        byte nTag = in.readByte();
        switch (nTag)
            {
            case PofBufferWriter.T_NULL:
                return null;

            case PofBufferWriter.T_BOOLEAN:
                return in.readBoolean();

            case PofBufferWriter.T_INT:
                return in.readInt();

            case PofBufferWriter.T_LONG:
                return in.readLong();

            case PofBufferWriter.T_STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);

            case PofBufferWriter.T_BINARY:
                return new Binary(readBytes(in));

            case PofBufferWriter.T_COLLECTION:
                {
                int          c    = readCount(in);
                List<Object> list = new ArrayList<>(c);
                for (int i = 0; i < c; i++)
                    {
                    list.add(readValue(in, ctx));
                    }
                return list;
                }

            case PofBufferWriter.T_SET:
                {
                int         c   = readCount(in);
                Set<Object> set = new LinkedHashSet<>();
                for (int i = 0; i < c; i++)
                    {
                    set.add(readValue(in, ctx));
                    }
                return set;
                }

            case PofBufferWriter.T_MAP:
                {
                int                 c   = readCount(in);
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < c; i++)
                    {
                    Object oKey = readValue(in, ctx);
                    map.put(oKey, readValue(in, ctx));
                    }
                return map;
                }

            case PofBufferWriter.T_ARRAY:
                {
                int      c  = readCount(in);
                Object[] ao = new Object[c];
                for (int i = 0; i < c; i++)
                    {
                    ao[i] = readValue(in, ctx);
                    }
                return ao;
                }

            case PofBufferWriter.T_USER:
                {
                int           nTypeId    = in.readInt();
                int           nVersionId = in.readInt();
                byte[]        abProps    = readBytes(in);
                PofSerializer serializer = ctx.getPofSerializer(nTypeId);

                return serializer.deserialize(new PofBufferReader(ctx, nTypeId, nVersionId, abProps));
                }

            default:
                throw new IOException("not a POF value: tag " + nTag);
            }
        }

    /**
     * Read the value of the property, or null if it was not written.
     *
     * @param iProp  the property index, above those read before
     *
     * @return the value, or null
     *
     * @throws IOException  if an I/O error occurs
     */
    private Object readProperty(int iProp)
            throws IOException
        {
        ensureOpen();
        if (iProp < 0 || iProp <= m_iPropLast)
            {
            throw new IllegalArgumentException("property " + iProp + " of user type " + f_nTypeId
                    + " read after property " + m_iPropLast + " (indexes must increase)");
            }
        m_iPropLast = iProp;

        byte[] ab = f_abProps;
        while (m_of < ab.length)
            {
            if (m_of + 8 > ab.length)
                {
                throw new IOException("truncated property header in user type " + f_nTypeId);
                }
            int iNext = intAt(ab, m_of);
            int cb    = intAt(ab, m_of + 4);
            if (cb < 0 || m_of + 8 + cb > ab.length)
                {
                throw new IOException("property " + iNext + " of user type " + f_nTypeId
                        + " has an invalid length " + cb);
                }
            if (iNext > iProp)
                {
                break;
                }

            int ofValue = m_of + 8;
            m_of = ofValue + cb;
            if (iNext == iProp)
                {
                return readValue(new DataInputStream(new ByteArrayInputStream(ab, ofValue, cb)), f_ctx);
                }
            // a property before iProp that this reader does not read
            }
        return null;
        }

    /**
     * Return the value as the type, failing if it is of another type.
     *
     * @param iProp  the property index (for the message)
     * @param o      the value, or null
     * @param clz    the expected type
     *
     * @param <T>  the expected type
     *
     * @return the value, or null
     *
     * @throws IOException  if the value is of another type
     */
    private <T> T cast(int iProp, Object o, Class<T> clz)
            throws IOException
        {
        if (o == null || clz.isInstance(o))
            {
            return clz.cast(o);
            }
        throw new IOException("property " + iProp + " of user type " + f_nTypeId + " is a "
                + o.getClass().getName() + ", not a " + clz.getName());
        }

    /**
     * Fail if the remainder has been read.
     */
    private void ensureOpen()
        {
        if (m_fClosed)
            {
            throw new IllegalStateException("user type " + f_nTypeId + " read after its remainder");
            }
        }

    /**
     * Read an int length, then as many bytes.
     *
     * @param in  the stream
     *
     * @return the bytes
     *
     * @throws IOException  if an I/O error occurs
     */
    private static byte[] readBytes(DataInput in)
            throws IOException
        {
        byte[] ab = new byte[readCount(in)];
        in.readFully(ab);
        return ab;
        }

    /**
     * Read a count or length, failing if it is negative.
     *
     * @param in  the stream
     *
     * @return the count
     *
     * @throws IOException  if an I/O error occurs
     */
    private static int readCount(DataInput in)
            throws IOException
        {
        int c = in.readInt();
        if (c < 0)
            {
            throw new IOException("negative POF length: " + c);
            }
        return c;
        }

    /**
     * Return the big-endian int at the offset.
     *
     * @param ab  the bytes
     * @param of  the offset
     *
     * @return the int
     */
    private static int intAt(byte[] ab, int of)
        {
        return (ab[of] & 0xFF) << 24 | (ab[of + 1] & 0xFF) << 16 | (ab[of + 2] & 0xFF) << 8 | ab[of + 3] & 0xFF;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The POF context.
     */
    private final PofContext f_ctx;

    /**
     * The user type id of the value read.
     */
    private final int f_nTypeId;

    /**
     * The version id of the value read.
     */
    private final int f_nVersionId;

    /**
     * The properties of the value.
     */
    private final byte[] f_abProps;

    /**
     * The offset of the next property header.
     */
    private int m_of;

    /**
     * The index of the last property asked for.
     */
    private int m_iPropLast = -1;

    /**
     * True once the remainder is read.
     */
    private boolean m_fClosed;
    }
