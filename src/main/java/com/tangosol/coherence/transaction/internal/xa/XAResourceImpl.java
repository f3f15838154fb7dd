package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.net.Service;
import com.tangosol.util.Base;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XAResource over one XAConnection. Branch and global transaction state live in static maps, and
 * the prepared-Xid map is passed in by the caller.
 */
public class XAResourceImpl implements XAResource
    {
    /**
     * Create an XAResource.
     *
     * @param conn     the connection; must not be null
     * @param mapXids  the map of prepared Xids; must not be null
     */
    public XAResourceImpl(XAConnection conn, Map mapXids)
        {
        // Both arguments are used without further null checks, so they are rejected here.
        Base.azzert(conn != null, "connection can not be null.");
        Base.azzert(mapXids != null, "mapXids can not be null.");

        m_connection         = conn;
        m_mapPreparedXids    = mapXids;
        }

    // ----- XA interface methods -----------------------------------------

    /**
     * Commit the global transaction specified by xid.
     *
     * @param xid           a global transaction identifier
     * @param fOnePC        true to use a one-phase commit protocol
     * @throws XAException  an error has occurred, the errorCode in
     *                      XAException is one of
     *                      <ul><li>XAER_PROTO</li>
     *                      <li>XAER_INVAL</li>
     *                      <li>XAER_RMFAIL</li>
     *                      <li>XAER_NOTA</li>
     *                      <li>XA_RBROLLBACK</li>
     *                      <li>XA_RBCOMMFAIL</li>
     *                      <li>XA_RBINTEGRITY</li>
     *                      <li>XA_RBOTHER</li>
     *                      <li>XA_RBPROTO</li>
     *                      <li>XA_RBTIMEOUT</li>
     *                      <li>XA_RBTRANSIENT</li>
     *                      </ul>
     */
    public void commit(Xid xid, boolean fOnePC) throws XAException
        {
        try
            {
            XABranch tx = getTransaction(xid);

            // No global state means this instance set has no branch for the Xid. The branch is
            // rebuilt from the prepared-Xid map, or XAER_NOTA is thrown.
            if (tx == null)
                {
                // this commit occurs after a recovery has taken place.
                tx = recoverPreparedTransaction(xid);
                }

            // After recovery this succeeds because recoverPreparedTransaction recreated the branch
            // state in PREPARED_ST.
            TxBranchState           branchState = assertTxBranchState(xid);
            XAResourceAction action      = fOnePC ?
                    XAResourceAction.COMMIT_1PC : XAResourceAction.COMMIT_2PC;

            // Registered before the commit runs. If registerAction throws, internalCommit is never
            // reached, but the finally block still removes the Xid.
            branchState.registerAction(action);

            internalCommit(tx, fOnePC);
            }
        finally
            {
            // Runs on success and failure alike. It drops the Xid from the global, branch and
            // prepared maps.
            remove(xid);
            }
        }


    /**
     * Ends the work performed on behalf of a transaction branch.
     *
     * @param xid           A global transaction identifier that is the same
     *                      as what was used previously in the <code>start</code>
     *                      method.
     * @param flags         One of the following values
     *                      <ul><li>TMSUCCESS</li>
     *                      <li>TMFAIL</li>
     *                      <li>TMSUSPEND</li></ul>
     * @throws XAException  An error has occurred, the errorCode in XAException is
     *                      one of
     *                      <ul><li>XAER_PROTO</li>
     *                      <li>XAER_INVAL</li>
     *                      <li>XAER_RMFAIL</li>
     *                      <li>XAER_NOTA</li></ul>
     */
    public void end(Xid xid, int flags) throws XAException
        {
        XAResourceAction action = XAResourceAction.actionFromXAResourceEndFlags(flags);

        TxBranchState branchState = assertTxBranchState(xid);

        branchState.registerAction(action);

        // Replaces the XA branch association with a fresh transaction that uses the commit mode
        // saved in start.
        startNewTransaction(m_fLastCommitOption);

        restoreTransactionTimeout();
        }


    /**
     * Tell resource manager to forget about a heuristically completed transaction.
     *
     * @param xid           A global transaction identifier
     * @throws XAException  An error has occurred, the errorCode in XAException is
     *                      one of
     *                      <ul><li>XAER_INVAL</li>
     *                      <li>XAER_PROTO</li>
     *                      <li>XAER_RMERR</li>
     *                      <li>XAER_RMFAIL</li></ul>
     */
    public void forget(Xid xid) throws XAException
        {
        // Unknown Xids are accepted here: no XAER_NOTA is raised, and remove still runs.
        TxBranchState branchState = getTxBranchState(xid);

        if (branchState != null)
            {
            branchState.registerAction(XAResourceAction.FORGET);
            }

        remove(xid);
        }


    /**
     * Obtain a list of prepared transaction branches from a resource manager.
     *
     * @param flags         One of the following values
     *                      <ul><li>TMSTARTRSCAN, TMENDRSCAN, TMNOFLAGS</li></ul>
     * @throws XAException  An error has occurred, the errorCode in XAException is
     *                      one of
     *                      <ul><li>XAER_INVAL</li>
     *                      <li>XAER_PROTO</li>
     *                      <li>XAER_RMFAIL</li></ul>
     */
    public Xid[] recover(int flags) throws XAException
        {
        boolean fStartScan = (flags & XAResource.TMSTARTRSCAN) != 0;
        boolean fEndScan   = (flags & XAResource.TMENDRSCAN) != 0;

        // TMNOFLAGS is zero. Any other value must include TMSTARTRSCAN or TMENDRSCAN, or
        // XAER_INVAL is thrown.
        if (flags != XAResource.TMNOFLAGS && !fStartScan && !fEndScan)
            {
            XAException e = new XAException(
                    "Invalid nFlags: One of TMSTARTRSCAN, TMENDRSCAN,  " +
                            "TMNOFLAGS must be used.  TMNOFLAGS must be used when  " +
                            "no other flags are set in the parameter. ");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
            }

        // if TMSTARTRSCAN is set, we return the prepared xids;
        // otherwise, we return an empty list.
        return fStartScan ? getPrepared() : new Xid[0];
        }


    /**
     * Inform the resource manager to roll back work done on
     * behalf of a transaction branch
     *
     * @param xid           A global transaction identifier
     * @throws XAException  An error has occurred, the errorCode in XAException is
     *                      one of
     *                      <ul><li>XAER_NOTA</li>
     *                      <li>XAER_INVAL</li>
     *                      <li>XAER_PROTO</li>
     *                      <li>XAER_RMFAIL</li>
     *                      <li>XA_HEURCOM</li>
     *                      <li>XA_HEURHAZ</li>
     *                      <li>XA_HEURMIX</li>
     *                      <li>XA_HEURRB</li>
     *                      <li>XA_RETRY</li></ul>
     */
    public void rollback(Xid xid) throws XAException
        {
        try
            {
            XABranch tx = getTransaction(xid);

            if (tx == null)
                {
                // this rollback occurs after a recovery has taken place.
                tx = recoverPreparedTransaction(xid);
                }

            TxBranchState branchState = assertTxBranchState(xid);
            branchState.registerAction(XAResourceAction.ROLLBACK);

            internalRollback(tx);
            }
        finally
            {
            remove(xid);
            }
        }


    /**
     * Ask the resource manager to prepare for a transaction commit.
     *
     * @param xid           A global transaction identifier
     * @throws XAException  An error has occurred, the errorCode in XAException is
     *                      one of
     *                      <ul><li>XA_RBROLLBACK</li>
     *                      <li>XA_RBCOMMFAIL</li>
     *                      <li>XA_RBDEADLOCK</li>
     *                      <li>XA_RBINTEGRITY</li>
     *                      <li>XA_RBOTHER</li>
     *                      <li>XA_RBPROTO</li>
     *                      <li>XA_RBTIMEOUT</li>
     *                      <li>XA_RBTRANSIENT</li>
     *                      <li>XAER_RMFAIL</li>
     *                      <li>XAER_NOTA</li>
     *                      <li>XAER_INVAL</li>
     *                      <li>XAER_PROTO</li></ul>
     * @return XA_RDONLY or XA_OK
     */
    public int prepare(Xid xid) throws XAException
        {
        TxBranchState branchState = assertTxBranchState(xid);

        // A later branch of a global transaction that is already prepared gets XA_RDONLY, so the
        // shared XABranch is prepared only once.
        if (isPrepared(xid))
            {
            // already prepared
            branchState.registerAction(XAResourceAction.PREPARE_RDONLY);
            return XAResource.XA_RDONLY;
            }
        else
            {
            branchState.registerAction(XAResourceAction.PREPARE);
            setPrepared(xid);
            return XAResource.XA_OK;
            }
        }


    /**
     * Obtain the current transaction timeout value set for this resource.
     *
     * @throws XAException
     * @return The transaction timeout value in seconds.
     */
    public int getTransactionTimeout() throws XAException
        {
        return m_connection.getTransactionTimeout();
        }


    /**
     * Set the transaction timeout value for this resource.
     *
     * @param nSeconds      the value of transaction timeout in seconds.
     *                      The value zero resets the transaction timeout value
     *                      to the default.
     * @throws XAException
     * @return true
     */
    public boolean setTransactionTimeout(int nSeconds) throws XAException
        {
        // Captured before the new value is set, so end() can put it back. Only the first call
        // since the last restore is recorded, so repeated calls keep the earlier value.
        recordTransactionTimeout();

        // use 5 minutes default transaction timeout when given value is 0.
        m_connection.setTransactionTimeout(nSeconds == 0 ? 300 : nSeconds);

        return true;
        }


    /**
     * This method is called to determine if the resource manager instance
     * represented by the target object is the same as the resouce manager
     * instance represented by the parameter xares. This method returns true
     * if and if only two objects are associated with the same coherence
     * service; otherwise it returns false.
     *
     * @param resource      A resource manager instance
     * @throws XAException  An error has occurred, the errorCode in XAException is
     *                      one of
     *                      <ul><li>XAER_RMERR</li>
     *                      <li>XAER_PROTO</li>
     *                      <li>XAER_RMFAIL</li></ul>
     * @return true if this resource manager is the same as the resource manager
     * passed as an argument, false otherwise.
     */
    public boolean isSameRM(XAResource resource) throws XAException
        {
        if (resource == this)
            {
            return true;
            }
        if (!(resource instanceof XAResourceImpl))
            {
            return false;
            }
        Service thisService = m_connection.getService();
        Service thatService = ((XAResourceImpl) resource).m_connection.getService();
        // Resources on equal services count as one resource manager, even when their connections
        // differ.
        return thisService.equals(thatService);
        }


    /**
     * Start work on behalf of a transaction branch specified in xid.
     *
     * @param xid           A global transaction identifier to be associated
     *                      with the resource.
     * @param flags         One of the following values
     *                      <ul><li>TMNOFLAGS</li>
     *                      <li>TMJOIN</li>
     *                      <li>TMRESUME</li></ul>
     * @throws XAException  An error has occurred, the errorCode in XAException is
     *                      one of
     *                      <ul><li>XAER_RMFAIL</li>
     *                      <li>XAER_DUPID</li>
     *                      <li>XAER_OUTSIDE</li>
     *                      <li>XAER_NOTA</li>
     *                      <li>XAER_INVAL</li>
     *                      <li>XAER_PROTO</li></ul>
     */
    public void start(Xid xid, int flags) throws XAException
        {
        XAResourceAction action = XAResourceAction.actionFromXAResourceStartFlags(flags);

        TxBranchState branchState;

        // commit option at the last COH transaction
        m_fLastCommitOption = m_connection.isAutoCommit();

        // Only an exact TMJOIN or TMRESUME reuses a branch. Both need existing branch and global
        // state, otherwise XAER_NOTA is thrown.
        if (flags == XAResource.TMJOIN || flags == XAResource.TMRESUME)
            {
            // join or resume an existing branch
            branchState = assertTxBranchState(xid);
            setTransaction(assertTransaction(xid));
            }
        else
            {
            // otherwise start a new branch
            checkDuplicateTxBranch(xid);
            branchState = createTxBranchState(xid, TxBranchState.INITIAL_ST);
            setTransaction(xid);
            }

        branchState.registerAction(action);
        m_branchState = branchState;
        }

    /**
     * False before the first start on this instance, because m_branchState is null until then.
     */
    public boolean isActive()
        {
        // if no branch state exists, then assume no Tx associated.
        return m_branchState != null && m_branchState.isActive();
        }

    // ----- helpers ------------------------------------------------------

    protected void setTransaction(Xid xid)
        {
        XABranch tx = getTransaction(xid);

        // The first branch of a global transaction creates the XABranch. Later branches with the
        // same global id but another qualifier join the existing one.
        if (tx == null)
            {
            // start a new transaction and set as XA transaction
            startNewTransaction(false);
            tx = m_connection.getXABranch();
            putGlobalTransactionState(xid,
                    new GlobalTransactionState(tx));
            }
        else
            {
            setTransaction(tx);
            }
        }

    protected void setTransaction(XABranch tx)
        {
        m_connection.associateTransaction(tx);
        }

    protected void startNewTransaction(boolean fCommitOption)
        {
        m_connection.associateTransaction(fCommitOption);
        }

    protected XABranch getTransaction(Xid xid)
        {
        GlobalTransactionState globalTxState = getGlobalTransactionState(xid);
        return globalTxState == null ? null : globalTxState.getBranch();
        }

    protected XABranch assertTransaction(Xid xid) throws XAException
        {
        return assertGlobalTransactionState(xid).getBranch();
        }

    protected XABranch recoverPreparedTransaction(Xid xid)
            throws XAException
        {
        // Looked up under a XidWrapper, the same key type setPrepared stores under.
        TransactionId txId = m_mapPreparedXids.get(new XidWrapper(xid));

        if (txId == null)
            {
            XAException e = new XAException(
                    "The XID " + xid + " is not valid.");
            e.errorCode = XAException.XAER_NOTA;
            throw e;
            }

        // Rebuilt only from the TransactionId saved at prepare and this service's name.
        XABranch tx = RecoveryTransactionFactory.createTransaction(
                txId, m_connection.getService().getInfo().getServiceName());

        // recreate the TxBranchState in PREPARED_ST
        createTxBranchState(xid, TxBranchState.PREPARED_ST);

        return tx;
        }

    protected void checkDuplicateTxBranch(Xid xid)
        throws XAException
        {
        // check if duplicated xid
        if (m_mapTxBranchState.get(xid) != null)
            {
            XAException e = new XAException(
                    "The XID " + xid + " already exists.");
            e.errorCode = XAException.XAER_DUPID;
            throw e;
            }
        }

    protected TxBranchState getTxBranchState(Xid xid)
        {
        return m_mapTxBranchState.get(xid);
        }

    protected TxBranchState assertTxBranchState(Xid xid)
        throws XAException
        {
        TxBranchState branchState = getTxBranchState(xid);
        if (branchState == null)
            {
            XAException e = new XAException("Invalid Xid " + xid);
            e.errorCode = XAException.XAER_NOTA;
            throw e;
            }

        return branchState;
        }

    protected TxBranchState createTxBranchState(Xid xid, TxBranchState.TxBranchStateValue initialState)
            
        {
        TxBranchState branchState = new TxBranchState(initialState);

        m_mapTxBranchState.put(xid, branchState);
        return branchState;
        }

    protected Xid []getPrepared()
        {
        // recover Xid map
        Set<XidWrapper> setKeys = m_mapPreparedXids.keySet();
        Object[] key  = setKeys.toArray();
        Xid[]    xid = new Xid[key.length];
        for (int i = 0; i < key.length; ++i)
            {
            // Snapshot of the keys at call time, in the map's iteration order.
            xid[i] = ((XidWrapper) key[i]).getXid();
            }
        return xid;
        }

    protected GlobalTransactionState getGlobalTransactionState(Xid xid)
        {
        GlobalTransactionId key = new GlobalTransactionId(xid);
        return m_mapGlobalTxState.get(key);
        }

    protected GlobalTransactionState assertGlobalTransactionState(Xid xid)
        throws XAException
        {
        GlobalTransactionState globalTxState = getGlobalTransactionState(xid);

        if (globalTxState == null)
            {
            XAException e = new XAException(
                    "The XID " + xid + " is not valid.");
            e.errorCode = XAException.XAER_NOTA;
            throw e;
            }
        return globalTxState;
        }

    protected void putGlobalTransactionState(Xid xid, GlobalTransactionState globalTxState)
        {
        m_mapGlobalTxState.put(new GlobalTransactionId(xid), globalTxState);
        }

    protected boolean isPrepared(Xid xid)
        {
        GlobalTransactionState globalTxState = getGlobalTransactionState(xid);
        return globalTxState != null && globalTxState.isPrepared();
        }

    protected void setPrepared(Xid xid) throws XAException
        {
        GlobalTransactionState globalTxState = assertGlobalTransactionState(xid);

        // The flag is set before XABranch.prepare runs. A nonzero result is thrown as the
        // XAException error code, which leaves the flag set and the Xid out of the prepared map.
        globalTxState.setPrepared();

        // prepare the branch
        int nReturn = globalTxState.getBranch().prepare();

        if (nReturn != 0)
            {
            throw new XAException(nReturn);
            }

        TransactionId transactionId = globalTxState.getBranch().getXid();
        // Only after a successful prepare is the Xid visible to recover() and to commit or
        // rollback through recoverPreparedTransaction.
        m_mapPreparedXids.put(new XidWrapper(xid), transactionId);
        }

    protected void remove(Xid xid)
        {
        removeGlobalTxState(xid);

        // clear branch state
        m_mapTxBranchState.remove(xid);

        // remove Xid from prepared map
        m_mapPreparedXids.remove(new XidWrapper(xid));
        }

    public void removeGlobalTxState(Xid xid)
        {
        m_mapGlobalTxState.remove(new GlobalTransactionId(xid));
        }

    /**
     * Records the current transaction timeout so it can be restored later
     */
    private void recordTransactionTimeout()
        {
        // NO_TRANSACTION_TIMEOUT_VALUE (-1) means no timeout is currently recorded.
        if (m_nLastTimeout == NO_TRANSACTION_TIMEOUT_VALUE)
            {
            m_nLastTimeout = m_connection.getTransactionTimeout();
            }
        }
    /**
     * Restores transaction timeout to previous value
     */
    private void restoreTransactionTimeout()
        {
        if (m_nLastTimeout != NO_TRANSACTION_TIMEOUT_VALUE)
            {
            m_connection.setTransactionTimeout(m_nLastTimeout);
            m_nLastTimeout = NO_TRANSACTION_TIMEOUT_VALUE;
            }
        }

    /**
     * Performs XA-style commit
     *
     * @param tx      COH transaction to commit
     * @param fOnePC  true if this is a one-phase commit
     *
     * @throws XAException  an error has occurred, the errorCode in
     *                      XAException is one of
     *                      <ul><li>XA_RBROLLBACK</li>
     *                      <li>XAER_RMERR</li></ul>
     */
    protected void internalCommit(XABranch tx, boolean fOnePC)
            throws XAException
        {
        try
            {
            tx.commit();
            }
        catch (Exception e)
            {
            // A failed one-phase commit is reported as rolled back. A failed commit after prepare
            // is reported as XAER_RMERR.
            if (fOnePC)
                {
                throw new XAException(XAException.XA_RBROLLBACK);
                }
            else
                {
                throw new XAException(XAException.XAER_RMERR);
                }
            }
        }

    protected void internalRollback(XABranch tx)
        {
        tx.rollback();
        }

    // ----- inner classes : store global transaction state ---------------

    public static class GlobalTransactionId
        {
        //~ Constructors .............................................................

        public GlobalTransactionId(Xid xid)
            {
            m_id = xid.getGlobalTransactionId();
            }

        //~ Methods ...................................................................

        public int hashCode()
            {
            // Folds the global id bytes. For {1, 2}: 37*13+1 = 482, then 482*13+2 = 6268. An empty
            // id hashes to 37. Overflow wraps, and the result depends only on the bytes, as equals
            // does.
            int hashConstant = 13;
            int nHash   = 37;

            for (byte b : m_id)
                {
                nHash = nHash * hashConstant + b;
                }

            return nHash;
            }

        public boolean equals(Object object)
            {
            // Equal when the global id bytes match, whatever the branch qualifier or Xid format.
            return (this == object)
                || (   (object instanceof GlobalTransactionId)
                    && Arrays.equals(m_id, ((GlobalTransactionId) object).m_id));
            }

        //~ Members ...................................................................

        private byte []m_id;
        }

    public static class GlobalTransactionState
        {
        //~ Constructors ..............................................................

        public GlobalTransactionState(XABranch tx)
            {
            m_tx = tx;
            m_fPrepared = false;
            }

        //~ Methods ...................................................................

        public XABranch getBranch()
            {
            return m_tx;
            }

        public boolean isPrepared()
            {
            return m_fPrepared;
            }

        public void setPrepared()
            {
            m_fPrepared = true;
            }

        //~ Members ..................................................................

        private boolean m_fPrepared;
        private XABranch    m_tx;
        }

    // ----- data members -------------------------------------------------

    private int    m_nLastTimeout = NO_TRANSACTION_TIMEOUT_VALUE;
    private boolean m_fLastCommitOption;

    private TxBranchState m_branchState;

    private XAConnection m_connection;
    /**
     * Supplied by the caller. Entries are added on a successful prepare and removed on commit,
     * rollback or forget.
     */
    private Map<XidWrapper, TransactionId> m_mapPreparedXids;

    /**
     * Static, so every XAResourceImpl instance from this class loader sees the same branch states.
     * A branch started on one resource can end or commit on another. Keyed by the Xid object as
     * passed in.
     */
    private static Map<Xid, TxBranchState> m_mapTxBranchState = new ConcurrentHashMap<Xid, TxBranchState>();

    /**
     * Static, and keyed by GlobalTransactionId, which ignores the branch qualifier. All branches
     * of one global transaction share a single XABranch and a single prepared flag.
     */
    private static Map<GlobalTransactionId, GlobalTransactionState>  m_mapGlobalTxState =
        new ConcurrentHashMap<GlobalTransactionId, GlobalTransactionState>();

    private static final int NO_TRANSACTION_TIMEOUT_VALUE = -1;
    }
