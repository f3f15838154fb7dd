package com.tangosol.internal.federation.service.tracker;

import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A collection of trackers that allows synchronizing replication status between dispatch and ack threads.
 */
public class JournalReplicationStatus
    {
    public JournalReplicationStatus(FederatedCacheControl control)
        {
        f_control = control;
        }

    public void advanceLastProcessed(String sParticipant, int nPid, long nId)
        {
        getParticipantTracker(sParticipant, nPid).advanceLastProcessed(nId);
        }

    public void advanceLastSent(String sParticipant, int nPid, long nId)
        {
        getParticipantTracker(sParticipant, nPid).advanceLastSent(nId);
        }

    /**
     * Records the ids of the specified keys as skipped for a specific partition/participant pair.
     *
     * @param sParticipant     participant name
     * @param nPid             partition id
     * @param setPAKeys        keys whose ids are skipped
     */
    public void recordSkipped(String sParticipant, int nPid, Set<PartitionAwareLong> setPAKeys)
        {
        getParticipantTracker(sParticipant, nPid).skip(setPAKeys);
        }

    /**
     * Records the specified range of IDs as skipped for a specific partition/participant pair.
     *
     * @param sParticipant     participant name
     * @param nPid             partition id
     * @param nFirst           lowest id in the range
     * @param nLast            highest id in the range
     */
    public void recordSkipped(String sParticipant, int nPid, long nFirst, long nLast)
        {
        getParticipantTracker(sParticipant, nPid).skip(nFirst, nLast);
        }

    /**
     * Returns the last processed envelope id for the specified participant and partition.
     *
     * @param sParticipant    participant name
     * @param nPid            partition id
     *
     * @return last processed envelope id
     */
    public long getLastProcessed(String sParticipant, int nPid)
        {
        return getParticipantTracker(sParticipant, nPid).getLastProcessed();
        }

    /**
     * Clears out the specified partition.
     *
     * @param nPid  partition id to clear
     */
    public void clearPartition(int nPid)
        {
        // Drops the trackers of every participant for this partition. Later lookups for it fall
        // back to getParticipantTracker's owned/moved check.
        f_mapParticipantTracker.remove(nPid);
        }

    /**
     * Reset all trackers for the specified participant to respective envelope ids for the currently
     * committed position. This method should be used to synchronize status of the journal replication between
     * dispatcher and ack receiver threads,  when it does not matter where the replication is starting from.
     * I.e. the destination participant can uniquely identify and process replayed envelopes.
     *
     * @param sParticipant    participant name
     */
    public void resetParticipantToLastCommitted(String sParticipant)
        {
        int nParticipantId = getParticipantId(sParticipant);

        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            // The array is indexed by participant id, giving this participant's tracker for the
            // partition.
            ParticipantTracker tracker = entry.getValue()[nParticipantId];
            int                nPid    = entry.getKey();

            // advance only moves forward, so a tracker already beyond the latest committed id
            // keeps its position.
            long nLatest = f_control.getEnvelopeSequence().getLatestCommitted(nPid);
            tracker.advanceLastProcessed(nLatest);
            tracker.advanceLastSent(nLatest);
            tracker.advanceAck(nLatest);
            }
        }

    /**
     * (Re)Initialize partition tracker state to the specified ID.
     *
     * @param nPid             partition
     * @param nLastProcessed   id with the the tracker should be initialized
     */
    public void initializePartitionTracker(int nPid, long nLastProcessed)
        {
        ParticipantTracker[] aTracker = f_mapParticipantTracker.get(nPid);
        if (aTracker == null)
            {
            ParticipantTracker[] aTrackerNew = instantiateParticipantTrackerArray();
            // Another thread may have installed an array first. In that case its array is used so
            // all threads share one set of trackers per partition.
            aTracker = f_mapParticipantTracker.putIfAbsent(nPid, aTrackerNew);
            if (aTracker == null)
                {
                aTracker = aTrackerNew;
                }
            }

        // Every participant of the partition is reset, moving registers to nLastProcessed even if
        // they were ahead.
        for (ParticipantTracker tracker : aTracker)
            {
            tracker.reset(nLastProcessed);
            }
        }

    /**
     * Reset all trackers for the specified participant to respective envelope ids for the last acknowledged
     * position. This method should be used when replication needs to start from exactly where it left off
     * in order to prevent data loss on the receiving participant.
     *
     * @param sParticipant    participant name
     */
    public PartitionSet resetParticipantToLastAck(String sParticipant)
        {
        // Collects the partitions that had a pending ack and were rewound.
        PartitionSet parts             = f_control.instantiatePartitionSet();
        int          nParticipantId    = getParticipantId(sParticipant);

        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            ParticipantTracker tracker = entry.getValue()[nParticipantId];
            int                nPid    = entry.getKey();

            // Only partitions with sent ahead of ack are rewound and reported. The others are left
            // as they are.
            if (tracker.hasPendingAck())
                {
                parts.add(nPid);
                tracker.resetToLastAck();
                JournalTrace.trace(JournalTrace.Event.RESET_TO_LAST_ACK, nPid, sParticipant, () -> String.format("Last ack: %s", tracker.getAck()));
                }
            }

        return parts;
        }

    public void resetParticipantToLastAck(String sParticipant, int nPid)
        {
        ParticipantTracker tracker = getParticipantTracker(sParticipant, nPid);
        if (tracker.hasPendingAck())
            {
            tracker.resetToLastAck();
            }
        }

    /**
     * Advances the last acked ID for the specified participant/partition pair.
     *
     * @param sParticipant    participant name
     * @param key             {@link PartitionAwareLong} key of the enveloper acked by the participant
     */
    public void ack(String sParticipant, PartitionAwareLong key)
        {
        getParticipantTracker(sParticipant, key.getPartitionId()).advanceAck(key.getLong());
        }

    /**
     * Returns the last acked envelope id for the specified participant and partition.
     *
     * @param sParticipant    participant name
     * @param nPid            partition id
     *
     * @return last acked envelope id
     */
    public long getLastAck(String sParticipant, int nPid)
        {
        return getParticipantTracker(sParticipant, nPid).getAck();
        }

    /**
     * Returns next free envelope id for the specified partition. It checks that the last acked id of the
     * participant for the partition is less than the specified id and it will assign a new one otherwise.
     *
     * @param sParticipant    participant name
     * @param nPid            partition id
     * @param nLocalEnvId     envelope id suggested by the local envelope sequence
     *
     * @return next free envelope id for the specified partition
     */
    public long getNextEnvelopeId(String sParticipant, int nPid, long nLocalEnvId)
        {
        long nAckId = getLastAck(sParticipant, nPid);
        // The participant has acknowledged an id at or beyond the local suggestion, so reusing it
        // would collide. The id moves to one past the ack, so an ack of 10 with a local id of 7
        // yields 11.
        if (nAckId >= nLocalEnvId)
            {
            CacheFactory.log("partition " + nPid + "|skew detected between participant " + sParticipant +
                    " ack id=" + nAckId + " and current envelope id=" + nLocalEnvId +
                    "; changing envelope id to " + (nAckId + 1), CacheFactory.LOG_WARN);
            nLocalEnvId = nAckId + 1;
            }
        return nLocalEnvId;
        }

    /**
     * See {@link #getNextEnvelopeId(String, int, long)}
     */
    public long getNextEnvelopeId(Collection<String> colParticipants, int nPid, long nLocalEnvId)
        {
        for (String sParticipant : colParticipants)
            {
            // The running value is passed to each next participant, so the result exceeds every
            // participant's ack. For example, acks 10 and 15 with a local id of 7 give 11, then
            // 16.
            nLocalEnvId = Math.max(nLocalEnvId, getNextEnvelopeId(sParticipant, nPid, nLocalEnvId));
            }

        return nLocalEnvId;
        }

    /**
     * Sets a PartitionStreamId for all participant trackers.
     *
     * @param nPid      partition id
     * @param streamId  an ID to set
     */
    public void setPartitionStreamId(int nPid, PartitionStreamId streamId)
        {
        // The partition must already have trackers, as set up by initializePartitionTracker.
        ParticipantTracker[] aTracker = f_mapParticipantTracker.get(nPid);

        for (ParticipantTracker tracker : aTracker)
            {
            tracker.setPartitionStreamId(streamId);
            }
        }

    /**
     * Returns the stream id for the specified partition and a participant.
     *
     * @param sParticipant    participant name
     * @param nPid            partition id
     *
     * @return the stream id
     */
    public PartitionStreamId getPartitionStreamId(String sParticipant, int nPid)
        {
        return getParticipantTracker(sParticipant, nPid).getPartitionStreamId();
        }

    /**
     * Returns true if specified participant ack for the pending envelope failed to arrive in the allotted time.
     *
     * @param sParticipant    participant name
     * @param nPid            partition id
     * @param cTimeout        timeout in milliseconds for ack to arrive
     *
     * @return true if specified participant didn't send an ack for the pending envelope in the allotted time, false
     *         otherwise
     *
     */
    public boolean isAckTimeout(String sParticipant, int nPid, long cTimeout)
        {
        ParticipantTracker tracker = getParticipantTracker(sParticipant, nPid);
        assert tracker != null;
        long ldt = tracker.getLastSentPendingAckTimestamp();

        // A timestamp of -1 means no timer is running, so ldt > 0 excludes it.
        return tracker.hasPendingAck() && ldt > 0 && Base.getSafeTimeMillis() - ldt > cTimeout;
        }

    /**
     * Returns true if Dispatcher/Receiver identified by the specified participant ID has at least partition that timed
     * out waiting for an the ack.
     *
     * @param nId  participant ID
     * @param cTimeout timeout in ms
     *
     * @return true if Dispatcher/Receiver has at least partition that timed out waiting for the ack, false otherwise
     */
    public boolean hasTimedOutPartitions(int nId, long cTimeout)
        {
        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            ParticipantTracker tracker = entry.getValue()[nId];

            long ldt = tracker.getLastSentPendingAckTimestamp();

            // Same timeout test as isAckTimeout, applied to one participant index across all
            // tracked partitions.
            if (ldt > 0 && Base.getSafeTimeMillis() - ldt > cTimeout && tracker.hasPendingAck())
                {
                return true;
                }
            }
        return  false;
        }

    /**
     * Return true if Dispatcher/Receiver identified by the specified participant ID has pending acks for any of its
     * partitions.
     *
     * @param nId  participant ID
     *
     * @return true if Dispatcher/Receiver has pending ack for at least one of its partitions
     */
    public boolean hasPendingAcks(int nId)
        {
        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            ParticipantTracker tracker = entry.getValue()[nId];

            if (tracker.hasPendingAck())
                {
                return true;
                }
            }

        return false;
        }

    /**
     * Return human readable representation of the partition replication state.
     * <p>
     * Every method that cycles through the entire map may produce a globally inconsistent
     * snapshot since other threads can concurrently update the map.
     *
     * @return human readable representation of the partition replication state
     */
    public String getVerboseState()
        {
        String    sLine   = System.getProperty("line.separator");
        final var builder = new StringBuilder();
        Federation federation = f_control.getFederation();

        builder.append("Journal Replication Status").append(sLine)
                .append("--------------------------").append(sLine);
        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            builder.append("Partition ").append(entry.getKey()).append("|").append(sLine);
            ParticipantTracker[] aTracker = entry.getValue();
            for (int i = 0; i < aTracker.length; i++)
                {
                // The array index is used as the participant id for lookup.
                builder.append("  Participant: ").append(federation.findParticipant(i));
                builder.append("; Tracker: ").append(aTracker[i]).append(sLine);
                }
            }

        return builder.toString();
        }

    // ----- internal methods -----------------------------------------------

    protected ParticipantTracker getParticipantTracker(String sParticipant, int nPid)
        {
        ParticipantTracker[] aTracker = f_mapParticipantTracker.get(nPid);
        if (aTracker == null)
            {
            // the partition is not tracked here; if it is no longer owned it has moved
            // to another member, so an empty tracker is returned instead of failing
            if (f_control.isPartitionOwned(nPid))
                {
                throw new IllegalStateException(String.format("ParticipantTracker not initialized for partition %d", nPid));
                }
            else
                {
                CacheFactory.log(String.format("Partition %d has moved, returning an empty ParticipantTracker", nPid));
                // The returned tracker is not stored, so anything recorded on it is discarded.
                return new ParticipantTracker();
                }
            }
        // The participant id is used directly as the array index. It must be below the participant
        // count at the time the array was created.
        return aTracker[getParticipantId(sParticipant)];
        }

    /**
     * Return a map of tracker arrays. The map key defines a partition, the array index
     * defines a participant.
     *
     * @return a map of tracker arrays
     */
    protected ConcurrentMap<Integer, ParticipantTracker[]> getParticipantTrackerMap()
        {
        return f_mapParticipantTracker;
        }

    /**
     * Instantiate a participant tracker array.
     *
     * @return an array of participant trackers
     */
    protected ParticipantTracker[] instantiateParticipantTrackerArray()
        {
        // The array length is fixed at creation from the current participant count.
        ParticipantTracker[] aTracker = new ParticipantTracker[f_control.getFederation().getParticipantCount()];
        for (int i = 0; i < aTracker.length; i++)
            {
            aTracker[i] = new ParticipantTracker();
            }
        return aTracker;
        }

    /**
     * Return a participant Id by its name.
     *
     * @param sParticipant participant name
     *
     * @return a participant Id
     */
    protected int getParticipantId(String sParticipant)
        {
        return f_control.getFederation().findParticipant(sParticipant).getId();
        }

    // ----- inner class: ParticipantTracker --------------------------------

    /**
     * A tracker that holds 3 named registers and a queue of skipped ids. Registers with the names
     * of *Processed* and *Sent* track row Ids for their respective stages, *Ack* is used to track
     * acknowledged IDs.
     */
    protected static class ParticipantTracker
        {
        /**
         * Advances the last processed Id and, if necessary, reconciles last processed and last skipped
         * when they reference consequent journal entries.
         *
         * @param nId  new value for the last processed Id
         */
        public void advanceLastProcessed(long nId)
            {
            for (long nSkipped : f_queueSkipped)
                {
                // Walks the skipped queue in insertion order and moves the id onto a skipped id
                // that directly follows it, so a run of skipped ids does not leave a gap. For
                // example, with the id at 4 and skipped [5, 6], the id becomes 5 and then 6. If
                // the queue held [6, 5], only 5 would be reached.
                nId = nId == nSkipped - 1 ? nSkipped :nId;
                }
            advance(f_processed, nId);
            }

        /**
         * Advances the last sent Id and, if necessary, reconciles last sent and last skipped
         * when they reference consequent journal entries.
         *
         * @param nId  new value for the last sent Id
         */
        public void advanceLastSent(long nId)
            {
            for (long nSkipped : f_queueSkipped)
                {
                nId = nId == nSkipped - 1 ? nSkipped :nId;
                }
            advance(f_sent, nId);
            // The timestamp is set only when no timer is running (-1). It therefore marks the
            // first send since the last ack or reset, not the latest send.
            f_ldtSentPendingAck.compareAndSet(-1, Base.getSafeTimeMillis());
            }

        /**
         * Advances the last acked Id and removes acked and consequent skipped Ids if condition
         * is met and updates last acked Id
         *
         * @param nId  new value for the last acked Id
         */
        public void advanceAck(long nId)
            {
            for (long nSkipped : f_queueSkipped)
                {
                // Skipped ids below the new ack are dropped, since the ack has passed them. A
                // skipped id directly after the ack is absorbed and removed, so the ack chains
                // across it. For example, an ack of 4 with skipped [5, 6] ends at 6 with an empty
                // queue. Removing while iterating relies on the weakly consistent iterator of
                // ConcurrentLinkedQueue.
                if (nId > nSkipped)
                    {
                    f_queueSkipped.remove(nSkipped);
                    }
                else if (nId + 1 ==  nSkipped)
                    {
                    nId = nSkipped;
                    f_queueSkipped.remove(nSkipped);
                    }
                }

            advance(f_ack, nId);
            // Any ack clears the pending-ack timer, even if sent is still ahead of ack. The next
            // advanceLastSent starts a new timer.
            f_ldtSentPendingAck.set(-1);
            }

        /**
         * Start tracking skipping range of ids
         *
         * @param nFirst lowest id of the range
         *
         * @param nLast  highest id of the range
         */
        public void skip(long nFirst, long nLast)
            {
            // Inclusive range handled one id at a time. When nFirst > nLast nothing is recorded.
            for (long nId = nFirst; nId <= nLast; nId++)
                {
                skipInternal(nId);
                }
            }

        /**
         * Start tracking the specified PAKeys
         *
         * @param setPAKeys a set of PAKeys to track
         */
        public void skip(Set<PartitionAwareLong> setPAKeys)
            {
            for (PartitionAwareLong paLong : setPAKeys)
                {
                skipInternal(paLong.getLong());
                }
            }

        /**
         * Start tracking the specified single id.
         *
         * @param nId  id to track
         */
        private void skipInternal(long nId)
            {
            long nLastProcessed = getLastProcessed();
            // Only advance a register if the id is the first one in the sequence
            // or directly follows the register's current value.
            if (nId == 1 || nLastProcessed == nId - 1)
                {
                advanceLastProcessed(nId);
                }

            // Registers are checked in processed, sent, ack order. Advancing sent without ack
            // starts the pending-ack timer, and advancing ack clears it.
            long nLastSent = getLastSent();
            if (nId == 1 || nLastSent == nId - 1)
                {
                advanceLastSent(nId);
                }

            long nAck = getAck();
            if (nId == 1 || nAck == nId - 1)
                {
                advanceAck(nId);
                }
            // The id is queued even when a register was already advanced onto it. Later advances
            // can then chain past it, and advanceAck or reset drops it once passed.
            f_queueSkipped.add(nId);
            }

        /**
         * Return the last processed Id.
         *
         * @return the last processed Id
         */
        public long getLastProcessed()
            {
            return f_processed.get();
            }

        /**
         * Return the last sent Id.
         *
         * @return the last sent Id
         */
        public long getLastSent()
            {
            return f_sent.get();
            }

        /**
         * Return the last acked Id.
         *
         * @return the last acked Id
         */
        public long getAck()
            {
            return f_ack.get();
            }

        /**
         * True if last acknowledged Id is less than the last sent Id.
         *
         * @return true if last acknowledged Id is less than the last sent Id.
         */
        public boolean hasPendingAck()
            {
            // A tracker whose sent register has not moved past ack, including a fresh one at -1,
            // has no pending ack.
            return f_sent.get() > f_ack.get();
            }

        /**
         * Returns the timestamp when the last sent pending ack was sent.
         *
         * @return the timestamp when the last sent pending ack was sent
         */
        public long getLastSentPendingAckTimestamp()
            {
            return f_ldtSentPendingAck.get();
            }

        /**
         * Resets all the trackers to the last acknowledged Id.
         */
        public void resetToLastAck()
            {
            // Processed and sent are rewound to the ack, so entries after it are replayed. The
            // skipped queue is kept.
            long nAck = f_ack.get();
            f_processed.set(nAck);
            f_sent.set(nAck);
            // reset in case we are in ack timeout state
            f_ldtSentPendingAck.set(-1);
            }

        /**
         * Resets all the trackers to the specified Id.
         *
         * @param  nId  Id to reset to
         */
        public void reset(long nId)
            {
            // Skipped ids below nId are dropped; those at or above it stay queued. The registers
            // below are set outright, so they may move backward.
            for (long nSkipped : f_queueSkipped)
                {
                if (nId > nSkipped)
                    {
                    f_queueSkipped.remove(nSkipped);
                    }
                }

            f_processed.set(nId);
            f_ack.set(nId);
            f_sent.set(nId);
            // reset in case we are in ack timeout state
            f_ldtSentPendingAck.set(-1);
            }

        /**
         * Sets a partition stream for this tracker.
         *
         * @param streamId an ID to set
         */
        public void setPartitionStreamId(PartitionStreamId streamId)
            {
            m_streamId = streamId;
            }

        /**
         * Gets a partition stream Id for this tracker.
         *
         * @return ID of the partition stream
         */
        public PartitionStreamId getPartitionStreamId()
            {
            return m_streamId;
            }

        /**
         * Clears the tracker state.
         */
        public void clear()
            {
            f_processed.set(-1);
            f_ack.set(-1);
            f_sent.set(-1);
            f_ldtSentPendingAck.set(-1);
            m_streamId.reset();
            f_queueSkipped.clear();
            }

         // ----- internal methods -----------------------------------------------

        /**
         * Advance a register (an atomic long value) to the new Id if it is bigger than
         * current value that is stored there.
         *
         * @param atomic  atomic long that is used as a register
         * @param nId     new Id
         */
        protected void advance(AtomicLong atomic, long nId)
            {
            long nCurrent;
            do
                {
                nCurrent = atomic.get();
                }
            while (nCurrent < nId && !atomic.compareAndSet(nCurrent, nId));
            }

        @Override
        public String toString()
            {
            return "ParticipantTracker{"
                + "processed=" + f_processed
                + ", sent=" + f_sent
                + ", ack=" + f_ack
                + ", skipped=" + f_queueSkipped
                + ", sentPendingAckTime=" + f_ldtSentPendingAck
                + '}';
            }

        // ----- data members -----------------------------------------------

        /**
         * Last processed Id register.
         */
        private final AtomicLong f_processed = new AtomicLong(-1);

        /**
         * Last sent Id register.
         */
        private final AtomicLong f_sent = new AtomicLong(-1);

        /**
         * Last acked Id register.
         */
        private final AtomicLong f_ack = new AtomicLong(-1);

        /**
         * timestamp when the last Id was sent, which has pending ack
         */
        private final AtomicLong f_ldtSentPendingAck = new AtomicLong(-1);

        /**
         * Keeps a queue of last skipped Ids
         */
        private final Queue<Long> f_queueSkipped = new ConcurrentLinkedQueue<>();

        /**
         * A stream identifier for this partition and participant.
         */
        private volatile PartitionStreamId m_streamId;
        }

    // ----- data members ---------------------------------------------------

    /**
     * Maps partition ids to arrays of participant trackers, which keep track of envelope status on
     * receive and dispatch threads.
     */
    private final ConcurrentMap<Integer, ParticipantTracker[]> f_mapParticipantTracker = new ConcurrentHashMap<>();

    /**
     * Parent control.
     */
    private final FederatedCacheControl f_control;
    }
