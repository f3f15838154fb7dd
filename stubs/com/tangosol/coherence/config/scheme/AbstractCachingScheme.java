/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.AbstractCachingScheme,
 * the base of the schemes, holding the scheme name.
 */
package com.tangosol.coherence.config.scheme;

import com.tangosol.config.annotation.Injectable;

/**
 * The base of the {@link CachingScheme}s.
 */
public abstract class AbstractCachingScheme
        implements CachingScheme
    {
    // ----- CachingScheme interface ----------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchemeName()
        {
        return m_sSchemeName;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Set the name of the scheme.
     *
     * @param sSchemeName  the scheme name
     */
    @Injectable
    public void setSchemeName(String sSchemeName)
        {
        m_sSchemeName = sSchemeName;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name of the scheme.
     */
    private String m_sSchemeName;
    }
