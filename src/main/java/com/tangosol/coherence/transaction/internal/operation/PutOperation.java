package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.util.InvocableMap;

import java.util.Map;

/**
 * Puts values by key; the result of a key is its former value.
 */
public class PutOperation
        extends MutatingOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public PutOperation()
        {
        }

    /**
     * Create a PutOperation.
     *
     * @param sServiceName  the service name
     * @param map           the values by key
     */
    public PutOperation(String sServiceName, Map map)
        {
        super(sServiceName);
        m_map = map;
        addKeys(map.keySet());
        }

    @Override
    public Id getId()
        {
        return Id.Put;
        }

    public Object process(InvocableMap.Entry entry)
        {
        return entry.setValue(m_map.get(entry.getKey()));
        }

    /**
     * The values by key.
     */
    private Map m_map;
    }
