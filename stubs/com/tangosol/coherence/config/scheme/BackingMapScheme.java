/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.BackingMapScheme,
 * the <backing-map-scheme> of a distributed scheme: the scheme of the map
 * that stores a cache's entries in a member, and how it is used.
 */
package com.tangosol.coherence.config.scheme;

import com.tangosol.config.expression.ParameterResolver;

/**
 * The backing map settings of a distributed scheme; the stand-in configures
 * none, so each answers its default.
 */
public class BackingMapScheme
    {
    /**
     * Return the scheme of the backing map.
     *
     * @return the inner scheme
     */
    public CachingScheme getInnerScheme()
        {
        return m_schemeInner;
        }

    /**
     * Return true if the backing map is partitioned (one map per partition).
     *
     * @param resolver  the resolver of the parameters in scope
     * @param fDefault  the answer if it is not configured
     *
     * @return true if the backing map is partitioned
     */
    public boolean isPartitioned(ParameterResolver resolver, boolean fDefault)
        {
        // This stub ignores the resolver and always answers fDefault; Coherence answers the
        // configured partitioned setting when one is given.
        return fDefault;
        }

    /**
     * Return true if the changes federation applies to this cache on a
     * destination are synthetic there.
     *
     * @param resolver  the resolver of the parameters in scope
     *
     * @return true if federated changes are applied as synthetic
     */
    public boolean isFederateApplySynthetic(ParameterResolver resolver)
        {
        return false;
        }

    /**
     * Return true if the backing map is transient: not persisted.
     *
     * @param resolver  the resolver of the parameters in scope
     *
     * @return true if the backing map is transient
     */
    public boolean isTransient(ParameterResolver resolver)
        {
        return false;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The scheme of the backing map.
     */
    private CachingScheme m_schemeInner = new LocalScheme();
    }
