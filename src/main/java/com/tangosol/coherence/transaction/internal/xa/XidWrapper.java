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
        f_xid = xid;
        }

    /**
     * @return the Xid
     */
    public Xid getXid()
        {
        return f_xid;
        }

    public boolean equals(Object o)
        {
        if (!(o instanceof XidWrapper))
            {
            return false;
            }
        Xid that = ((XidWrapper) o).f_xid;
        return f_xid.getFormatId() == that.getFormatId()
            && Arrays.equals(f_xid.getGlobalTransactionId(), that.getGlobalTransactionId())
            && Arrays.equals(f_xid.getBranchQualifier(), that.getBranchQualifier());
        }

    public int hashCode()
        {
        return Arrays.hashCode(f_xid.getGlobalTransactionId()) * 31 + Arrays.hashCode(f_xid.getBranchQualifier());
        }

    /**
     * The Xid.
     */
    private final Xid f_xid;
    }
