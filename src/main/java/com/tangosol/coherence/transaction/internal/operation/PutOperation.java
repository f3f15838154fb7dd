package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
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

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);
        m_map = (Map) ExternalizableHelper.readObject(in);
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);
        ExternalizableHelper.writeObject(out, m_map);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        super.readExternal(in);
        m_map = (Map) in.readObject(10);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        super.writeExternal(out);
        out.writeObject(10, m_map);
        }

    /**
     * The values by key.
     */
    private Map m_map;
    }
