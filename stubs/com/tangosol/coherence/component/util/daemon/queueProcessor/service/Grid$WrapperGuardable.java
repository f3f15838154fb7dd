/*
 * Stand-in for the grid's core: the child component Grid$WrapperGuardable of the grid service
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Placeholder of the WrapperGuardable child of the grid service, registered by name.
 */
public class Grid$WrapperGuardable
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return Grid$WrapperGuardable.class;
        }
    }
