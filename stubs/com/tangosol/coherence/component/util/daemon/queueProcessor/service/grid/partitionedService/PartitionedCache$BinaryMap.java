/*
 * Stand-in for the grid's core: the binary map child component
 * (PartitionedCache$BinaryMap) of the partitioned cache service, here the
 * client's handle on a cache's storage under its name.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

/**
 * A cache of the service, as the service's clients reach it.
 */
public class PartitionedCache$BinaryMap
    {
    /**
     * Construct the map of the cache.
     *
     * @param storage  the storage of the cache
     */
    PartitionedCache$BinaryMap(PartitionedCache$Storage storage)
        {
        f_storage = storage;
        }

    /**
     * Return the storage of the cache.
     *
     * @return the storage
     */
    PartitionedCache$Storage getStorage()
        {
        return f_storage;
        }

    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return PartitionedCache$BinaryMap.class;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The storage of the cache.
     */
    private final PartitionedCache$Storage f_storage;
    }
