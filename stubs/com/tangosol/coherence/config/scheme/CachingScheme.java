/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.CachingScheme,
 * a named scheme of a cache configuration that realizes a cache's map.
 */
package com.tangosol.coherence.config.scheme;

import com.tangosol.coherence.config.builder.MapBuilder;

/**
 * A {@link CachingScheme} is a named {@link MapBuilder} of a cache
 * configuration.
 */
public interface CachingScheme
        extends MapBuilder
    {
    /**
     * Return the name of the scheme, by which cache mappings refer to it.
     *
     * @return the scheme name
     */
    public String getSchemeName();
    }
