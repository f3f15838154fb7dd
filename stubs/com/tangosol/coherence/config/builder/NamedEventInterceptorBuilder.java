/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.builder.NamedEventInterceptorBuilder,
 * a configured <interceptor>: its name and the builder of its
 * EventInterceptor.
 */
package com.tangosol.coherence.config.builder;

import com.tangosol.coherence.config.ParameterList;
import com.tangosol.config.annotation.Injectable;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.events.EventInterceptor;

/**
 * Realizes the {@link EventInterceptor} of a configured interceptor, which
 * is registered under {@link #getName() its name}.
 */
public class NamedEventInterceptorBuilder
        implements ParameterizedBuilder<EventInterceptor>
    {
    // ----- ParameterizedBuilder interface ---------------------------------

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if no interceptor builder is set
     */
    @Override
    public EventInterceptor realize(ParameterResolver resolver, ClassLoader loader, ParameterList listParameters)
        {
        ParameterizedBuilder<? extends EventInterceptor> bldr = m_bldrCustom;
        if (bldr == null)
            {
            throw new IllegalStateException("No event interceptor is configured for interceptor " + m_sName);
            }
        return bldr.realize(resolver, loader, listParameters);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the name the interceptor is registered under.
     *
     * @return the name
     */
    public String getName()
        {
        return m_sName;
        }

    /**
     * Set the name the interceptor is registered under.
     *
     * @param sName  the name
     */
    @Injectable
    public void setName(String sName)
        {
        m_sName = sName;
        }

    /**
     * Set the builder of the interceptor.
     *
     * @param bldr  the builder of the interceptor
     */
    @Injectable("instance")
    public void setCustomBuilder(ParameterizedBuilder<? extends EventInterceptor> bldr)
        {
        m_bldrCustom = bldr;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name the interceptor is registered under.
     */
    private String m_sName;

    /**
     * The builder of the interceptor.
     */
    private ParameterizedBuilder<? extends EventInterceptor> m_bldrCustom;
    }
