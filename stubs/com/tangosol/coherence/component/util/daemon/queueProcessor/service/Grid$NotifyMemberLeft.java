/*
 * Stand-in for the grid's core: the child component Grid$NotifyMemberLeft of the grid service
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Placeholder of the NotifyMemberLeft child of the grid service, registered by name.
 */
public class Grid$NotifyMemberLeft
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return Grid$NotifyMemberLeft.class;
        }
    }
