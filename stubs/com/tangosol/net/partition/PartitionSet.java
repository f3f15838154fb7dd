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
     * Construct a copy of the set.
     *
     * @param parts  the set to copy
     */
    public PartitionSet(PartitionSet parts)
        {
        m_cPartitions = parts.m_cPartitions;
        m_bits.or(parts.m_bits);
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

    /**
     * Add the partitions of the other set.
     *
     * @param parts  the partitions to add
     *
     * @return true if any was added
     */
    public boolean add(PartitionSet parts)
        {
        int cBefore = m_bits.cardinality();
        m_bits.or(parts.m_bits);
        return m_bits.cardinality() > cBefore;
        }

    /**
     * Return true if the set holds every partition of the other set.
     *
     * @param parts  the partitions
     *
     * @return true if all are held
     */
    public boolean contains(PartitionSet parts)
        {
        BitSet bits = (BitSet) parts.m_bits.clone();
        bits.andNot(m_bits);
        return bits.isEmpty();
        }

    /**
     * Return true if the set holds no partition.
     *
     * @return true if empty
     */
    public boolean isEmpty()
        {
        return m_bits.isEmpty();
        }

    /**
     * Return the first partition in the set at or after the partition.
     *
     * @param nPartition  the partition to start at
     *
     * @return the next partition, or -1 if there is none
     */
    public int next(int nPartition)
        {
        return nPartition >= m_cPartitions ? -1 : m_bits.nextSetBit(nPartition);
        }

    /**
     * Return the number of partitions of the service.
     *
     * @return the partition count
     */
    public int getPartitionCount()
        {
        return m_cPartitions;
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
