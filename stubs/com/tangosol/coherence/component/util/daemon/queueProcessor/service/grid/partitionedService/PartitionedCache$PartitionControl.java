/*
 * Stand-in for the grid's core: the partition control child component
 * (PartitionedCache$PartitionControl) of the partitioned cache service, here
 * a partition's version counter.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The control of one partition: the version that each commit to the
 * partition advances.
 */
public class PartitionedCache$PartitionControl
    {
    /**
     * Return the counter of the partition's versions.
     *
     * @return the version counter
     */
    public AtomicLong getVersionCounter()
        {
        return f_atomicVersion;
        }

    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return PartitionedCache$PartitionControl.class;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition's version.
     */
    private final AtomicLong f_atomicVersion = new AtomicLong();
    }
