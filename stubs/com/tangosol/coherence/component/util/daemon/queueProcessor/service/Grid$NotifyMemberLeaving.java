/*
 * Stand-in for the grid's core: the child component Grid$NotifyMemberLeaving of the grid service
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Placeholder of the NotifyMemberLeaving child of the grid service, registered by name.
 */
public class Grid$NotifyMemberLeaving
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return Grid$NotifyMemberLeaving.class;
        }
    }
