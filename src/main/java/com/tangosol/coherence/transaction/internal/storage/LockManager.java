package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

import java.util.Map;

/**
 * Takes and releases the write locks of entries, held in the state of the
 * local partitions.
 */
public class LockManager
    {
    /**
     * Lock an entry for a transaction; fails at once if another transaction
     * holds the lock.
     *
     * @param xid        the transaction
     * @param tableInfo  the table
     * @param synKey     the entry
     *
     * @return true if newly locked, false if the transaction held the lock
     */
    public boolean acquireLock(TransactionId xid, TableInfo tableInfo, SyntheticKey synKey)
        {
        TransactionId xidHolder = getLocks(tableInfo, synKey).putIfAbsent(synKey, xid);
        if (xidHolder != null && !xidHolder.equals(xid))
            {
            throw new IllegalStateException("Entry " + synKey + " of " + tableInfo.getTableName()
                    + " is locked by transaction " + xidHolder);
            }
        return xidHolder == null;
        }

    /**
     * Release the lock of an entry held by a transaction.
     *
     * @param xid        the transaction
     * @param tableInfo  the table
     * @param synKey     the entry
     */
    public void releaseLock(TransactionId xid, TableInfo tableInfo, SyntheticKey synKey)
        {
        getLocks(tableInfo, synKey).remove(synKey, xid);
        }

    /**
     * Return the locks of a table in the partition of an entry.
     *
     * @param tableInfo  the table
     * @param synKey     the entry
     *
     * @return the lock holders by synthetic key
     */
    protected Map<SyntheticKey, TransactionId> getLocks(TableInfo tableInfo, SyntheticKey synKey)
        {
        return LocalMemberState.getMemberState(tableInfo.getServiceName())
                .ensureLocalPartitionState(synKey.getPartition()).getLocks(tableInfo.getTableName());
        }
    }
