/*
 * Stand-in for the grid's core: com.tangosol.util.filter.AlwaysFilter.
 */
package com.tangosol.util.filter;

import java.io.Serializable;
import java.util.Map;

/**
 * A Filter that matches everything.
 */
public class AlwaysFilter
        implements EntryFilter, Serializable
    {
    public boolean evaluate(Object o)
        {
        return true;
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return true;
        }

    /**
     * The shared instance.
     */
    public static final AlwaysFilter INSTANCE = new AlwaysFilter();
    }
