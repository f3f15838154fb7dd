package com.tangosol.coherence.transaction;

/**
 * The identity of a transaction.
 */
public interface TransactionId
    {
    /**
     * @return the id as a long
     */
    public long getId();
    }
