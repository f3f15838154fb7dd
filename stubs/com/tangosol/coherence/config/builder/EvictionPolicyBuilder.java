/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.builder.EvictionPolicyBuilder,
 * the configured eviction policy of a cache. The stand-in supports only a
 * custom policy (given as a builder), not the named built-in policies.
 */
package com.tangosol.coherence.config.builder;

import com.tangosol.coherence.config.ParameterList;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.cache.ConfigurableCacheMap;

/**
 * Realizes the {@link ConfigurableCacheMap.EvictionPolicy} of a cache from a
 * custom builder.
 */
public class EvictionPolicyBuilder
        implements ParameterizedBuilder<ConfigurableCacheMap.EvictionPolicy>
    {
    // ----- ParameterizedBuilder interface ---------------------------------

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if no custom builder is set
     */
    @Override
    public ConfigurableCacheMap.EvictionPolicy realize(ParameterResolver resolver, ClassLoader loader,
            ParameterList listParameters)
        {
        ParameterizedBuilder<ConfigurableCacheMap.EvictionPolicy> bldr = m_bldrCustom;
        if (bldr == null)
            {
            // Without a custom builder this stub throws, unlike Coherence, which realizes a named
            // built-in policy such as HYBRID.
            throw new IllegalStateException("No custom eviction policy is configured");
            }
        return bldr.realize(resolver, loader, listParameters);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Set the builder of the custom eviction policy.
     *
     * @param bldr  the builder of the policy
     */
    public void setCustomBuilder(ParameterizedBuilder<ConfigurableCacheMap.EvictionPolicy> bldr)
        {
        m_bldrCustom = bldr;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The builder of the custom eviction policy.
     */
    private ParameterizedBuilder<ConfigurableCacheMap.EvictionPolicy> m_bldrCustom;
    }
