package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LockManager;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.coherence.transaction.internal.xa.XABranch;
import com.tangosol.net.NamedCache;

import java.util.Map;
import java.util.Set;

/**
 * A transaction over the versions its Session wrote. Commit takes a commit
 * version, records it in the versions cache and version index of each
 * written entry and releases the locks; rollback drops the versions and
 * releases the locks.
 */
public class TransactionImpl
        implements Transaction, XABranch
    {
    /**
     * Create a transaction.
     *
     * @param xid          the transaction id
     * @param session      the Session holding the written versions
     * @param fAutoCommit  true if each statement commits
     * @param fEager       true if statements are sent at once (they always
     *                     are)
     * @param context      the ServiceContext
     */
    public TransactionImpl(TransactionId xid, Session session, boolean fAutoCommit, boolean fEager,
                           ServiceContext context)
        {
        m_xid         = xid;
        m_session     = session;
        m_fAutoCommit = fAutoCommit;
        m_context     = context;
        }

    // ----- Transaction interface ------------------------------------------

    @Override
    public TransactionId getXid()
        {
        return m_xid;
        }

    @Override
    public Session getSession()
        {
        return m_session;
        }

    @Override
    public void setCommitVersion(long lVersion)
        {
        m_session.setCommitVersion(lVersion);
        }

    @Override
    public void commit()
        {
        LocalMemberState state = LocalMemberState.getMemberState(m_context.getServiceName());
        synchronized (state)
            {
            // consistent reads take the current version under the same lock:
            // they see all the versions of a commit or none
            end(m_session.hasMutations() ? state.nextWriteVersion(m_session.getCommitVersion()) : -1L);
            }
        }

    @Override
    public void rollback()
        {
        end(-1L);
        }

    // ----- XABranch interface ---------------------------------------------

    @Override
    public int prepare()
        {
        return 0;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * @return true if each statement commits
     */
    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    /**
     * @param fAutoCommit  true if each statement commits
     */
    public void setAutoCommit(boolean fAutoCommit)
        {
        m_fAutoCommit = fAutoCommit;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * End the transaction: publish its versions at a commit version, or drop
     * them; then release its locks.
     *
     * @param lVersion  the commit version, or -1 to roll back
     */
    protected void end(long lVersion)
        {
        String      sService = m_context.getServiceName();
        LockManager locks    = new LockManager();
        StorageImpl storage  = new StorageImpl();
        for (Map.Entry<String, Set<XidSyntheticKey>> entry : m_session.getSyntheticKeyMap().entrySet())
            {
            String     sTable    = entry.getKey();
            TableInfo  tableInfo = new TableInfoImpl(sTable, sService);
            NamedCache versions  = m_context.getSchema().getVersionsTableByName(sTable,
                    m_context.getService().getContextClassLoader());
            for (XidSyntheticKey xidSynKey : entry.getValue())
                {
                SyntheticKey synKey = new SyntheticKey(xidSynKey.getKey());
                if (lVersion < 0)
                    {
                    storage.remove(tableInfo, xidSynKey);
                    }
                else
                    {
                    versions.put(xidSynKey, lVersion);
                    LocalMemberState.getMemberState(sService).getLocalPartitionState(synKey.getPartition())
                            .ensureVersionIndex(sTable).addVersion(synKey, lVersion, m_xid);
                    }
                locks.releaseLock(m_xid, tableInfo, synKey);
                }
            }
        m_session.getSyntheticKeyMap().clear();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The transaction id.
     */
    private final TransactionId m_xid;

    /**
     * The Session.
     */
    private final Session m_session;

    /**
     * True if each statement commits.
     */
    private boolean m_fAutoCommit;

    /**
     * The ServiceContext.
     */
    private final ServiceContext m_context;
    }
