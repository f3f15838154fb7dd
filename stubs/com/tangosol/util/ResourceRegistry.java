/*
 * Stand-in for the grid's core: com.tangosol.util.ResourceRegistry, the
 * resources of a cluster or service, looked up by their class.
 */
package com.tangosol.util;

/**
 * A registry of resources, one per class.
 */
public interface ResourceRegistry
    {
    /**
     * Return the resource registered for the class.
     *
     * @param clzResource  the class of the resource
     * @param <R>          the resource type
     *
     * @return the resource, or null if none is registered
     */
    public <R> R getResource(Class<R> clzResource);

    /**
     * Register the resource for the class, replacing any other.
     *
     * @param clzResource  the class of the resource
     * @param resource     the resource
     * @param <R>          the resource type
     */
    public <R> void registerResource(Class<R> clzResource, R resource);
    }
