/*
 * Stand-in for the grid's core: com.tangosol.net.internal.ScopedCacheReferenceStore,
 * the store of the caches a service has handed out; the services here keep
 * their caches by name themselves and only hold one.
 */
package com.tangosol.net.internal;

/**
 * The store of a service's cache references.
 */
public class ScopedCacheReferenceStore
    {
    }
