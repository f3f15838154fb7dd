package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.internal.xa.TxBranchState.TxBranchStateValue;

import java.util.Arrays;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import static com.tangosol.coherence.transaction.internal.xa.TxBranchState.TxBranchStateValue.*;

/**
 * The actions on an XA branch, each with the states it is legal in and the
 * state it leads to. Resources joined to one branch share its state: each
 * may join or end it while another is still associated.
 */
public enum XAResourceAction
    {
    START(ACTIVE_ST, INITIAL_ST),
    JOIN(ACTIVE_ST, IDLE_ST, ACTIVE_ST),
    RESUME(ACTIVE_ST, SUSPENDED_ST),
    SUSPEND(SUSPENDED_ST, ACTIVE_ST),
    END_SUCCESS(IDLE_ST, ACTIVE_ST, SUSPENDED_ST, IDLE_ST),
    END_FAIL(ROLLBACK_ONLY_ST, ACTIVE_ST, SUSPENDED_ST, IDLE_ST, ROLLBACK_ONLY_ST),
    PREPARE(PREPARED_ST, IDLE_ST),
    PREPARE_RDONLY(PREPARED_ST, IDLE_ST, PREPARED_ST),
    COMMIT_1PC(ENDED_ST, IDLE_ST),
    COMMIT_2PC(ENDED_ST, PREPARED_ST),
    ROLLBACK(ENDED_ST, IDLE_ST, ROLLBACK_ONLY_ST, PREPARED_ST),
    FORGET(ENDED_ST, TxBranchStateValue.values());

    /**
     * Create an action.
     *
     * @param stateTo    the state it leads to
     * @param astateFrom the states it is legal in
     */
    XAResourceAction(TxBranchStateValue stateTo, TxBranchStateValue... astateFrom)
        {
        m_stateTo       = stateTo;
        m_listStateFrom = Arrays.asList(astateFrom);
        }

    /**
     * Apply the action to a state.
     *
     * @param state  the state
     *
     * @return the next state
     *
     * @throws XAException  XAER_PROTO if the action is illegal in the state
     */
    public TxBranchStateValue apply(TxBranchStateValue state)
            throws XAException
        {
        if (!m_listStateFrom.contains(state))
            {
            throw error(this + " is illegal in state " + state, XAException.XAER_PROTO);
            }
        return m_stateTo;
        }

    /**
     * @param nFlags  the flags of XAResource.start
     *
     * @return the action
     *
     * @throws XAException  XAER_INVAL for other flags
     */
    public static XAResourceAction actionFromXAResourceStartFlags(int nFlags)
            throws XAException
        {
        switch (nFlags)
            {
            case XAResource.TMNOFLAGS: return START;
            case XAResource.TMJOIN:    return JOIN;
            case XAResource.TMRESUME:  return RESUME;
            default: throw error("Invalid start flags " + nFlags, XAException.XAER_INVAL);
            }
        }

    /**
     * @param nFlags  the flags of XAResource.end
     *
     * @return the action
     *
     * @throws XAException  XAER_INVAL for other flags
     */
    public static XAResourceAction actionFromXAResourceEndFlags(int nFlags)
            throws XAException
        {
        switch (nFlags)
            {
            case XAResource.TMSUCCESS: return END_SUCCESS;
            case XAResource.TMFAIL:    return END_FAIL;
            case XAResource.TMSUSPEND: return SUSPEND;
            default: throw error("Invalid end flags " + nFlags, XAException.XAER_INVAL);
            }
        }

    /**
     * @param sMsg   the message
     * @param nCode  the XA error code
     *
     * @return an XAException
     */
    private static XAException error(String sMsg, int nCode)
        {
        XAException e = new XAException(sMsg);
        e.errorCode = nCode;
        return e;
        }

    /**
     * The state the action leads to.
     */
    private final TxBranchStateValue m_stateTo;

    /**
     * The states the action is legal in.
     */
    private final List<TxBranchStateValue> m_listStateFrom;
    }
