/*
 * Stand-in for the grid's core: com.tangosol.util.filter.PartitionedFilter.
 */
package com.tangosol.util.filter;

import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.io.Serializable;
import java.util.Map;

/**
 * A Filter that limits another (null: all entries) to the entries of a set
 * of partitions; the partitioned service applies the partition limit.
 */
public class PartitionedFilter
        implements EntryFilter, Serializable
    {
    /**
     * Construct the filter.
     *
     * @param filter      the filter to limit, or null for all entries
     * @param partitions  the partitions to query
     */
    public PartitionedFilter(Filter filter, PartitionSet partitions)
        {
        m_filter     = filter;
        m_partitions = partitions;
        }

    public Filter getFilter()
        {
        return m_filter;
        }

    public PartitionSet getPartitionSet()
        {
        return m_partitions;
        }

    public boolean evaluate(Object o)
        {
        return m_filter == null || m_filter.evaluate(o);
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return m_filter == null || InvocableMapHelper.evaluateEntry(m_filter, entry);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The limited filter.
     */
    private final Filter m_filter;

    /**
     * The partitions.
     */
    private final PartitionSet m_partitions;
    }
