/*
 * Stand-in for the grid's core: com.tangosol.net.partition.PartitionAssignmentStrategy. The
 * project's code only passes it along.
 */
package com.tangosol.net.partition;

/**
 * The PartitionAssignmentStrategy of a partitioned service.
 */
public interface PartitionAssignmentStrategy
    {
    }
