package com.tangosol.coherence.transaction;

/**
 * The state of a connection's current transaction.
 */
public interface TransactionState
    {
    /**
     * @return the transaction id, or null if no transaction is open
     */
    public TransactionId getXid();

    /**
     * @return the isolation level
     */
    public Isolation getIsolation();

    /**
     * @return true in auto-commit mode
     */
    public boolean isAutoCommit();
    }
