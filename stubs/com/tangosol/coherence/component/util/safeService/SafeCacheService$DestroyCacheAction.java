/*
 * Stand-in for the grid's core: the child component SafeCacheService$DestroyCacheAction of the safe cache service wrapper
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util.safeService;

/**
 * Placeholder of the DestroyCacheAction child of the safe cache service wrapper, registered by name.
 */
public class SafeCacheService$DestroyCacheAction
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return SafeCacheService$DestroyCacheAction.class;
        }
    }
