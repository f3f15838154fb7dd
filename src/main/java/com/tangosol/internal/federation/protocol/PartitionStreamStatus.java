package com.tangosol.internal.federation.protocol;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The state of an inbound stream of replicated records, stored in the ack
 * cache under an inbound {@link com.tangosol.internal.federation.journal.AckKey}:
 * the {@link PartitionStreamId} of the source's stream and the id of the
 * last record applied from it.
 */
public class PartitionStreamStatus
        implements ExternalizableLite, PortableObject
    {
    // ----- accessors ------------------------------------------------------

    /**
     * Return the id of the source's stream.
     *
     * @return the {@link PartitionStreamId}
     */
    public PartitionStreamId getPartitionStreamId()
        {
        return m_streamId;
        }

    /**
     * Set the id of the source's stream.
     *
     * @param streamId  the {@link PartitionStreamId}
     */
    public void setPartitionStreamId(PartitionStreamId streamId)
        {
        m_streamId = streamId;
        }

    /**
     * Return the id of the last record applied from the stream, or -1 if
     * none has been applied.
     *
     * @return the last applied record id
     */
    public long getLastAck()
        {
        return m_lLastAck;
        }

    /**
     * Set the id of the last record applied from the stream.
     *
     * @param lLastAck  the last applied record id
     */
    public void setLastAck(long lLastAck)
        {
        m_lLastAck = lLastAck;
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        m_streamId = (PartitionStreamId) ExternalizableHelper.readObject(in);
        m_lLastAck = in.readLong();
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_streamId);
        out.writeLong(m_lLastAck);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        m_streamId = (PartitionStreamId) in.readObject(0);
        m_lLastAck = in.readLong(1);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(0, m_streamId);
        out.writeLong(1, m_lLastAck);
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public String toString()
        {
        return "PartitionStreamStatus{PartitionStreamId=" + m_streamId + ", LastAck=" + m_lLastAck + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The id of the source's stream.
     */
    private PartitionStreamId m_streamId;

    /**
     * The id of the last record applied from the stream.
     */
    private long m_lLastAck = -1L;
    }
