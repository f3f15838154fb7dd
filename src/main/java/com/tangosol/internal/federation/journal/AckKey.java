package com.tangosol.internal.federation.journal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.partition.KeyPartitioningStrategy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 * The key of an entry in the ack cache.
 * <p>
 * An inbound key names a stream of records replicated from a source
 * participant's partition into a local (target) partition; its entry holds
 * the {@link com.tangosol.internal.federation.protocol.PartitionStreamStatus}.
 * An outbound key has no source partition (-1) and names the local
 * participant; its entry holds the partition's outbound
 * {@link com.tangosol.internal.federation.protocol.PartitionStreamId}.
 * The key lives in the target partition.
 */
public class AckKey
        implements KeyPartitioningStrategy.PartitionAwareKey, ExternalizableLite, PortableObject
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for deserialization).
     */
    public AckKey()
        {
        }

    /**
     * Construct an {@link AckKey}.
     *
     * @param nSourcePartition    the source participant's partition, or -1
     *                            for the outbound stream of the local
     *                            participant
     * @param sSourceParticipant  the source participant
     * @param nTargetPartition    the local partition the key lives in
     */
    public AckKey(int nSourcePartition, String sSourceParticipant, int nTargetPartition)
        {
        m_nSourcePartition   = nSourcePartition;
        m_sSourceParticipant = sSourceParticipant;
        m_nTargetPartition   = nTargetPartition;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the partition the key lives in (the local, target partition).
     *
     * @return the target partition id
     */
    @Override
    public int getPartitionId()
        {
        return m_nTargetPartition;
        }

    /**
     * Return the source participant.
     *
     * @return the source participant's name
     */
    public String getSourceParticipant()
        {
        return m_sSourceParticipant;
        }

    /**
     * Return true if the key names the outbound stream of the local
     * participant (no source partition).
     *
     * @return true for an outbound key
     */
    public boolean isOutbound()
        {
        return m_nSourcePartition == -1;
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        m_nSourcePartition   = in.readInt();
        m_sSourceParticipant = in.readBoolean() ? in.readUTF() : null;
        m_nTargetPartition   = in.readInt();
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        String sParticipant = m_sSourceParticipant;

        out.writeInt(m_nSourcePartition);
        out.writeBoolean(sParticipant != null);
        if (sParticipant != null)
            {
            out.writeUTF(sParticipant);
            }
        out.writeInt(m_nTargetPartition);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        m_nSourcePartition   = in.readInt(0);
        m_sSourceParticipant = in.readString(1);
        m_nTargetPartition   = in.readInt(2);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeInt(0, m_nSourcePartition);
        out.writeString(1, m_sSourceParticipant);
        out.writeInt(2, m_nTargetPartition);
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public boolean equals(Object o)
        {
        if (this == o)
            {
            return true;
            }
        if (o instanceof AckKey)
            {
            AckKey that = (AckKey) o;
            return m_nSourcePartition == that.m_nSourcePartition
                   && m_nTargetPartition == that.m_nTargetPartition
                   && Objects.equals(m_sSourceParticipant, that.m_sSourceParticipant);
            }
        return false;
        }

    @Override
    public int hashCode()
        {
        int nHash = 31 * m_nSourcePartition + m_nTargetPartition;
        return 31 * nHash + (m_sSourceParticipant == null ? 0 : m_sSourceParticipant.hashCode());
        }

    @Override
    public String toString()
        {
        return "AckKey{SourcePartition=" + m_nSourcePartition
               + ", SourceParticipant=" + m_sSourceParticipant
               + ", TargetPartition=" + m_nTargetPartition + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The source participant's partition, or -1 for an outbound key.
     */
    private int m_nSourcePartition;

    /**
     * The source participant.
     */
    private String m_sSourceParticipant;

    /**
     * The local partition the key lives in.
     */
    private int m_nTargetPartition;
    }
