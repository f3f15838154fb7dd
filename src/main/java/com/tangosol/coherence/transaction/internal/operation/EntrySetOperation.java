package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
 * A read of the entries visible to the transaction that match the predicate,
 * over the values cache of the table; the results map each natural key to
 * its value.
 */
public class EntrySetOperation
        extends AbstractOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public EntrySetOperation()
        {
        }

    /**
     * Create an EntrySetOperation for a service.
     *
     * @param sServiceName  the service name
     */
    public EntrySetOperation(String sServiceName)
        {
        super(sServiceName);
        }

    @Override
    public NamedCache getTable()
        {
        return getSchema().getValuesTableByName(getTableName(), getContextClassLoader());
        }

    @Override
    public Id getId()
        {
        return Id.EntrySet;
        }
    }
