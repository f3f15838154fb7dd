/*
 * Stand-in for the grid's core: com.tangosol.util.filter.NotFilter.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.io.Serializable;
import java.util.Map;

/**
 * A Filter that negates another.
 */
public class NotFilter
        implements EntryFilter, Serializable
    {
    /**
     * Construct the negation of the filter.
     *
     * @param filter  the filter to negate
     */
    public NotFilter(Filter filter)
        {
        m_filter = filter;
        }

    public boolean evaluate(Object o)
        {
        return !m_filter.evaluate(o);
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return !InvocableMapHelper.evaluateEntry(m_filter, entry);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The negated filter.
     */
    private final Filter m_filter;
    }
