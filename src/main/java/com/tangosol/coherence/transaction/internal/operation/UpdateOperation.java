package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

/**
 * Updates an entry; fails if the key is absent or its value does not match the validator.
 */
public class UpdateOperation
        extends MutatingOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public UpdateOperation()
        {
        }

    /**
     * Create an UpdateOperation.
     *
     * @param sServiceName  the service name
     * @param oKey          the key
     * @param oValue        the new value
     * @param validator     the filter the current value must match, or null
     */
    public UpdateOperation(String sServiceName, Object oKey, Object oValue, Filter validator)
        {
        super(sServiceName);
        addKey(oKey);
        m_oValue    = oValue;
        m_validator = validator;
        }

    @Override
    public Id getId()
        {
        return Id.Update;
        }

    public Object process(InvocableMap.Entry entry)
        {
        validate(entry, m_validator);
        entry.setValue(m_oValue);
        return null;
        }

    /**
     * The new value.
     */
    private Object m_oValue;

    /**
     * The validator.
     */
    private Filter m_validator;
    }
