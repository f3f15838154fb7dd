/*
 * Stand-in for the grid's core: the safe cache service component
 * (com.tangosol.coherence.component.util.safeService.SafeCacheService), the
 * CacheService that callers are handed.
 */
package com.tangosol.coherence.component.util.safeService;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.SafeService;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.ScopedCacheReferenceStore;

import java.util.Enumeration;

/**
 * A CacheService that wraps the running cache service.
 */
public class SafeCacheService
        extends SafeService
        implements CacheService
    {
    /**
     * Construct the component.
     *
     * @param sName       the name
     * @param compParent  the parent
     * @param fInit       true to initialize it now
     */
    public SafeCacheService(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Return the running cache service.
     *
     * @return the running cache service
     */
    public CacheService getRunningCacheService()
        {
        return (CacheService) getRunningService();
        }

    /**
     * Not used: the wrapped service keeps its caches by name.
     *
     * @param store  ignored
     */
    public void setScopedCacheStore(ScopedCacheReferenceStore store)
        {
        }

    // ----- CacheService interface -----------------------------------------

    public BackingMapManager getBackingMapManager()
        {
        return getRunningCacheService().getBackingMapManager();
        }

    public void setBackingMapManager(BackingMapManager manager)
        {
        ((CacheService) getService()).setBackingMapManager(manager);
        }

    public NamedCache ensureCache(String sName, ClassLoader loader)
        {
        return getRunningCacheService().ensureCache(sName, loader);
        }

    public Enumeration getCacheNames()
        {
        return getRunningCacheService().getCacheNames();
        }

    public void releaseCache(NamedCache cache)
        {
        getRunningCacheService().releaseCache(cache);
        }

    public void destroyCache(NamedCache cache)
        {
        getRunningCacheService().destroyCache(cache);
        }
    }
