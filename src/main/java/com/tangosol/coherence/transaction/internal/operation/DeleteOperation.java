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

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);
        m_validator = (Filter) ExternalizableHelper.readObject(in);
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);
        ExternalizableHelper.writeObject(out, m_validator);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        super.readExternal(in);
        m_validator = (Filter) in.readObject(10);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        super.writeExternal(out);
        out.writeObject(10, m_validator);
        }

    /**
     * The validator.
     */
    private Filter m_validator;
    }
