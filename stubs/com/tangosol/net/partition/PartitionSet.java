/*
 * Stand-in for the grid's core: com.tangosol.net.partition.PartitionSet.
 */
package com.tangosol.net.partition;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A set of partition ids out of a partition count.
 */
public class PartitionSet
        implements Serializable
    {
    /**
     * Construct an empty set.
     *
     * @param cPartitions  the partition count
     */
    public PartitionSet(int cPartitions)
        {
        m_cPartitions = cPartitions;
        }

    /**
     * Add the partition.
     *
     * @param nPartition  the partition id
     *
     * @return true if it was not in the set
     */
    public boolean add(int nPartition)
        {
        boolean fAdded = !m_bits.get(nPartition);
        m_bits.set(nPartition);
        return fAdded;
        }

    /**
     * Remove the partition.
     *
     * @param nPartition  the partition id
     *
     * @return true if it was in the set
     */
    public boolean remove(int nPartition)
        {
        boolean fRemoved = m_bits.get(nPartition);
        m_bits.clear(nPartition);
        return fRemoved;
        }

    public boolean contains(int nPartition)
        {
        return m_bits.get(nPartition);
        }

    @Override
    public String toString()
        {
        return "PartitionSet" + m_bits + " of " + m_cPartitions;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition count.
     */
    private final int m_cPartitions;

    /**
     * The partitions in the set.
     */
    private final BitSet m_bits = new BitSet();
    }
