package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.Session;

/**
 * A transaction: the versions its Session wrote become visible on commit,
 * or are dropped on rollback.
 */
public interface Transaction
    {
    /**
     * @return the transaction id
     */
    public TransactionId getXid();

    /**
     * @return the Session
     */
    public Session getSession();

    /**
     * Set the version to commit at.
     *
     * @param lVersion  the commit version
     */
    public void setCommitVersion(long lVersion);

    /**
     * Commit.
     */
    public void commit();

    /**
     * Roll back.
     */
    public void rollback();
    }
