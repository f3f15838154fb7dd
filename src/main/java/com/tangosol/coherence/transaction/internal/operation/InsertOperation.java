package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.util.InvocableMap;

/**
 * Inserts an entry; fails if the key exists.
 */
public class InsertOperation
        extends MutatingOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public InsertOperation()
        {
        }

    /**
     * Create an InsertOperation.
     *
     * @param sServiceName  the service name
     * @param oKey          the key
     * @param oValue        the value
     */
    public InsertOperation(String sServiceName, Object oKey, Object oValue)
        {
        super(sServiceName);
        addKey(oKey);
        m_oValue = oValue;
        }

    @Override
    public Id getId()
        {
        return Id.Insert;
        }

    public Object process(InvocableMap.Entry entry)
        {
        if (entry.isPresent())
            {
            throw new IllegalStateException("Insert of key " + entry.getKey() + ": the entry exists");
            }
        entry.setValue(m_oValue);
        return null;
        }

    /**
     * The value.
     */
    private Object m_oValue;
    }
