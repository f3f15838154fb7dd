package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

/**
 * Deletes an entry; fails if the key is absent or its value does not match the validator.
 */
public class DeleteOperation
        extends MutatingOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public DeleteOperation()
        {
        }

    /**
     * Create a DeleteOperation.
     *
     * @param sServiceName  the service name
     * @param oKey          the key
     * @param validator     the filter the current value must match, or null
     */
    public DeleteOperation(String sServiceName, Object oKey, Filter validator)
        {
        super(sServiceName);
        addKey(oKey);
        m_validator = validator;
        }

    @Override
    public Id getId()
        {
        return Id.Delete;
        }

    public Object process(InvocableMap.Entry entry)
        {
        validate(entry, m_validator);
        entry.remove(false);
        return null;
        }

    /**
     * The validator.
     */
    private Filter m_validator;
    }
