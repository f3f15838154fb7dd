/*
 * Stand-in for the grid's core: com.tangosol.net.partition.SimplePartitionKey,
 * a key that stands for a partition and lives in it.
 */
package com.tangosol.net.partition;

import java.io.Serializable;

/**
 * The key of a partition: equal for the same partition, stored in that
 * partition.
 */
public class SimplePartitionKey
        implements KeyPartitioningStrategy.PartitionAwareKey, Serializable
    {
    /**
     * Construct the key of the partition.
     *
     * @param nPartition  the partition
     */
    protected SimplePartitionKey(int nPartition)
        {
        m_nPartition = nPartition;
        }

    /**
     * Return the key of the partition.
     *
     * @param nPartition  the partition
     *
     * @return the key
     */
    public static SimplePartitionKey getPartitionKey(int nPartition)
        {
        return new SimplePartitionKey(nPartition);
        }

    public int getPartitionId()
        {
        return m_nPartition;
        }

    @Override
    public boolean equals(Object o)
        {
        return o instanceof SimplePartitionKey && ((SimplePartitionKey) o).m_nPartition == m_nPartition;
        }

    @Override
    public int hashCode()
        {
        return m_nPartition;
        }

    @Override
    public String toString()
        {
        return "SimplePartitionKey{" + m_nPartition + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition.
     */
    private final int m_nPartition;
    }
