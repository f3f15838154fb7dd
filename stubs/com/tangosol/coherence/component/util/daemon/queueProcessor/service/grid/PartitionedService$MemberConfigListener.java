/*
 * Stand-in for the grid's core: the child component PartitionedService$MemberConfigListener of the partitioned service
 * component, made as a child of the service and otherwise unused by the one-member stand-in.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;

/**
 * The MemberConfigListener child of the partitioned service; the one-member stand-in service gives it no work.
 */
public class PartitionedService$MemberConfigListener
        extends Component
    {
    /**
     * Construct the child component.
     *
     * @param sName       the name
     * @param compParent  the parent
     * @param fInit       true to initialize it now
     */
    public PartitionedService$MemberConfigListener(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return PartitionedService$MemberConfigListener.class;
        }
    }
