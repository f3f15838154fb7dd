package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.util.InvocableMap;

/**
 * Removes entries; the result of a key is its former value.
 */
public class RemoveOperation
        extends MutatingOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public RemoveOperation()
        {
        }

    /**
     * Create a RemoveOperation.
     *
     * @param sServiceName  the service name
     */
    public RemoveOperation(String sServiceName)
        {
        super(sServiceName);
        }

    @Override
    public Id getId()
        {
        return Id.Remove;
        }

    public Object process(InvocableMap.Entry entry)
        {
        Object oValue = entry.getValue();
        entry.remove(false);
        return oValue;
        }
    }
