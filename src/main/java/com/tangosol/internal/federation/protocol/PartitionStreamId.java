/*
 * Holds a two-part stream id: a long primary id taken from the safe clock and an int secondary
 * counter. Calling reset starts a new stream by setting the primary to the current time and the
 * secondary to 0, and incrSecondaryId then numbers each later batch. Both serialization paths (POF
 * and DataOutput) write and read exactly these two fields in the same order. The stored flag lives
 * only in memory: it is not serialized and not part of equals or hashCode.
 */
package com.tangosol.internal.federation.protocol;

import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.util.Base;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A carrier for a long primary identifier and an int secondary identifier
 * that together identify a stream of replicated records.
 * <p>
 * The primary id is initialized from {@link Base#getSafeTimeMillis()} when
 * the id is {@link #reset() reset}, and the secondary id starts at 0 and
 * may be incremented for each subsequent batch.
 */
public class PartitionStreamId
        extends AbstractEvolvable
        implements EvolvablePortableObject, ExternalizableLite
    {

    // ---- PartitionStreamId methods ---------------------------------------

    public PartitionStreamId reset()
        {
        // Two resets within the same millisecond give the same primary, and with the secondary
        // zeroed as well the two ids are equal.
        m_lPrimaryId   = Base.getSafeTimeMillis();
        m_nSecondaryId = 0;
        return this;
        }

    // ---- interface for message ids ---------------------------------------

    public long getPrimaryId()
        {
        return m_lPrimaryId;
        }

    public void setSecondaryId(int nSecondaryId)
        {
        m_nSecondaryId=nSecondaryId;
        }

    public int getSecondaryId()
        {
        return m_nSecondaryId;
        }

    public void incrSecondaryId()
        {
        // There is no bound check, so incrementing past Integer.MAX_VALUE wraps to
        // Integer.MIN_VALUE.
        m_nSecondaryId++;
        }

    public boolean isStored()
        {
        return f_isStored.get();
        }

    /**
     * The flag only ever moves from false to true; neither reset nor any other method clears it.
     */
    public void setStored()
        {
        f_isStored.set(true);
        }

    // ---- Evolvable interface ---------------------------------------------

    @Override
    public int getImplVersion()
        {
        return POF_VERSION;
        }

    // ---- PortableObject interface ----------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        // The read order must mirror writeExternal(PofWriter): the primary at index 0 and the
        // secondary at index 1.
        m_lPrimaryId   = in.readLong(0);
        m_nSecondaryId = in.readInt(1);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeLong(0, m_lPrimaryId);
        out.writeInt(1, m_nSecondaryId);
        }

    // ---- ExternalizableLite interface ------------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        // This mirrors writeExternal(DataOutput): an 8-byte long followed by a 4-byte int, 12
        // bytes in all.
        m_lPrimaryId   = in.readLong();
        m_nSecondaryId = in.readInt();
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeLong(m_lPrimaryId);
        out.writeInt(m_nSecondaryId);
        }

    // ---- Object methods --------------------------------------------------

    @Override
    public boolean equals(Object o)
        {
        // The stored flag is ignored here, so a stored and an unstored id with the same numbers
        // compare equal.
        return o instanceof PartitionStreamId && ((PartitionStreamId) o).m_lPrimaryId == m_lPrimaryId
               && ((PartitionStreamId) o).m_nSecondaryId == m_nSecondaryId;
        }

    @Override
    public int hashCode()
        {
        // For example, primary 1 and secondary 2 give Long.hashCode(1) = 1, and 1 * 31 + 2 = 33.
        return Long.hashCode(m_lPrimaryId) * 31 + m_nSecondaryId;
        }

    @Override
    public String toString()
        {
        return "PartitionStreamId" +
                "{PrimaryId="   + m_lPrimaryId +
                ", SecondaryId=" + m_nSecondaryId +
                '}';
        }

    // ---- data members ----------------------------------------------------

    private long    m_lPrimaryId;

    private int     m_nSecondaryId;

    /**
     * Because the field is transient, a deserialized instance starts at false; neither
     * readExternal restores it.
     */
    private final transient AtomicBoolean f_isStored = new AtomicBoolean(false);

    // ---- constants -------------------------------------------------------

    public static final int POF_VERSION = 1;

    }
