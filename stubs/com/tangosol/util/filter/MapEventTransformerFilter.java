/*
 * Stand-in for the grid's core: com.tangosol.util.filter.MapEventTransformerFilter,
 * the listener filter that transforms the events it accepts.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;

import java.io.Serializable;

/**
 * A listener filter that lets through the events its filter accepts and
 * transforms them.
 */
public class MapEventTransformerFilter
        implements Filter, MapEventTransformer, Serializable
    {
    /**
     * Construct the filter.
     *
     * @param filter       the event filter, or null for all events
     * @param transformer  the transformer
     */
    public MapEventTransformerFilter(Filter filter, MapEventTransformer transformer)
        {
        m_filter      = filter;
        m_transformer = transformer;
        }

    public boolean evaluate(Object o)
        {
        return m_filter == null || m_filter.evaluate(o);
        }

    public MapEvent transform(MapEvent event)
        {
        return m_transformer.transform(event);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The event filter.
     */
    private final Filter m_filter;

    /**
     * The transformer.
     */
    private final MapEventTransformer m_transformer;
    }
