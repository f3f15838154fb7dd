/*
 * Stand-in for the grid's core: com.tangosol.util.filter.PresentFilter.
 */
package com.tangosol.util.filter;

import com.tangosol.util.InvocableMap;

import java.io.Serializable;
import java.util.Map;

/**
 * A Filter that matches the entries that exist.
 */
public class PresentFilter
        implements EntryFilter, Serializable
    {
    public boolean evaluate(Object o)
        {
        return true;
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return !(entry instanceof InvocableMap.Entry) || ((InvocableMap.Entry) entry).isPresent();
        }

    /**
     * The shared instance.
     */
    public static final PresentFilter INSTANCE = new PresentFilter();
    }
