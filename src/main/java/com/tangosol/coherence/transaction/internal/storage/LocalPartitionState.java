package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transactional state of one local partition, per table: the key index,
 * the version index and the locks.
 */
public class LocalPartitionState
    {
    /**
     * Create the state of a partition.
     *
     * @param iPartition  the partition
     */
    public LocalPartitionState(int iPartition)
        {
        m_iPartition = iPartition;
        }

    /**
     * @param sTable  the table
     *
     * @return the key index of the table
     */
    public KeyIndex getKeyIndex(String sTable)
        {
        return m_mapKeyIndex.computeIfAbsent(sTable, s -> new KeyIndex(m_iPartition));
        }

    /**
     * @param sTable  the table
     *
     * @return the version index of the table
     */
    public VersionIndex ensureVersionIndex(String sTable)
        {
        return m_mapVersionIndex.computeIfAbsent(sTable, s -> new VersionIndex());
        }

    /**
     * @param sTable  the table
     *
     * @return the lock holders of the table by synthetic key
     */
    public Map<SyntheticKey, TransactionId> getLocks(String sTable)
        {
        return m_mapLocks.computeIfAbsent(sTable, s -> new ConcurrentHashMap<>());
        }

    /**
     * @return the DependencyManager of the partition
     */
    public DependencyManager getDependencyManager()
        {
        return m_dependencyManager;
        }

    // ----- inner class: DependencyManager ---------------------------------

    /**
     * Tells which transactions the partition's entries still depend on.
     */
    public class DependencyManager
        {
        /**
         * @param xid  a transaction
         *
         * @return true if the transaction holds a lock in the partition
         */
        public boolean containsDependency(TransactionId xid)
            {
            for (Map<SyntheticKey, TransactionId> mapLocks : m_mapLocks.values())
                {
                if (mapLocks.containsValue(xid))
                    {
                    return true;
                    }
                }
            return false;
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition.
     */
    private final int m_iPartition;

    /**
     * The key indexes by table.
     */
    private final Map<String, KeyIndex> m_mapKeyIndex = new ConcurrentHashMap<>();

    /**
     * The version indexes by table.
     */
    private final Map<String, VersionIndex> m_mapVersionIndex = new ConcurrentHashMap<>();

    /**
     * The locks by table.
     */
    private final Map<String, Map<SyntheticKey, TransactionId>> m_mapLocks = new ConcurrentHashMap<>();

    /**
     * The DependencyManager.
     */
    private final DependencyManager m_dependencyManager = new DependencyManager();
    }
