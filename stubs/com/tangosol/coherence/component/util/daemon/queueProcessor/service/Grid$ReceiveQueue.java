/*
 * Stand-in for the grid's core: the child component Grid$ReceiveQueue of the grid service
 * component, made as a child of the service and otherwise unused by the one-member stand-in.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;

/**
 * The ReceiveQueue child of the grid service; the one-member stand-in service gives it no work.
 */
public class Grid$ReceiveQueue
        extends Component
    {
    /**
     * Construct the child component.
     *
     * @param sName       the name
     * @param compParent  the parent
     * @param fInit       true to initialize it now
     */
    public Grid$ReceiveQueue(String sName, Component compParent, boolean fInit)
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
        return Grid$ReceiveQueue.class;
        }
    }
