/*
 * Stand-in for the grid's core: com.tangosol.util.filter.KeyFilter.
 */
package com.tangosol.util.filter;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A Filter that matches the entries of a given set of keys.
 */
public class KeyFilter
        implements EntryFilter, Serializable
    {
    /**
     * Construct the filter.
     *
     * @param setKeys  the keys to match
     */
    public KeyFilter(Set setKeys)
        {
        m_setKeys = setKeys;
        }

    /**
     * A KeyFilter needs the entry, not just a value.
     *
     * @param o  the value
     *
     * @return never
     */
    public boolean evaluate(Object o)
        {
        throw new UnsupportedOperationException("KeyFilter applies to entries only");
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return m_setKeys.contains(entry.getKey());
        }

    // ----- data members ---------------------------------------------------

    /**
     * The keys to match.
     */
    private final Set m_setKeys;
    }
