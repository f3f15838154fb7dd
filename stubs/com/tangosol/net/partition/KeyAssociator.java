/*
 * Stand-in for the grid's core: com.tangosol.net.partition.KeyAssociator,
 * which names the key that a key is stored with.
 */
package com.tangosol.net.partition;

import com.tangosol.net.PartitionedService;

/**
 * The KeyAssociator of a partitioned service.
 */
public interface KeyAssociator
    {
    /**
     * Initialize the associator for the service.
     *
     * @param service  the service
     */
    public void init(PartitionedService service);

    /**
     * Return the key that the key is associated with.
     *
     * @param oKey  the key
     *
     * @return the associated key, or null for none
     */
    public Object getAssociatedKey(Object oKey);
    }
