/*
 * Stand-in for the grid's core: com.tangosol.net.partition.KeyPartitioningStrategy.
 */
package com.tangosol.net.partition;

import com.tangosol.net.PartitionedService;

/**
 * Decides the partition of a key.
 */
public interface KeyPartitioningStrategy
    {
    /**
     * Return the partition the key belongs to.
     *
     * @param oKey  the key
     *
     * @return the partition id
     */
    public int getKeyPartition(Object oKey);

    /**
     * Initialize the strategy for the service.
     *
     * @param service  the service
     */
    public void init(PartitionedService service);

    /**
     * Return the partitions that the key is associated with.
     *
     * @param oKey  the key
     *
     * @return the partitions
     */
    public PartitionSet getAssociatedPartitions(Object oKey);

    // ----- inner interface: PartitionAwareKey -----------------------------

    /**
     * A key that names its own partition.
     */
    public interface PartitionAwareKey
        {
        /**
         * @return the partition id of the key
         */
        public int getPartitionId();
        }
    }
