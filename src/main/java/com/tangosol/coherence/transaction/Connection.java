package com.tangosol.coherence.transaction;

/**
 * A connection to a transactional service: it hands out the transactional
 * caches and demarcates the transactions run on them.
 */
public interface Connection
    {
    /**
     * Return the transactional cache of the given name.
     *
     * @param sCacheName  the cache name
     *
     * @return the OptimisticNamedCache
     */
    public OptimisticNamedCache getNamedCache(String sCacheName);

    /**
     * Commit the current transaction.
     */
    public void commit();

    /**
     * Roll back the current transaction.
     */
    public void rollback();

    /**
     * Close the connection, rolling back an open transaction.
     */
    public void close();

    /**
     * Return true if the connection is closed.
     *
     * @return true if closed
     */
    public boolean isClosed();

    /**
     * Set whether each statement commits on its own.
     *
     * @param fAutoCommit  true for auto-commit
     */
    public void setAutoCommit(boolean fAutoCommit);

    /**
     * Return true in auto-commit mode.
     *
     * @return true in auto-commit mode
     */
    public boolean isAutoCommit();

    /**
     * Set whether statements are sent at once.
     *
     * @param fEager  true for eager mode
     */
    public void setEager(boolean fEager);

    /**
     * Return true in eager mode.
     *
     * @return true in eager mode
     */
    public boolean isEager();

    /**
     * Set the isolation level of the transactions.
     *
     * @param isolation  the isolation level
     */
    public void setIsolationLevel(Isolation isolation);

    /**
     * Return the isolation level.
     *
     * @return the isolation level
     */
    public Isolation getIsolationLevel();

    /**
     * Set the transaction timeout.
     *
     * @param nSeconds  the timeout in seconds
     */
    public void setTransactionTimeout(int nSeconds);

    /**
     * Return the transaction timeout.
     *
     * @return the timeout in seconds
     */
    public int getTransactionTimeout();

    /**
     * Return the state of the current transaction.
     *
     * @return the TransactionState
     */
    public TransactionState getTransactionState();
    }
