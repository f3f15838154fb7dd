/*
 * Stand-in for the grid's core: com.tangosol.net.events.partition.PartitionedServiceDispatcher,
 * the dispatcher of a partitioned service's events.
 */
package com.tangosol.net.events.partition;

import com.tangosol.net.PartitionedService;
import com.tangosol.net.events.EventDispatcher;

/**
 * A dispatcher of the events of a partitioned service.
 */
public interface PartitionedServiceDispatcher
        extends EventDispatcher
    {
    /**
     * Return the service whose events this dispatcher raises.
     *
     * @return the service
     */
    public PartitionedService getService();
    }
