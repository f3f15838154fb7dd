/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PofBufferWriter, the
 * PofWriter of a user type. The POF form is this stand-in's own:
 * see writeValue.
 */
package com.tangosol.io.pof;

import com.tangosol.util.Binary;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Writes the properties of one user type value into a buffer, and writes
 * any value (writeValue) in this stand-in's POF form.
 * <p>
 * A value is a tag byte and its data: T_NULL; T_BOOLEAN a byte; T_INT an
 * int; T_LONG a long; T_STRING and T_BINARY an int length and the bytes
 * (UTF-8 for a string); T_COLLECTION, T_SET and T_ARRAY an int count and the
 * values; T_MAP an int count and the keys and values; T_USER the int type
 * id, the int version id, an int length and the properties. Each property
 * is its int index, an int length and its value; properties are in
 * increasing index order, so the ones after those a reader knows form its
 * remainder.
 */
public class PofBufferWriter
        implements PofWriter
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct the writer of a value of the user type.
     *
     * @param ctx      the POF context
     * @param nTypeId  the user type id
     */
    public PofBufferWriter(PofContext ctx, int nTypeId)
        {
        f_ctx     = ctx;
        f_nTypeId = nTypeId;
        f_stream  = new ByteArrayOutputStream();
        f_out     = new DataOutputStream(f_stream);
        }

    // ----- PofWriter interface --------------------------------------------

    @Override
    public void writeBoolean(int iProp, boolean f)
            throws IOException
        {
        writeProperty(iProp, f);
        }

    @Override
    public void writeInt(int iProp, int n)
            throws IOException
        {
        writeProperty(iProp, n);
        }

    @Override
    public void writeLong(int iProp, long l)
            throws IOException
        {
        writeProperty(iProp, l);
        }

    @Override
    public void writeString(int iProp, String s)
            throws IOException
        {
        writeProperty(iProp, s);
        }

    @Override
    public void writeBinary(int iProp, Binary bin)
            throws IOException
        {
        writeProperty(iProp, bin);
        }

    @Override
    public void writeObject(int iProp, Object o)
            throws IOException
        {
        writeProperty(iProp, o);
        }

    @Override
    public void writeCollection(int iProp, Collection coll)
            throws IOException
        {
        writeProperty(iProp, coll);
        }

    @Override
    public void writeMap(int iProp, Map map)
            throws IOException
        {
        writeProperty(iProp, map);
        }

    @Override
    public int getUserTypeId()
        {
        return f_nTypeId;
        }

    @Override
    public void setVersionId(int nVersionId)
        {
        if (nVersionId < 0)
            {
            throw new IllegalArgumentException("negative version id: " + nVersionId);
            }
        m_nVersionId = nVersionId;
        }

    @Override
    public void writeRemainder(Binary binRemainder)
            throws IOException
        {
        ensureOpen();
        if (binRemainder != null)
            {
            f_out.write(binRemainder.toByteArray());
            }
        m_fClosed = true;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Write any value in the POF form (see the class comment).
     *
     * @param out  the stream to write to
     * @param ctx  the POF context of the user types
     * @param o    the value, or null
     *
     * @throws IOException               if an I/O error occurs
     * @throws IllegalArgumentException  if the value is of no POF type
     */
    public static void writeValue(DataOutput out, PofContext ctx, Object o)
            throws IOException
        {
        if (o == null)
            {
            out.writeByte(T_NULL);
            }
        else if (ctx.isUserType(o))
            {
            int             nTypeId = ctx.getUserTypeIdentifier(o);
            PofBufferWriter writer  = new PofBufferWriter(ctx, nTypeId);

            ctx.getPofSerializer(nTypeId).serialize(writer, o);

            byte[] ab = writer.f_stream.toByteArray();
            out.writeByte(T_USER);
            out.writeInt(nTypeId);
            out.writeInt(writer.m_nVersionId);
            out.writeInt(ab.length);
            out.write(ab);
            }
        else if (o instanceof Boolean)
            {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean((Boolean) o);
            }
        else if (o instanceof Integer)
            {
            out.writeByte(T_INT);
            out.writeInt((Integer) o);
            }
        else if (o instanceof Long)
            {
            out.writeByte(T_LONG);
            out.writeLong((Long) o);
            }
        else if (o instanceof String)
            {
            byte[] ab = ((String) o).getBytes(StandardCharsets.UTF_8);
            out.writeByte(T_STRING);
            out.writeInt(ab.length);
            out.write(ab);
            }
        else if (o instanceof Binary)
            {
            byte[] ab = ((Binary) o).toByteArray();
            out.writeByte(T_BINARY);
            out.writeInt(ab.length);
            out.write(ab);
            }
        else if (o instanceof Collection)
            {
            Collection coll = (Collection) o;
            Object[]   ao   = coll.toArray();
            out.writeByte(coll instanceof Set ? T_SET : T_COLLECTION);
            writeValues(out, ctx, ao);
            }
        else if (o instanceof Map)
            {
            Object[] aEntry = ((Map) o).entrySet().toArray();
            out.writeByte(T_MAP);
            out.writeInt(aEntry.length);
            for (Object oEntry : aEntry)
                {
                Map.Entry entry = (Map.Entry) oEntry;
                writeValue(out, ctx, entry.getKey());
                writeValue(out, ctx, entry.getValue());
                }
            }
        else if (o instanceof Object[])
            {
            out.writeByte(T_ARRAY);
            writeValues(out, ctx, (Object[]) o);
            }
        else
            {
            throw new IllegalArgumentException("cannot write a " + o.getClass().getName()
                    + " as POF: it is not a user type of the POF context");
            }
        }

    /**
     * Write the count of the values, then each value.
     *
     * @param out  the stream to write to
     * @param ctx  the POF context
     * @param ao   the values
     *
     * @throws IOException  if an I/O error occurs
     */
    private static void writeValues(DataOutput out, PofContext ctx, Object[] ao)
            throws IOException
        {
        out.writeInt(ao.length);
        for (Object o : ao)
            {
            writeValue(out, ctx, o);
            }
        }

    /**
     * Write a property: its index, the length of its value and the value.
     *
     * @param iProp  the property index, above those written before
     * @param o      the value
     *
     * @throws IOException  if an I/O error occurs
     */
    private void writeProperty(int iProp, Object o)
            throws IOException
        {
        ensureOpen();
        if (iProp < 0 || iProp <= m_iPropLast)
            {
            throw new IllegalArgumentException("property " + iProp + " of user type " + f_nTypeId
                    + " written after property " + m_iPropLast + " (indexes must increase)");
            }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(new DataOutputStream(stream), f_ctx, o);

        f_out.writeInt(iProp);
        f_out.writeInt(stream.size());
        stream.writeTo(f_out);
        m_iPropLast = iProp;
        }

    /**
     * Fail if the remainder has been written.
     */
    private void ensureOpen()
        {
        if (m_fClosed)
            {
            throw new IllegalStateException("user type " + f_nTypeId + " written after its remainder");
            }
        }

    // ----- constants ------------------------------------------------------

    /**
     * The tags of the POF values.
     */
    static final byte T_NULL       = 0;
    static final byte T_BOOLEAN    = 1;
    static final byte T_INT        = 2;
    static final byte T_LONG       = 3;
    static final byte T_STRING     = 4;
    static final byte T_BINARY     = 5;
    static final byte T_COLLECTION = 6;
    static final byte T_SET        = 7;
    static final byte T_MAP        = 8;
    static final byte T_ARRAY      = 9;
    static final byte T_USER       = 10;

    // ----- data members ---------------------------------------------------

    /**
     * The POF context.
     */
    private final PofContext f_ctx;

    /**
     * The user type id of the value written.
     */
    private final int f_nTypeId;

    /**
     * The properties written.
     */
    private final ByteArrayOutputStream f_stream;

    /**
     * The stream over f_stream.
     */
    private final DataOutputStream f_out;

    /**
     * The version id of the value written.
     */
    private int m_nVersionId;

    /**
     * The index of the last property written.
     */
    private int m_iPropLast = -1;

    /**
     * True once the remainder is written.
     */
    private boolean m_fClosed;
    }
