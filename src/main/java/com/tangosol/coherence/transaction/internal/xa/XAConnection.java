package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.TransactionState;
import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.TransactionImpl;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.net.CacheService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.XAResource;

/**
 * The physical connection to a transactional service: it holds the current
 * transaction (a local one, or the transaction of an XA branch) and hands out
 * the transactional caches.
 */
public class XAConnection
        implements ServiceConnection
    {
    /**
     * Create a connection to a service.
     *
     * @param service  the service
     */
    public XAConnection(CacheService service)
        {
        m_service = service;
        m_context = ServiceContext.ensureContext(service);
        associateTransaction(true);
        }

    // ----- ServiceConnection interface ------------------------------------

    @Override
    public CacheService getService()
        {
        return m_service;
        }

    @Override
    public OptimisticNamedCache getNamedCache(String sCacheName)
        {
        return m_mapCaches.computeIfAbsent(sCacheName, s -> new OptimisticNamedCacheImpl(this, s));
        }

    @Override
    public void commit()
        {
        TransactionImpl tx = m_tx;
        associateTransaction(tx.isAutoCommit());
        tx.commit();
        }

    @Override
    public void rollback()
        {
        TransactionImpl tx = m_tx;
        associateTransaction(tx.isAutoCommit());
        tx.rollback();
        }

    @Override
    public void close()
        {
        if (!m_fClosed)
            {
            rollback();
            m_fClosed = true;
            }
        }

    @Override
    public boolean isClosed()
        {
        return m_fClosed;
        }

    @Override
    public void setAutoCommit(boolean fAutoCommit)
        {
        m_tx.setAutoCommit(fAutoCommit);
        }

    @Override
    public boolean isAutoCommit()
        {
        return m_tx.isAutoCommit();
        }

    @Override
    public void setEager(boolean fEager)
        {
        m_fEager = fEager;
        }

    @Override
    public boolean isEager()
        {
        return m_fEager;
        }

    @Override
    public void setIsolationLevel(Isolation isolation)
        {
        m_isolation = isolation;
        }

    @Override
    public Isolation getIsolationLevel()
        {
        return m_isolation;
        }

    @Override
    public void setTransactionTimeout(int nSeconds)
        {
        m_nTimeout = nSeconds;
        }

    @Override
    public int getTransactionTimeout()
        {
        return m_nTimeout;
        }

    @Override
    public TransactionState getTransactionState()
        {
        TransactionId xid         = m_tx.getXid();
        Isolation     isolation   = m_isolation;
        boolean       fAutoCommit = m_tx.isAutoCommit();
        return new TransactionState()
            {
            @Override
            public TransactionId getXid()
                {
                return xid;
                }

            @Override
            public Isolation getIsolation()
                {
                return isolation;
                }

            @Override
            public boolean isAutoCommit()
                {
                return fAutoCommit;
                }
            };
        }

    // ----- XA support -----------------------------------------------------

    /**
     * @return the XAResource of this connection
     */
    public synchronized XAResource getXAResource()
        {
        if (m_xaResource == null)
            {
            m_xaResource = new XAResourceImpl(this, s_mapPreparedXids);
            }
        return m_xaResource;
        }

    /**
     * @return the current transaction
     */
    public TransactionImpl getTransaction()
        {
        return m_tx;
        }

    /**
     * @return the current transaction as an XA branch
     */
    public XABranch getXABranch()
        {
        return m_tx;
        }

    /**
     * Make the transaction of a branch the current one.
     *
     * @param branch  the branch
     */
    public void associateTransaction(XABranch branch)
        {
        m_tx = (TransactionImpl) branch;
        }

    /**
     * Make a new transaction the current one.
     *
     * @param fAutoCommit  true if each statement commits
     */
    public void associateTransaction(boolean fAutoCommit)
        {
        m_tx = new TransactionImpl(m_context.getXidManager().nextXid(), new Session(),
                fAutoCommit, m_fEager, m_context);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The prepared branches of all connections, by Xid.
     */
    private static final Map s_mapPreparedXids = new ConcurrentHashMap();

    /**
     * The service.
     */
    private final CacheService m_service;

    /**
     * The ServiceContext.
     */
    private final ServiceContext m_context;

    /**
     * The transactional caches by name.
     */
    private final Map<String, OptimisticNamedCache> m_mapCaches = new ConcurrentHashMap<>();

    /**
     * The current transaction.
     */
    private TransactionImpl m_tx;

    /**
     * The XAResource.
     */
    private XAResourceImpl m_xaResource;

    /**
     * The isolation level.
     */
    private Isolation m_isolation = Isolation.READ_COMMITTED;

    /**
     * True if statements are sent at once.
     */
    private boolean m_fEager = true;

    /**
     * The transaction timeout in seconds.
     */
    private int m_nTimeout;

    /**
     * True once closed.
     */
    private boolean m_fClosed;
    }
