package com.tangosol.coherence.transaction;

/**
 * The isolation levels of a transaction.
 */
public enum Isolation
    {
    /**
     * Each read sees the latest committed data.
     */
    READ_COMMITTED(false, false, false),

    /**
     * Each statement reads one committed snapshot.
     */
    STMT_CONSISTENT_READ(true, false, false),

    /**
     * Each statement reads a snapshot never older than a former read.
     */
    STMT_MONOTONIC_CONSISTENT_READ(true, false, true),

    /**
     * The whole transaction reads one committed snapshot.
     */
    TX_CONSISTENT_READ(true, true, false),

    /**
     * The whole transaction reads one snapshot never older than a former
     * read.
     */
    TX_MONOTONIC_CONSISTENT_READ(true, true, true);

    /**
     * Create an isolation level.
     *
     * @param fConsistent  true if reads use a snapshot
     * @param fTxScope     true if the snapshot holds for the transaction
     * @param fMonotonic   true if reads never go back in time
     */
    Isolation(boolean fConsistent, boolean fTxScope, boolean fMonotonic)
        {
        m_fConsistent = fConsistent;
        m_fTxScope    = fTxScope;
        m_fMonotonic  = fMonotonic;
        }

    /**
     * @return true if reads use a snapshot
     */
    public boolean isConsistent()
        {
        return m_fConsistent;
        }

    /**
     * @return true if the snapshot holds for the whole transaction
     */
    public boolean isTransactionScope()
        {
        return m_fTxScope;
        }

    /**
     * @return true if reads never go back in time
     */
    public boolean isMonotonic()
        {
        return m_fMonotonic;
        }

    /**
     * True if reads use a snapshot.
     */
    private final boolean m_fConsistent;

    /**
     * True if the snapshot holds for the transaction.
     */
    private final boolean m_fTxScope;

    /**
     * True if reads never go back in time.
     */
    private final boolean m_fMonotonic;
    }
