/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.CacheMappingRegistry,
 * the <caching-scheme-mapping> of a cache configuration.
 */
package com.tangosol.coherence.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@link CacheMapping}s of a cache configuration by their patterns.
 */
public class CacheMappingRegistry
    {
    /**
     * Register a mapping, replacing the one of the same pattern.
     *
     * @param mapping  the mapping
     */
    public void register(CacheMapping mapping)
        {
        f_mapMappings.put(mapping.getCacheNamePattern(), mapping);
        }

    /**
     * Return the mapping of the cache: the one naming it exactly, else the
     * wildcard mapping with the longest matching prefix.
     *
     * @param sCacheName  the cache name
     *
     * @return the mapping, or null if none matches
     */
    public CacheMapping findCacheMapping(String sCacheName)
        {
        CacheMapping mapping = f_mapMappings.get(sCacheName);
        if (mapping == null)
            {
            for (CacheMapping mappingWild : f_mapMappings.values())
                {
                if (mappingWild.isForCacheName(sCacheName) && (mapping == null
                        || mappingWild.getCacheNamePattern().length() > mapping.getCacheNamePattern().length()))
                    {
                    mapping = mappingWild;
                    }
                }
            }
        return mapping;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The mappings by pattern.
     */
    private final Map<String, CacheMapping> f_mapMappings = new ConcurrentHashMap<>();
    }
