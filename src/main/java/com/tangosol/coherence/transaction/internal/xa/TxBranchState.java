package com.tangosol.coherence.transaction.internal.xa;

import javax.transaction.xa.XAException;

/**
 * The state of an XA branch, moved by the {@link XAResourceAction}s.
 */
public class TxBranchState
    {
    /**
     * Create a branch state.
     *
     * @param state  the initial state
     */
    public TxBranchState(TxBranchStateValue state)
        {
        m_state = state;
        }

    /**
     * Apply an action.
     *
     * @param action  the action
     *
     * @throws XAException  XAER_PROTO if the action is illegal in the state
     */
    public synchronized void registerAction(XAResourceAction action)
            throws XAException
        {
        m_state = action.apply(m_state);
        }

    /**
     * @return true if the branch is associated with a connection
     */
    public synchronized boolean isActive()
        {
        return m_state == TxBranchStateValue.ACTIVE_ST;
        }

    // ----- inner enum: TxBranchStateValue ---------------------------------

    /**
     * The states of a branch.
     */
    public enum TxBranchStateValue
        {
        INITIAL_ST, ACTIVE_ST, SUSPENDED_ST, IDLE_ST, ROLLBACK_ONLY_ST, PREPARED_ST, ENDED_ST
        }

    /**
     * The state of a new branch.
     */
    public static final TxBranchStateValue INITIAL_ST = TxBranchStateValue.INITIAL_ST;

    /**
     * The state of a prepared branch.
     */
    public static final TxBranchStateValue PREPARED_ST = TxBranchStateValue.PREPARED_ST;

    /**
     * The current state.
     */
    private TxBranchStateValue m_state;
    }
