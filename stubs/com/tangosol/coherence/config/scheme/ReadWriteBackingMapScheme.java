/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.ReadWriteBackingMapScheme,
 * the <read-write-backing-map-scheme>. The stand-in configures no cache
 * store, so its map is the map of its internal scheme.
 */
package com.tangosol.coherence.config.scheme;

import com.tangosol.config.expression.ParameterResolver;

import java.util.Map;

/**
 * The scheme of a read-write backing map: an internal map in front of a
 * cache store (none in the stand-in).
 */
public class ReadWriteBackingMapScheme
        extends AbstractCachingScheme
    {
    // ----- MapBuilder interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Map realizeMap(ParameterResolver resolver, Dependencies dependencies)
        {
        // This stub returns the internal map itself; Coherence wraps it in a ReadWriteBackingMap.
        return getInternalScheme().realizeMap(resolver, dependencies);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the scheme of the internal map.
     *
     * @return the internal scheme
     */
    public CachingScheme getInternalScheme()
        {
        return m_schemeInternal;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The scheme of the internal map.
     */
    private CachingScheme m_schemeInternal = new LocalScheme();
    }
