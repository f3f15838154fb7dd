package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.component.StorageWrite;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.filter.EntryFilter;

import java.util.Map;

/**
 * Evaluates a filter of a logical table against the versions of its values
 * cache: a version matches if it is not a delete and the logical entry
 * (natural key, value) matches. Which versions a transaction sees is left to
 * the storage read.
 */
public class FilterWrapper
        implements EntryFilter
    {
    /**
     * Create a FilterWrapper.
     *
     * @param filter   the filter of the logical table
     * @param context  the ServiceContext
     * @param sTable   the logical table
     */
    public FilterWrapper(Filter filter, ServiceContext context, String sTable)
        {
        m_filter    = filter;
        m_tableInfo = new TableInfoImpl(sTable, context.getServiceName());
        }

    @Override
    public boolean evaluateEntry(Map.Entry entry)
        {
        Object oValue = entry.getValue();
        return !Storage.NIL.equals(oValue) && InvocableMapHelper.evaluateEntry(m_filter,
                new StorageWrite.LogicalEntry(XidManager.getNaturalKey((XidSyntheticKey) entry.getKey(), m_tableInfo), oValue));
        }

    @Override
    public boolean evaluate(Object o)
        {
        return !Storage.NIL.equals(o) && m_filter.evaluate(o);
        }

    /**
     * The filter of the logical table.
     */
    private final Filter m_filter;

    /**
     * The logical table.
     */
    private final TableInfo m_tableInfo;
    }
