package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;

/**
 * An operation that writes entries: it is applied to each entry as the
 * transaction sees it, and what it leaves in the entry is written as the
 * transaction's version.
 */
public abstract class MutatingOperation
        extends AbstractOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public MutatingOperation()
        {
        }

    /**
     * Create an operation for a service.
     *
     * @param sServiceName  the service name
     */
    public MutatingOperation(String sServiceName)
        {
        super(sServiceName);
        }

    @Override
    public boolean isMutating()
        {
        return true;
        }

    /**
     * Apply the operation to an entry.
     *
     * @param entry  the entry as the transaction sees it
     *
     * @return the result for the entry's key
     */
    public abstract Object process(InvocableMap.Entry entry);

    /**
     * Fail unless the entry is present and its value matches the validator.
     *
     * @param entry      the entry
     * @param validator  the filter, or null
     */
    protected void validate(InvocableMap.Entry entry, Filter validator)
        {
        if (!entry.isPresent() || validator != null && !InvocableMapHelper.evaluateEntry(validator, entry))
            {
            throw new IllegalStateException(getId() + " of key " + entry.getKey()
                    + (entry.isPresent() ? ": the value does not match " + validator : ": no such entry"));
            }
        }
    }
