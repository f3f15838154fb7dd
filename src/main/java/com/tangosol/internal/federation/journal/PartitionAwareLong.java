package com.tangosol.internal.federation.journal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.partition.KeyPartitioningStrategy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A long value that names the partition it belongs to.
 * <p>
 * It is the key of an envelope in the envelope cache (the envelope id within
 * its partition) and identifies the first and last envelope of a replicated
 * batch. As a {@link KeyPartitioningStrategy.PartitionAwareKey} it is stored
 * in the partition it names. Instances order by partition, then by value.
 */
public class PartitionAwareLong
        implements KeyPartitioningStrategy.PartitionAwareKey, Comparable<PartitionAwareLong>,
                   ExternalizableLite, PortableObject
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for deserialization).
     */
    public PartitionAwareLong()
        {
        }

    /**
     * Construct a {@link PartitionAwareLong}.
     *
     * @param nPartition  the partition the value belongs to
     * @param lValue      the value
     */
    public PartitionAwareLong(int nPartition, long lValue)
        {
        m_nPartition = nPartition;
        m_lValue     = lValue;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the partition the value belongs to.
     *
     * @return the partition id
     */
    @Override
    public int getPartitionId()
        {
        return m_nPartition;
        }

    /**
     * Return the value.
     *
     * @return the value
     */
    public long getLong()
        {
        return m_lValue;
        }

    // ----- Comparable interface -------------------------------------------

    /**
     * Compare by partition, then by value.
     *
     * @param that  the {@link PartitionAwareLong} to compare with
     *
     * @return a negative number, zero or a positive number as this is less
     *         than, equal to or greater than that
     */
    @Override
    public int compareTo(PartitionAwareLong that)
        {
        int nCmp = Integer.compare(m_nPartition, that.m_nPartition);
        return nCmp == 0 ? Long.compare(m_lValue, that.m_lValue) : nCmp;
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        m_nPartition = in.readInt();
        m_lValue     = in.readLong();
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeInt(m_nPartition);
        out.writeLong(m_lValue);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        m_nPartition = in.readInt(0);
        m_lValue     = in.readLong(1);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeInt(0, m_nPartition);
        out.writeLong(1, m_lValue);
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public boolean equals(Object o)
        {
        if (this == o)
            {
            return true;
            }
        if (o instanceof PartitionAwareLong)
            {
            PartitionAwareLong that = (PartitionAwareLong) o;
            return m_nPartition == that.m_nPartition && m_lValue == that.m_lValue;
            }
        return false;
        }

    @Override
    public int hashCode()
        {
        return 31 * m_nPartition + Long.hashCode(m_lValue);
        }

    @Override
    public String toString()
        {
        return "PartitionAwareLong{Partition=" + m_nPartition + ", Value=" + m_lValue + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition the value belongs to.
     */
    private int m_nPartition;

    /**
     * The value.
     */
    private long m_lValue;
    }
