/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.BackingMapScheme,
 * the <backing-map-scheme> of a distributed scheme: the scheme of the map
 * that stores a cache's entries in a member, and how it is used.
 */
package com.tangosol.coherence.config.scheme;

import com.tangosol.config.expression.Expression;
import com.tangosol.config.expression.ParameterResolver;

/**
 * The backing map settings of a distributed scheme.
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
     * Set the scheme of the backing map.
     *
     * @param scheme  the inner scheme
     */
    public void setInnerScheme(CachingScheme scheme)
        {
        m_schemeInner = scheme;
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
        Expression<Boolean> expr = m_exprPartitioned;
        return expr == null ? fDefault : expr.evaluate(resolver);
        }

    /**
     * Set whether the backing map is partitioned.
     *
     * @param expr  whether the backing map is partitioned
     */
    public void setPartitioned(Expression<Boolean> expr)
        {
        m_exprPartitioned = expr;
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
        return m_exprFederateApplySynthetic.evaluate(resolver);
        }

    /**
     * Set whether the changes federation applies to this cache are synthetic.
     *
     * @param expr  whether federated changes are applied as synthetic
     */
    public void setFederateApplySynthetic(Expression<Boolean> expr)
        {
        m_exprFederateApplySynthetic = expr;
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
        return m_exprTransient.evaluate(resolver);
        }

    /**
     * Set whether the backing map is transient: not persisted.
     *
     * @param expr  whether the backing map is transient
     */
    public void setTransient(Expression<Boolean> expr)
        {
        m_exprTransient = expr;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The scheme of the backing map.
     */
    private CachingScheme m_schemeInner = new LocalScheme();

    /**
     * Whether the backing map is partitioned, or null if not configured.
     */
    private Expression<Boolean> m_exprPartitioned;

    /**
     * Whether federated changes are applied as synthetic.
     */
    private Expression<Boolean> m_exprFederateApplySynthetic = r -> false;

    /**
     * Whether the backing map is transient.
     */
    private Expression<Boolean> m_exprTransient = r -> false;
    }
