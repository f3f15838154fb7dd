/*
 * Stand-in for the grid's core: com.tangosol.net.DistributedCacheService,
 * the partitioned cache service.
 */
package com.tangosol.net;

/**
 * A cache service whose caches are partitioned.
 */
public interface DistributedCacheService
        extends CacheService, PartitionedService
    {
    /**
     * Return true if this member stores the service's data.
     *
     * @return true if local storage is enabled
     */
    public boolean isLocalStorageEnabled();
    }
