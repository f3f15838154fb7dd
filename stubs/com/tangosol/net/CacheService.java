/*
 * Stand-in for the grid's core: com.tangosol.net.CacheService, a service
 * that holds named caches. The members are those ServiceWrapper delegates.
 */
package com.tangosol.net;

import java.util.Enumeration;

/**
 * A service that holds named caches.
 */
public interface CacheService
        extends Service
    {
    public BackingMapManager getBackingMapManager();

    public void setBackingMapManager(BackingMapManager manager);

    /**
     * Return the cache of the name, creating it if needed.
     *
     * @param sName   the cache name
     * @param loader  the ClassLoader
     *
     * @return the cache
     */
    public NamedCache ensureCache(String sName, ClassLoader loader);

    public Enumeration getCacheNames();

    public void releaseCache(NamedCache cache);

    public void destroyCache(NamedCache cache);
    }
