/*
 * Stand-in for the grid's core: com.tangosol.net.BackingMapManager, which
 * holds the maps a cache service stores entries in.
 */
package com.tangosol.net;

/**
 * The manager of the backing maps of a cache service.
 */
public interface BackingMapManager
    {
    /**
     * Return the context of the manager.
     *
     * @return the context
     */
    public BackingMapManagerContext getContext();
    }
