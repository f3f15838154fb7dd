/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.CacheConfig,
 * a cache configuration: cache mappings and caching schemes by name, as a
 * program or a configuration processor assembles them (the stand-in reads
 * no XML).
 */
package com.tangosol.coherence.config;

import com.tangosol.coherence.config.scheme.CachingScheme;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache mappings and the caching schemes of a cache configuration.
 */
public class CacheConfig
    {
    /**
     * Return the cache mappings.
     *
     * @return the registry of cache mappings
     */
    public CacheMappingRegistry getMappingRegistry()
        {
        return f_registryMappings;
        }

    /**
     * Add a caching scheme, replacing the one of the same name.
     *
     * @param scheme  the scheme
     */
    public void addCachingScheme(CachingScheme scheme)
        {
        f_mapSchemes.put(scheme.getSchemeName(), scheme);
        }

    /**
     * Return the caching scheme of the name.
     *
     * @param sSchemeName  the scheme name
     *
     * @return the scheme, or null if none has the name
     */
    public CachingScheme findSchemeBySchemeName(String sSchemeName)
        {
        return f_mapSchemes.get(sSchemeName);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The cache mappings.
     */
    private final CacheMappingRegistry f_registryMappings = new CacheMappingRegistry();

    /**
     * The caching schemes by name.
     */
    private final Map<String, CachingScheme> f_mapSchemes = new ConcurrentHashMap<>();
    }
