/*
 * Stand-in for the grid's core: com.tangosol.util.SimpleResourceRegistry, a
 * ResourceRegistry kept in a concurrent map.
 */
package com.tangosol.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A ResourceRegistry in memory.
 */
public class SimpleResourceRegistry
        implements ResourceRegistry
    {
    public <R> R getResource(Class<R> clzResource)
        {
        return clzResource.cast(f_mapResources.get(clzResource));
        }

    public <R> void registerResource(Class<R> clzResource, R resource)
        {
        f_mapResources.put(clzResource, resource);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The resources by class.
     */
    private final Map<Class<?>, Object> f_mapResources = new ConcurrentHashMap<>();
    }
