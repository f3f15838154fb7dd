/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.AbstractLocalCachingScheme,
 * the base of the schemes whose maps live in this member (local caches and
 * journals). The stand-in's maps hold their entries on the heap and are not
 * bounded: a scheme with high units is refused.
 */
package com.tangosol.coherence.config.scheme;

import com.tangosol.coherence.config.builder.EvictionPolicyBuilder;
import com.tangosol.coherence.config.unit.Units;
import com.tangosol.config.expression.Expression;
import com.tangosol.config.expression.ParameterResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of the schemes that realize an in-memory map.
 */
public abstract class AbstractLocalCachingScheme
        extends AbstractCachingScheme
    {
    // ----- MapBuilder interface -------------------------------------------

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException if the scheme sets high units:
     *         the stand-in's maps are not bounded
     */
    @Override
    public Map realizeMap(ParameterResolver resolver, Dependencies dependencies)
        {
        Expression<Units> exprUnits  = m_exprHighUnits;
        long              cHighUnits = exprUnits == null ? 0L : exprUnits.evaluate(resolver).getUnitCount();

        if (cHighUnits > 0L)
            {
            throw new UnsupportedOperationException("Scheme " + getSchemeName() + " of cache "
                    + dependencies.getCacheName() + " sets high units " + cHighUnits
                    + "; the stand-in's maps are not bounded");
            }

        return new ConcurrentHashMap();
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Set the high units of the map (0 for no limit).
     *
     * @param expr  the high units
     */
    public void setHighUnits(Expression<Units> expr)
        {
        m_exprHighUnits = expr;
        }

    /**
     * Set the builder of the policy that evicts entries above the high
     * units; without high units nothing is evicted.
     *
     * @param bldr  the builder of the eviction policy
     */
    public void setEvictionPolicyBuilder(EvictionPolicyBuilder bldr)
        {
        m_bldrEvictionPolicy = bldr;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The high units, or null for no limit.
     */
    private Expression<Units> m_exprHighUnits;

    /**
     * The builder of the eviction policy.
     */
    private EvictionPolicyBuilder m_bldrEvictionPolicy;
    }
