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
        f_xid         = xid;
        f_session     = session;
        m_fAutoCommit = fAutoCommit;
        f_context     = context;
        }

    // ----- Transaction interface ------------------------------------------

    public TransactionId getXid()
        {
        return f_xid;
        }

    public Session getSession()
        {
        return f_session;
        }

    public void setCommitVersion(long lVersion)
        {
        f_session.setCommitVersion(lVersion);
        }

    public void commit()
        {
        LocalMemberState state = LocalMemberState.getMemberState(f_context.getServiceName());
        synchronized (state)
            {
            // consistent reads take the current version under the same lock:
            // they see all the versions of a commit or none
            end(f_session.hasMutations() ? state.nextWriteVersion(f_session.getCommitVersion()) : -1L);
            }
        }

    public void rollback()
        {
        end(-1L);
        }

    // ----- XABranch interface ---------------------------------------------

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
        String      sService = f_context.getServiceName();
        LockManager locks    = new LockManager();
        StorageImpl storage  = new StorageImpl();
        for (Map.Entry<String, Set<XidSyntheticKey>> entry : f_session.getSyntheticKeyMap().entrySet())
            {
            String     sTable    = entry.getKey();
            TableInfo  tableInfo = new TableInfoImpl(sTable, sService);
            NamedCache versions  = f_context.getSchema().getVersionsTableByName(sTable,
                    f_context.getService().getContextClassLoader());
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
                            .ensureVersionIndex(sTable).addVersion(synKey, lVersion, f_xid);
                    }
                locks.releaseLock(f_xid, tableInfo, synKey);
                }
            }
        f_session.getSyntheticKeyMap().clear();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The transaction id.
     */
    private final TransactionId f_xid;

    /**
     * The Session.
     */
    private final Session f_session;

    /**
     * True if each statement commits.
     */
    private boolean m_fAutoCommit;

    /**
     * The ServiceContext.
     */
    private final ServiceContext f_context;
    }
