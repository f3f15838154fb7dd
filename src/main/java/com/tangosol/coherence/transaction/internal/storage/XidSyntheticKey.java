package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.net.partition.KeyPartitioningStrategy;

import java.io.Serializable;

/**
 * The key of a version in the values table: the entry's synthetic key and the
 * transaction that wrote the version.
 */
public class XidSyntheticKey
        implements Serializable, KeyPartitioningStrategy.PartitionAwareKey
    {
    /**
     * Create an XidSyntheticKey.
     *
     * @param synKey  the synthetic key
     * @param xid     the writing transaction
     */
    public XidSyntheticKey(SyntheticKey synKey, TransactionId xid)
        {
        m_lKey = synKey.getKey();
        m_xid  = xid;
        }

    /**
     * @return the packed synthetic key
     */
    public long getKey()
        {
        return m_lKey;
        }

    /**
     * @return the writing transaction
     */
    public TransactionId getXid()
        {
        return m_xid;
        }

    /**
     * @return the partition of the entry, so that its versions are stored
     *         with it
     */
    public int getPartitionId()
        {
        return SyntheticKey.getPartition(m_lKey);
        }

    public boolean equals(Object o)
        {
        return o instanceof XidSyntheticKey && ((XidSyntheticKey) o).m_lKey == m_lKey
            && m_xid.equals(((XidSyntheticKey) o).m_xid);
        }

    public int hashCode()
        {
        return Long.hashCode(m_lKey) * 31 + m_xid.hashCode();
        }

    public String toString()
        {
        return new SyntheticKey(m_lKey) + "@" + m_xid;
        }

    /**
     * The packed synthetic key.
     */
    private final long m_lKey;

    /**
     * The writing transaction.
     */
    private final TransactionId m_xid;
    }
