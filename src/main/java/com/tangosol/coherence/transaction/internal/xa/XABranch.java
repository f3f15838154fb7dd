package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.TransactionId;

/**
 * The transaction of an XA branch.
 */
public interface XABranch
    {
    /**
     * Prepare the branch.
     *
     * @return 0 if prepared, else an XAException error code
     */
    public int prepare();

    /**
     * Commit the branch.
     */
    public void commit();

    /**
     * Roll back the branch.
     */
    public void rollback();

    /**
     * @return the transaction id
     */
    public TransactionId getXid();
    }
