package com.tangosol.coherence.transaction.internal.xa;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An Xid compared by value (format, global and branch ids).
 */
public class XidWrapper
    {
    /**
     * Wrap an Xid.
     *
     * @param xid  the Xid
     */
    public XidWrapper(Xid xid)
        {
        m_xid = xid;
        }

    /**
     * @return the Xid
     */
    public Xid getXid()
        {
        return m_xid;
        }

    public boolean equals(Object o)
        {
        if (!(o instanceof XidWrapper))
            {
            return false;
            }
        Xid that = ((XidWrapper) o).m_xid;
        return m_xid.getFormatId() == that.getFormatId()
            && Arrays.equals(m_xid.getGlobalTransactionId(), that.getGlobalTransactionId())
            && Arrays.equals(m_xid.getBranchQualifier(), that.getBranchQualifier());
        }

    public int hashCode()
        {
        return Arrays.hashCode(m_xid.getGlobalTransactionId()) * 31 + Arrays.hashCode(m_xid.getBranchQualifier());
        }

    /**
     * The Xid.
     */
    private final Xid m_xid;
    }
