package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An implementation of a {@link TransactionId} that simply wraps
 * a transaction identifier as a 64-bit integer.
 */
public class SimpleXid
        implements TransactionId, ExternalizableLite, PortableObject
    {

    // ----- constructors --------------------------------------------------
    
    /**
     * Default constructor, necessary for ExternalizableLite.
     */
    public SimpleXid()
        {
        }
    
    /**
     * Construct a SimpleXid identified by the specified identifer
     * 
     * @param id the id of the transaction
     */
    public SimpleXid(long id)
        {
        // The block id reported by getBlockId is derived from this id by XidManager.
        m_id = id;
        }
    
    // ----- TransactionId interface ---------------------------------------

    public long getId()
        {
        return m_id;
        }
    
    // ----- SimpleXid methods --------------------------------------------
    
    public Integer getBlockId()
        {
        // Returned as an Integer so it can be tested directly against block-id sets, as
        // RecoveryFilter does.
        return XidManager.extractBlockId(this);
        }
 
    // ----- Object methods -----------------------------------------------
    
    public boolean equals(Object o)
        {
        // Equality and hash use only the id. Instances rebuilt from the same long, as recovery
        // does, therefore match the original as map keys.
        return o instanceof SimpleXid && ((SimpleXid) o).m_id == m_id;
        }

    public int hashCode()
        {
        // Same hash as the boxed Long of the id.
        return Long.valueOf(m_id).hashCode();
        }
    
    public String toString()
        {
        return "" + m_id;
        }
    
    // ----- ExternalizableLite methods -------------------------------------

    public void readExternal(DataInput in)
            throws IOException
        {
        m_id = ExternalizableHelper.readLong(in);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeLong(out, m_id);
        }
    
    // ----- PortableObject methods -----------------------------------------

    public void readExternal(PofReader in)
            throws IOException
        {
        // POF index 1 must match writeExternal.
        m_id = in.readLong(1);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeLong(1, m_id);
        }
    
    // ----- data members ---------------------------------------------------
    
    /**
     * The identifier of the transaction;
     */
    private long m_id;
    }
