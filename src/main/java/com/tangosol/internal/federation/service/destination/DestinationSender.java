package com.tangosol.internal.federation.service.destination;

import com.tangosol.internal.federation.journal.EnvelopeAggregator;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.tracker.EnvelopeSequence;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * DestinationSender is responsible for sending outgoing journal entries to the remote participant.
 */
public class DestinationSender
    {
    /**
     * Constructs a new DestinationSender
     *
     * @param dependencies the controlling dependencies
     */
    public DestinationSender(Dependencies dependencies)
        {
        f_dependencies = dependencies;
        }

    /**
     * Attempt to send journal entries for the specified partitions. This method will only send entries to
     * owned partitions.
     * <p>
     * This method respects the destination controls configured and will stop sending records
     * if the bandwidth or the time slice is exceeded, if the sender is backlogged or if a sync
     * request is active.
     *
     * @param parts the set of partitions for which to send journal entries
     * @return a result containing a set of partitions that were not processed and the number of entries sent
     */
    public Result send(PartitionSet parts)
        {
        // Check if previous active sync request is pending
        boolean fActiveSyncRequest = isActiveSyncRequest();
        // While an earlier sync request still has unacknowledged records, nothing is sent and
        // every requested partition is handed back as pending.
        if (fActiveSyncRequest)
            {
            return new Result(parts, 0);
            }


        int cRecordsSent = 0;
        Dependencies deps = getDependencies();
        FederatedCacheControl control        = deps.getControl();
        // Partitions are removed from this copy as they run out of work. The caller gets it back
        // in the Result.
        PartitionSet          partsPending   = new PartitionSet(parts);
        EnvelopeSequence      sequence       = control.getEnvelopeSequence();
        JournalReplicationStatus     repStatus      = control.getReplicationStatus();
        String                sParticipant   = deps.getParticipant().getName();
        // Start of the time slice. After each partition, the send stops once more than 1000 ms
        // have passed.
        long                  ldtStart       = Base.getSafeTimeMillis();
        DestinationController.BandwidthControl
                              bandControl    = deps.getBandwidthControl();
        BackingMapManagerContext
                              ctx            = control.getBackingMapManager().getContext();

        NamedCache            envelopeCache  = control.getEnvelopeCache();

        // Continue to loop until we exhaust all partitions. If the dest controls are exceeded
        // or time is exceeded we will return and allow another thread to perform some work.
        while (!partsPending.isEmpty())
            {
            // Partitions with no work, or that are neither owned nor arriving, are removed from
            // partsPending by this call, so the loop ends once only finished partitions were left.
            Map<Integer, JournalRecordBatch> mapRecordsbyPid = getNextBatch(partsPending);

            // Iterate through the list of partitions with records to send (mapped) and attempt to send those records
            for (Map.Entry<Integer, JournalRecordBatch> mapEntry : mapRecordsbyPid.entrySet())
                {
                JournalRecordBatch record = mapEntry.getValue();

                // ---- Discover Records from the Envelope Aggregator ----

                EnvelopeAggregator.Result result = (EnvelopeAggregator.Result) envelopeCache.aggregate(
                        record.mapRecords.keySet(),
                        new EnvelopeAggregator(ctx));

                Map<PartitionAwareLong, JournalRecord> mapResults = result.getMap();
                record.m_fSync = result.isSyncRequest();

                // Records that were not found are removed from the set of records
                // to send (they are not removed from the envelope cache). If such a
                // record directly follows the last ack, the status is advanced past it.

                Iterator<Map.Entry<PartitionAwareLong, JournalRecord>> iter = record.mapRecords.entrySet().iterator();
                while (iter.hasNext())
                    {
                    Map.Entry<PartitionAwareLong, JournalRecord> entry = iter.next();
                    JournalRecord recordValue = mapResults.get(entry.getKey());

                    // The JournalRecord can be null if it is a corrupt record
                    // or the Journal Record has already been processed in SyncRequest.
                    if (recordValue == null)
                        {
                        iter.remove();
                        PartitionAwareLong jrKey = entry.getKey();
                        int nPid = jrKey.getPartitionId();
                        long nId = jrKey.getLong();

                        // Only a missing record that directly follows the last ack is treated as
                        // processed, sent and acked, which keeps acks contiguous. For example,
                        // with last ack 41, a missing 42 moves all three to 42. A missing 45 is
                        // only dropped from the batch.
                        if (nId == repStatus.getLastAck(sParticipant, nPid) + 1)
                            {
                            repStatus.advanceLastProcessed(sParticipant, nPid, nId);
                            repStatus.advanceLastSent(sParticipant, nPid, nId);
                            repStatus.ack(sParticipant, jrKey);
                            }

                        JournalTrace.trace(JournalTrace.Event.MISSING_RECORDS_IN_RANGE, nPid, sParticipant,
                                () -> "Missing JournalRecord from EnvelopeCache for key:" + jrKey);
                        }
                    else
                        {
                        // The TreeMap keeps entries in key order, and control.send consumes them
                        // through this map's iterator in that order.
                        entry.setValue(recordValue);
                        }
                    }

                int keyPid = mapEntry.getKey();
                int cSent = 0;
                Map<PartitionAwareLong, JournalRecord> mapRecords = record.mapRecords;
                int cRecords = mapRecords.size();

                // The range is inclusive, so f_nFirst 10 to f_nEnd 19 expects 10 records. A
                // shortfall is only traced; the records found are still sent.
                if (record.f_nEnd - record.f_nFirst != cRecords - 1)
                    {
                    JournalTrace.trace(JournalTrace.Event.MISSING_RECORDS_IN_RANGE, keyPid, sParticipant,
                            () -> String.format("Expected %d records, found %d", record.f_nEnd - record.f_nFirst + 1, cRecords));
                    }

                // A sync request is sent even when no records were found.
                if (record.m_fSync || cRecords > 0 )
                    {
                    // The local flag is also set so that the control check below returns right
                    // after this partition.
                    if (record.m_fSync)
                        {
                        // Indicate we have an active sync request
                        fActiveSyncRequest =  m_fActiveSyncRequest = true;
                        }
                    cSent = control.send(sParticipant, keyPid, record.m_fSync, record.f_nEnd,  mapRecords.entrySet().iterator());
                    cRecordsSent += cSent;
                    }

                // With nothing sent, the whole range f_nFirst..f_nEnd is recorded as skipped so
                // the status moves past it. The partition still counts toward replicate-all
                // progress.
                if (cSent == 0)
                    {
                    // We did not perform a send. It was either owned by someone else, the set was empty
                    // or we failed to send/record the messages.  In any case we should skip
                    // the entries and update the status.

                    repStatus.recordSkipped(sParticipant, keyPid, record.f_nFirst, record.f_nEnd);

                    DestinationController dc = control.getController(sParticipant);

                    if (dc.isReplicateAll(keyPid))
                        {
                        dc.incrementReplicateAllProcessed(keyPid);
                        }

                    JournalTrace.trace(JournalTrace.Event.REPLICATE_REQUEST_DROPPED, keyPid, sParticipant,
                            () -> String.format("ids %d - %d", record.f_nFirst, record.f_nEnd));
                    }

                // Check if the partition has more pending entries
                boolean fMore = repStatus.getLastProcessed(sParticipant, keyPid) != sequence.getLatestCommitted(keyPid) && control.isPartitionOwned(
                        keyPid);

                // A partition stays pending only while it is owned and its last processed id has
                // not reached the latest committed id.
                if (!fMore)
                    {
                    // we are out of work for this partition remove it from
                    // the set that need work
                    partsPending.remove(keyPid);
                    }

                // check destination controls to see if we should exit
                if (bandControl.isMaxBandwidthExceeded() || Base.getSafeTimeMillis() - ldtStart > 1000 || m_fBacklogExcessive || fActiveSyncRequest)
                    {
                    // Any remaining partitions, including ones in this batch not yet handled, are
                    // returned as pending for a later call.
                    return new Result(partsPending, cRecordsSent);
                    }
                }
            }
        return new Result(partsPending, cRecordsSent);
        }

    /**
     * Define if the sender is backlogged.
     *
     * @param fBacklog true if backlogged false otherwise
     */
    public void setBacklogExcessive(boolean fBacklog)
        {
        m_fBacklogExcessive = fBacklog;
        }

    /**
     * Check if the sender is backlogged.
     *
     * @return true if the sender is backlogged false otherwise
     */
    public boolean isBacklogExcessive()
        {
        return m_fBacklogExcessive;
        }

    /**
     * Return true if the sender is processing an Active Sync Request. In such case
     * the controller must not issue further sync requests for the given participant and must wait
     * until the current one is processed.
     *
     * @return true if the request being processed is an active sync request, false otherwise
     */
    public boolean isActiveSyncRequest()
        {
        // The flag is cleared lazily, on the first check after the replication status no longer
        // shows pending acks.
        boolean fActiveSyncRequest = m_fActiveSyncRequest;
        if (fActiveSyncRequest)
            {
            // Check if there are still pending records to be acknowledged, if not clear the flag.
            Dependencies deps = getDependencies();
            if (!deps.getControl().getReplicationStatus().hasPendingAcks(deps.getParticipant().getId()))
                {
                fActiveSyncRequest = false;
                m_fActiveSyncRequest = false;
                }
            }
        return fActiveSyncRequest;
        }

    /**
     * Calculate the next set of journal records to send. This calculates a batch that can be issued to the cache
     * service based on the demands of the sender.
     *
     * @param partsPending the set of partitions to calculate work from
     * @return a mapping of partition number to a list of journal record entries to send
     */
    protected Map<Integer, JournalRecordBatch> getNextBatch(PartitionSet partsPending)
        {
        Dependencies deps                  = getDependencies();
        FederatedCacheControl  control               = deps.getControl();
        String                sParticipant   = deps.getParticipant().getName();

        // A batch represents the journal entries that are being processed at a point in time.

        // We iterate the list over time to try and balance partition processing, on a given
        // call we may not finish looping over all partitions

        int                   cMaxBatch      = deps.getBatchSize();
        EnvelopeSequence      sequence       = control.getEnvelopeSequence();
        JournalReplicationStatus     repStatus      = control.getReplicationStatus();

        // Only the keys are collected here; the records are retrieved in a single
        // aggregation against the envelope cache in send().
        Map<Integer, JournalRecordBatch> mapRecordsByPid = new HashMap<>();

        // Partitions are visited round-robin across calls. A negative value, which
        // PartitionSet.next returns when no partition remains, restarts the scan at partition 0.
        int nPidLast = m_nLastPid;
        int nPid = nPidLast < 0 ? partsPending.next(0) : partsPending.next(nPidLast + 1);

        // The scan stops when there are no more partitions or the record budget for this batch is
        // used up.
        while (nPid >= 0 && cMaxBatch > 0)
            {
            JournalTrace.trace(JournalTrace.Event.EVALUATE_PARTITION_FOR_SEND, nPid, sParticipant, null);

            long nLastIssued = sequence.getLatestCommitted(nPid);
            long nProcessed  = repStatus.getLastProcessed(sParticipant, nPid);
            boolean fOwner   = control.isPartitionOwned(nPid);
            boolean fProcess = false;

            if (fOwner)
                {
                JournalTrace.trace(JournalTrace.Event.SEND_RANGE_CALCULATED, nPid, sParticipant,
                    () -> String.format("last processed=%s, last inserted=%s", nProcessed,
                            nLastIssued));

                // this partition is owned by us
                fProcess = nLastIssued > nProcessed;

                if (fProcess)
                    {
                    // A last processed id of -1 means nothing has been processed yet, so sending
                    // starts right after the partition's initial envelope id.
                    long nFirst = nProcessed == -1L ? sequence.getInitialEnvelopeId(nPid) + 1L : nProcessed + 1L;

                    // get the receive size for this partition, if the records to be retrieved
                    // exceeds the batch then truncate it at the batch size
                    long nEnd = nLastIssued - nFirst > cMaxBatch ? nFirst + cMaxBatch : nLastIssued;
                    cMaxBatch -= nEnd + 1L - nFirst;

                    JournalTrace.trace(JournalTrace.Event.EVALUATE_RANGE_FOR_SEND, nPid, sParticipant,
                        ()-> String.format("range %s - %s", nFirst, nEnd));

                    // Holds because fProcess requires nLastIssued > nProcessed. It is only checked
                    // when assertions are enabled.
                    assert nFirst <= nLastIssued : String.format("partition %s, first: %s, last: %s, participant: %s", nPid, nFirst, nLastIssued, sParticipant);

                    JournalRecordBatch record = new JournalRecordBatch(nFirst, nEnd);

                    // only retrieve the keys at this point
                    populateKeySet(nPid, nFirst, nEnd, record);
                    mapRecordsByPid.put(nPid, record);
                    }
                }

            // && binds tighter than ||. Owned partitions with no work are dropped, and so are
            // unowned ones that are not arriving. Unowned arriving partitions stay pending.
            if (fOwner && !fProcess || !fOwner && !control.isPartitionArriving(nPid))
                {
                // this partition either has no work or is neither ours nor arriving on this
                // instance, remove from the set of partitions we will process
                JournalTrace.trace(JournalTrace.Event.SEND_CANCELED, nPid, sParticipant, null);
                partsPending.remove(nPid);
                }

            nPid = partsPending.next(nPid + 1);
            }
        m_nLastPid = nPid;
        return mapRecordsByPid;
        }

    /**
     * Fills the inclusive range nStart..nEnd with keys mapped to null. send replaces each value
     * with the retrieved record or removes the key.
     */
    protected void populateKeySet(int nPid, long nStart, long nEnd, JournalRecordBatch recordBatch)
        {
        for (long nId = nStart; nId <= nEnd; nId++)
            {
            // only the key is recorded; the value is filled in once the record is retrieved
            recordBatch.mapRecords.put(new PartitionAwareLong(nPid, nId), null);
            }
        }

    protected Dependencies getDependencies()
        {
        return f_dependencies;
        }

    /**
     * Contains a set of journal records to send
     */
    protected static class JournalRecordBatch
        {
        public JournalRecordBatch(long nFirst, long nEnd)
            {
            f_nFirst = nFirst;
            f_nEnd = nEnd;
            }

        /**
         * A TreeMap, so records are iterated in key order when sent.
         */
        protected Map<PartitionAwareLong, JournalRecord> mapRecords = new TreeMap<>();

        // Indicate if this request is a SyncRequest
        protected boolean m_fSync;

        final long f_nFirst;

        final long f_nEnd;
        }

    // ----- inner class: Dependencies --------------------------------------

    /**
     * {@link DestinationSender} dependencies.
     */
    public interface Dependencies
        {

        /**
         * Returns the associated {@link FederatedCacheControl}.
         *
         * @return the associated {@link FederatedCacheControl}
         */
        FederatedCacheControl getControl();

        /**
         * Returns the associated {@link Participant}
         *
         * @return the associated {@link Participant}
         */
        Participant getParticipant();

        /**
         * Returns the amount of time, in milliseconds, to block until a message
         * is sent asynchronously to a controller.
         *
         * @return the amount of time, in milliseconds, to block until a message
         *         is sent asynchronously to a controller
         */
        long getSendTimeoutMillis();

        /**
         * Returns the number of records to send at once from
         * the {@link DestinationSender}.
         *
         * @return the number of records
         */
        int getBatchSize();

        /**
         * Gets the {@link DestinationController.BandwidthControl}.
         *
         * @return the  {@link DestinationController.BandwidthControl}.
         */
        DestinationController.BandwidthControl getBandwidthControl();
        }

    // ----- inner classes --------------------------------------------------

    /**
     * Contains the set of unprocessed partitions and number of records sent. This object
     * is returned by {@link #send(PartitionSet)}.
     */
    public class Result
        {

        /**
         * The same set send() worked on, holding only partitions that still have work.
         */
        private final PartitionSet f_setPending;

        private final int f_cRecordsSent;

        public Result(PartitionSet partsPending, int cRecordsSent)
            {
            f_setPending = partsPending;
            f_cRecordsSent = cRecordsSent;
            }

        public PartitionSet getPendingSet()
            {
            return f_setPending;
            }

        public int getSentRecordCount()
            {
            return f_cRecordsSent;
            }
        }

    // ----- inner class: DefaultDependencies -------------------------------

    /**
     * Default dependencies for {@link DestinationSender}
     */
    public static class DefaultDependencies
            implements Dependencies
        {
        /**
         * {@inheritDoc}
         */
        @Override
        public FederatedCacheControl getControl()
            {
            return m_control;
            }

        /**
         * Sets the associated {@link FederatedCacheControl}.
         *
         * @param control the associated {@link FederatedCacheControl}
         */
        public DefaultDependencies setControl(FederatedCacheControl control)
            {
            m_control = control;
            return this;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public Participant getParticipant()
            {
            return m_participant;
            }

        /**
         * Sets the associated {@link Participant}.
         *
         * @param participant the associated {@link Participant}
         */
        public DefaultDependencies setParticipant(Participant participant)
            {
            m_participant = participant;
            return this;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getSendTimeoutMillis()
            {
            return m_cSendTimeoutMillis;
            }

        /**
         * Sets the send timeout in milliseconds.
         *
         * @param cSendTimeoutMillis send timeout in milliseconds
         */
        public DefaultDependencies setSendTimeoutMillis(long cSendTimeoutMillis)
            {
            m_cSendTimeoutMillis = cSendTimeoutMillis;
            return this;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getBatchSize()
            {
            return m_cBatchSize;
            }

        /**
         * Sets the batch size.
         *
         * @param cBatchSize the batch size
         */
        public DefaultDependencies setBatchSize(int cBatchSize)
            {
            m_cBatchSize = cBatchSize;
            return this;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public DestinationController.BandwidthControl getBandwidthControl()
            {
            return m_bandControl;
            }

        /**
         * Sets the {@link DestinationController.BandwidthControl}.
         *
         * @param bandControl The {@link DestinationController.BandwidthControl}.
         */
        public DefaultDependencies setBandwidthControl(DestinationController.BandwidthControl bandControl)
            {
            m_bandControl = bandControl;
            return this;
            }

        private FederatedCacheControl m_control;

        private Participant m_participant;

        private long m_cSendTimeoutMillis;

        private int m_cBatchSize;

        private DestinationController.BandwidthControl m_bandControl;

        }

    // ----- data members ---------------------------------------------------

    /**
     * Indicates that the sender is backlogged.
     */
    private volatile boolean m_fBacklogExcessive = false;

    /**
     * Indicates if the sender is Processing a Sync Request. In such case the
     * DestinationController should not issue any further messages.
     */
    private boolean m_fActiveSyncRequest         = false;

    /**
     * The dependencies for this {@link DestinationSender}.
     */
    private final Dependencies f_dependencies;

    /**
     * The index of the last partition processed.
     */
    private int m_nLastPid = 0;
    }
