/*
 * Stand-in for the grid's core: the child component Grid$NotifyResponse of the grid service
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Placeholder of the NotifyResponse child of the grid service, registered by name.
 */
public class Grid$NotifyResponse
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return Grid$NotifyResponse.class;
        }
    }
