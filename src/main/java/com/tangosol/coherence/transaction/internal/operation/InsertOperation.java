/*
 * Inserts one value under one key as a mutating operation, and fails when the key already holds an
 * entry. The constructor registers the key through addKey and keeps the value. process writes that
 * value only when the entry is absent. Both serialization forms write the value after the
 * superclass state, so each read side must read the fields back in the same order, and the POF
 * form must use the same index 10.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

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
        // The presence check comes before setValue, so a failing insert throws without touching
        // the entry.
        if (entry.isPresent())
            {
            throw new IllegalStateException("Insert of key " + entry.getKey() + ": the entry exists");
            }
        // setValue's return, the former value, is dropped here, so a successful insert always
        // yields null.
        entry.setValue(m_oValue);
        return null;
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);
        // Reads in the order writeExternal wrote: superclass state first, then the value.
        m_oValue = ExternalizableHelper.readObject(in);
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);
        ExternalizableHelper.writeObject(out, m_oValue);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        super.readExternal(in);
        // Index 10 must match the index used by the POF writeExternal below.
        m_oValue = in.readObject(10);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        super.writeExternal(out);
        out.writeObject(10, m_oValue);
        }

    /**
     * The value.
     */
    private Object m_oValue;
    }
