package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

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

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);
        m_oValue    = ExternalizableHelper.readObject(in);
        m_validator = (Filter) ExternalizableHelper.readObject(in);
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);
        ExternalizableHelper.writeObject(out, m_oValue);
        ExternalizableHelper.writeObject(out, m_validator);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        super.readExternal(in);
        m_oValue    = in.readObject(10);
        m_validator = (Filter) in.readObject(11);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        super.writeExternal(out);
        out.writeObject(10, m_oValue);
        out.writeObject(11, m_validator);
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
