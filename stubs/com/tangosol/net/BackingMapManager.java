/*
 * Stand-in for the grid's core: com.tangosol.net.BackingMapManager, which
 * makes the backing maps of a cache service's caches.
 */
package com.tangosol.net;

import java.util.Map;

/**
 * Makes and releases the backing maps of a cache service.
 */
public interface BackingMapManager
    {
    /**
     * Return the context given to init.
     *
     * @return the backing map manager context
     */
    public BackingMapManagerContext getContext();

    /**
     * Called by the service before any backing map is made.
     *
     * @param context  the service's storage context
     */
    public void init(BackingMapManagerContext context);

    /**
     * Make the backing map of the cache.
     *
     * @param sName  the cache name
     *
     * @return the backing map
     */
    public Map instantiateBackingMap(String sName);

    /**
     * Release the backing map of the cache.
     *
     * @param sName  the cache name
     * @param map    the backing map
     */
    public void releaseBackingMap(String sName, Map map);

    /**
     * Return the cache factory that configured the manager.
     *
     * @return the cache factory, or null if none did
     */
    public ConfigurableCacheFactory getCacheFactory();
    }
