package com.tangosol.coherence.transaction.internal.storage;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transactional state of the local member for one service: its
 * partitions, the commit version counter and statistics.
 */
public class LocalMemberState
    {
    /**
     * Return the state of the local member for a service.
     *
     * @param sService  the service name
     *
     * @return the LocalMemberState
     */
    public static LocalMemberState getMemberState(String sService)
        {
        return s_mapStates.computeIfAbsent(sService, s -> new LocalMemberState());
        }

    /**
     * @param iPartition  the partition
     *
     * @return the state of the partition
     */
    public LocalPartitionState getLocalPartitionState(int iPartition)
        {
        return ensureLocalPartitionState(iPartition);
        }

    /**
     * @param iPartition  the partition
     *
     * @return the state of the partition, created if missing
     */
    public LocalPartitionState ensureLocalPartitionState(int iPartition)
        {
        return m_mapPartitions.computeIfAbsent(iPartition, LocalPartitionState::new);
        }

    /**
     * @return the states of all partitions
     */
    public Collection<LocalPartitionState> getAllPartitions()
        {
        return m_mapPartitions.values();
        }

    /**
     * Record Xid blocks whose transactions are to be recovered.
     *
     * @param setBlocks  the block ids
     */
    public void markForRecovery(Set setBlocks)
        {
        m_setRecoveryBlocks.addAll(setBlocks);
        }

    /**
     * @return the statistics
     */
    public JmxStats getJmxStats()
        {
        return m_stats;
        }

    /**
     * @return the last commit version taken
     */
    public synchronized long getCurrentWriteVersion()
        {
        return m_atomicVersion.get();
        }

    /**
     * Take a commit version: the next one, or the given one (the counter is
     * moved past it).
     *
     * @param lVersion  the commit version to use, or a negative number
     *
     * @return the commit version
     */
    public long nextWriteVersion(long lVersion)
        {
        if (lVersion < 0)
            {
            return m_atomicVersion.incrementAndGet();
            }
        m_atomicVersion.accumulateAndGet(lVersion, Math::max);
        return lVersion;
        }

    // ----- inner class: JmxStats ------------------------------------------

    /**
     * Counts sessions for management.
     */
    public static class JmxStats
        {
        /**
         * Count a session that started writing.
         */
        public void incrementActiveCount()
            {
            m_cActive.incrementAndGet();
            }

        /**
         * Count a transaction recovered after a member left.
         */
        public void incrementRecoveredCount()
            {
            m_cRecovered.incrementAndGet();
            }

        /**
         * @return the number of recovered transactions
         */
        public long getRecoveredCount()
            {
            return m_cRecovered.get();
            }

        /**
         * The sessions that started writing.
         */
        private final AtomicLong m_cActive = new AtomicLong();

        /**
         * The recovered transactions.
         */
        private final AtomicLong m_cRecovered = new AtomicLong();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The states by service name.
     */
    private static final Map<String, LocalMemberState> s_mapStates = new ConcurrentHashMap<>();

    /**
     * The partition states.
     */
    private final Map<Integer, LocalPartitionState> m_mapPartitions = new ConcurrentHashMap<>();

    /**
     * The Xid blocks marked for recovery.
     */
    private final Set m_setRecoveryBlocks = ConcurrentHashMap.newKeySet();

    /**
     * The commit version counter.
     */
    private final AtomicLong m_atomicVersion = new AtomicLong();

    /**
     * The statistics.
     */
    private final JmxStats m_stats = new JmxStats();
    }
