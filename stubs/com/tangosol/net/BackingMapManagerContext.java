/*
 * Stand-in for the grid's core: com.tangosol.net.BackingMapManagerContext.
 */
package com.tangosol.net;

import com.tangosol.util.ValueExtractor;
import com.tangosol.util.MapIndex;

import java.util.Map;

/**
 * The storage side of a cache service, as its BackingMapManager sees it.
 */
public interface BackingMapManagerContext
    {
    /**
     * Return the raw map that stores the entries of the cache.
     *
     * @param sCacheName  the cache name
     *
     * @return the backing map, or null if the cache does not exist
     */
    public Map getBackingMap(String sCacheName);

    /**
     * Return the indexes of the cache (see NamedCache.addIndex) by extractor.
     *
     * @param sCacheName  the cache name
     *
     * @return the index map, or null if the cache does not exist
     */
    public Map<ValueExtractor, MapIndex> getIndexMap(String sCacheName);
    }
