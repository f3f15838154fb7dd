/*
 * Stand-in for the grid's core: the child component SafeCacheService$ReleaseCacheAction of the safe cache service wrapper
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util.safeService;

/**
 * Placeholder of the ReleaseCacheAction child of the safe cache service wrapper, registered by name.
 */
public class SafeCacheService$ReleaseCacheAction
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return SafeCacheService$ReleaseCacheAction.class;
        }
    }
