/*
 * Stand-in for the grid's core: the child component PartitionedCache$BackupSingleRequest of the partitioned cache service
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

/**
 * Placeholder of the BackupSingleRequest child of the partitioned cache service, registered by name.
 */
public class PartitionedCache$BackupSingleRequest
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return PartitionedCache$BackupSingleRequest.class;
        }
    }
