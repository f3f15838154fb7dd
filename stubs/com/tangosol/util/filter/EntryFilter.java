/*
 * Stand-in for the grid's core: com.tangosol.util.filter.EntryFilter, a
 * Filter that can look at a whole entry.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.Map;

/**
 * A Filter that can be applied to a Map.Entry (key and value).
 */
public interface EntryFilter
        extends Filter
    {
    /**
     * Apply the test to the entry.
     *
     * @param entry  the entry
     *
     * @return true if the test passes
     */
    public boolean evaluateEntry(Map.Entry entry);
    }
