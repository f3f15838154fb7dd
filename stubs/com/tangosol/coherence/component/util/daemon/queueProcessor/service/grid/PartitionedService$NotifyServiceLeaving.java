/*
 * Stand-in for the grid's core: the child component PartitionedService$NotifyServiceLeaving of the partitioned service
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

/**
 * Placeholder of the NotifyServiceLeaving child of the partitioned service, registered by name.
 */
public class PartitionedService$NotifyServiceLeaving
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return PartitionedService$NotifyServiceLeaving.class;
        }
    }
