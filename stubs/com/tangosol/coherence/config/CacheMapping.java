/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.CacheMapping,
 * a <cache-mapping>: the caches whose names match a pattern use a scheme.
 */
package com.tangosol.coherence.config;

import com.tangosol.config.annotation.Injectable;

/**
 * Maps the caches whose names match a pattern (a name, or a prefix followed
 * by "*") to a caching scheme.
 */
public class CacheMapping
    {
    /**
     * Construct a {@link CacheMapping}.
     *
     * @param sCacheNamePattern  the cache name, or a prefix followed by "*"
     * @param sSchemeName        the name of the caching scheme
     */
    public CacheMapping(String sCacheNamePattern, String sSchemeName)
        {
        f_sCacheNamePattern = sCacheNamePattern;
        f_sSchemeName       = sSchemeName;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the cache name pattern.
     *
     * @return the cache name, or a prefix followed by "*"
     */
    public String getCacheNamePattern()
        {
        return f_sCacheNamePattern;
        }

    /**
     * Return the name of the caching scheme.
     *
     * @return the scheme name
     */
    public String getSchemeName()
        {
        return f_sSchemeName;
        }

    /**
     * Return true if the pattern matches the cache name.
     *
     * @param sCacheName  the cache name
     *
     * @return true if the mapping is for the cache
     */
    public boolean isForCacheName(String sCacheName)
        {
        String sPattern = f_sCacheNamePattern;
        return sPattern.endsWith("*")
                ? sCacheName.startsWith(sPattern.substring(0, sPattern.length() - 1))
                : sPattern.equals(sCacheName);
        }

    /**
     * Return true if the caches of the mapping are federated (the default),
     * false if a federated scheme keeps them local.
     *
     * @return true if the caches are federated
     */
    public boolean isFederated()
        {
        return m_fFederated;
        }

    /**
     * Set whether the caches of the mapping are federated.
     *
     * @param fFederated  true if the caches are federated
     */
    @Injectable
    public void setFederated(boolean fFederated)
        {
        m_fFederated = fFederated;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The cache name, or a prefix followed by "*".
     */
    private final String f_sCacheNamePattern;

    /**
     * The name of the caching scheme.
     */
    private final String f_sSchemeName;

    /**
     * Whether the caches are federated.
     */
    private boolean m_fFederated = true;
    }
