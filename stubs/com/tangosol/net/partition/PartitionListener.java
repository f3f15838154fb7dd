/*
 * Stand-in for the grid's core: com.tangosol.net.partition.PartitionListener. The
 * project's code only passes it along.
 */
package com.tangosol.net.partition;

/**
 * The PartitionListener of a partitioned service.
 */
public interface PartitionListener
    {
    }
