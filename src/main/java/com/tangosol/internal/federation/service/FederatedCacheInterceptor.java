package com.tangosol.internal.federation.service;

import com.oracle.coherence.common.collections.PredicateIterator;
import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.internal.federation.conflict.FederatedChangeRecord;
import com.tangosol.internal.federation.journal.AckKey;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.JournalRecordHelper;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.cache.BinaryMemoryCalculator;
import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.net.events.partition.TransactionEvent;
import com.tangosol.net.events.partition.TransferEvent;
import com.tangosol.net.events.partition.UnsolicitedCommitEvent;
import com.tangosol.net.events.partition.cache.EntryEvent;
import com.tangosol.net.partition.SimplePartitionKey;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ImmutableArrayList;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * FederatedCacheInterceptor is an event interceptor responsible for
 * generating entries into the Journal and Envelope caches.
 */
public class FederatedCacheInterceptor
        implements EventInterceptor
    {

    // ---- constructors ----------------------------------------------------

    /**
     * Construct an interceptor for the specified federated cache component.
     *
     * @param component federated component for which we update caches and
     *                  generate events
     */
    public FederatedCacheInterceptor(FederatedCacheComponent component)
        {
        // The filter is fetched once here and kept for the life of this interceptor.
        f_control = component.getFederatedCacheControl();
        f_journalFilter = f_control.getJournalRecordFilter();
        }

    // ---- EventInterceptor methods ----------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEvent(Event event)
        {
        // Events of any other kind fall through all branches and are ignored.
        if (event instanceof TransactionEvent)
            {
            onTransactionEvent((TransactionEvent)event);
            }
        else if (event instanceof EntryEvent)
            {
            onEnvelopeCacheRecordInserted((EntryEvent)event);
            }
        else if (event instanceof TransferEvent)
            {
            onPartitionEvent((TransferEvent)event);
            }
        else if (event instanceof UnsolicitedCommitEvent)
            {
            onUnsolicitedCommitEvent((UnsolicitedCommitEvent)event);
            }
        }

    // ---- helper methods --------------------------------------------------

    /**
     * Handle an insertion (or update) of a record into the envelope cache.
     *
     * @param event the entry event to handle
     */
    protected void onEnvelopeCacheRecordInserted(EntryEvent event)
        {
        f_control.onEnvelopeCacheRecordInserted(event.getEntrySet());
        }

    /**
     * Handle a transaction event by injecting federation-related updates as
     * dependent mutations into the transaction.
     *
     * @param event the transaction event to handle
     */
    protected void onTransactionEvent(TransactionEvent event)
        {
        // Only COMMITTING is acted on; every other transaction event type is left alone.
        if (event.getType() == TransactionEvent.Type.COMMITTING)
            {
            // let the remaining interceptors process the event first
            event.nextInterceptor();

            // Deleted entries are only collected here and removed after journaling, so their
            // records are still built from the entries as they stand.
            Set<BinaryEntry> setDeleted = new HashSet<>();
            // A TreeMap makes journal records get created in ascending partition order.
            Map<Integer, Set<BinaryEntry>> map = new TreeMap<>();
            // Set if any entry in the transaction belongs to the ack cache; it then suppresses the
            // COMMITTING_LOCAL dispatch for every partition.
            boolean fRemoteTxn = false;

            // Always generate the journal entries, regardless of how this
            // transaction has originated, local or remote.
            boolean fFederatedLoading = f_control.getBackingMapManager().isFederatedLoading();
            for (BinaryEntry binEntry : event.getEntrySet())
                {
                // loaded values are skipped unless federated loading is enabled
                if (fFederatedLoading || !binEntry.isValueLoaded())
                    {
                    String sCacheName = binEntry.getBackingMapContext().getCacheName();
                    // Only entries that pass the loaded-value check above can mark the transaction
                    // as remote.
                    fRemoteTxn |= sCacheName.equals(f_control.getAckCacheName());

                    if (f_control.isFederated(sCacheName))
                        {
                        if (f_control.isJournalEnabled(binEntry))
                            {
                            // group the entries to be journaled by partition
                            int nPid = binEntry.getContext().getKeyPartition(binEntry.getBinaryKey());
                            // LinkedHashSet keeps the transaction's entry order within a
                            // partition.
                            Set<BinaryEntry> setEntry = map.get(nPid);
                            if (setEntry == null)
                                {
                                map.put(nPid, setEntry = new LinkedHashSet<>());
                                }
                            setEntry.add(binEntry);
                            }
                        // The delete mark is checked even when journaling is disabled for the
                        // entry, so such entries are still removed below.
                        if (JournalRecordHelper.isMarkedForDelete(binEntry))
                            {
                            setDeleted.add(binEntry);
                            }
                        }
                    }
                }

            // Read once per transaction and applied to every journal entry built below.
            boolean fSendOldValue = getControl().getBackingMapManager().isSendOldValue();
            for (Map.Entry<Integer, Set<BinaryEntry>> mapEntry : map.entrySet())
                {
                Set<BinaryEntry> setEntries = mapEntry.getValue();
                if (!fRemoteTxn)
                    {
                    FederatedCacheServiceDispatcher dispatcher = f_control.getDispatcher();
                    // Change records are generated only when someone is subscribed to
                    // COMMITTING_LOCAL.
                    if (dispatcher.isSubscribed(FederatedChangeEvent.Type.COMMITTING_LOCAL))
                        {
                        Map<String, Iterable<ChangeRecord<Object, Object>>> mapRecords
                                = f_control.generateChangeRecordMap(setEntries, FederatedChangeEvent.Type.COMMITTING_LOCAL);
                        dispatcher.dispatchFederatedChangeEvent(FederatedChangeEvent.Type.COMMITTING_LOCAL,
                                f_control.getLocalParticipantName(), mapRecords);

                        // From here on, only entries returned by finalizeChange are journaled. A
                        // null result drops that change from the journal, and the new HashSet does
                        // not keep the earlier order.
                        setEntries = new HashSet<>();
                        for (Iterable<ChangeRecord<Object, Object>> itr : mapRecords.values())
                            {
                            for (ChangeRecord<Object, Object> changeRecord : itr)
                                {
                                FederatedChangeRecord fedChange = (FederatedChangeRecord) changeRecord;
                                BinaryEntry entry = fedChange.finalizeChange();
                                if (entry != null)
                                    {
                                    setEntries.add(entry);
                                    }
                                }
                            }
                        }
                    }

                // synthetic entries are not journaled
                PredicateIterator<BinaryEntry> iter = new PredicateIterator<>(setEntries.iterator(), entry -> !entry.isSynthetic());
                // Only entries with at least one destination are kept; setDestinations becomes the
                // union of all of their destinations.
                Set<JournalRecordEntry> replicateEntries = new HashSet<>();
                Set<String> setDestinations = new HashSet<>();
                while (iter.hasNext())
                    {
                    BinaryEntry binEntry = iter.next();
                    JournalRecordEntry jrEntry = JournalRecordHelper.instantiateJournalRecordEntry(binEntry)
                            .setSendOldValue(fSendOldValue);
                    Set<String> setTmp = f_journalFilter.evaluate(jrEntry);
                    if (!setTmp.isEmpty())
                        {
                        replicateEntries.add(jrEntry);
                        setDestinations.addAll(setTmp);
                        }
                    }
                // If no entry has a destination, no record is written and no envelope id is used
                // for this partition.
                if (!replicateEntries.isEmpty())
                    {
                    // At most one journal record (or one set of segments) is written per partition
                    // per transaction.
                    Binary keyJR = addJournalRecord(mapEntry.getKey(), replicateEntries, setDestinations);
                    f_control.addDestinationsForJRKey(keyJR, setDestinations);
                    }
                }

            // remove all elements that are marked for delete after the
            // journal records have been created
            for (BinaryEntry binEntry: setDeleted)
                {
                // remove(false) is a non-synthetic remove. It runs after all partitions have been
                // journaled.
                binEntry.remove(false);
                }
            }
        }

    /**
     * Handle an unsolicited commit event by passing the federated user
     * entries to the control for post commit processing.
     *
     * @param event the UnsolicitedCommitEvent to handle
     */
    protected void onUnsolicitedCommitEvent(UnsolicitedCommitEvent event)
        {
        // Keyed by binary key, so a later entry with an equal key replaces an earlier one.
        Map<Binary, BinaryEntry> mapUserEntries = new HashMap<>();
        for (BinaryEntry binEntry : event.getEntrySet())
            {
            if (!binEntry.isSynthetic() && f_control.isFederated(binEntry.getBackingMapContext().getCacheName()))
                {
                mapUserEntries.put(binEntry.getBinaryKey(), binEntry);
                }
            }

        // The control is called only when at least one non-synthetic federated entry was found.
        if (!mapUserEntries.isEmpty())
            {
            f_control.onRecordsInsertedInPostCommit(mapUserEntries.values());
            }
        }

    /**
     * Add a journal record that encapsulates the specified entry set.
     * Generate and store the next envelope using the next id contained in
     * the envelope cache.
     *
     * @param nPid                 the partition id of the Journal to be updated
     * @param setEntry             a set of entries that should be added to the journal
     *                             under a single journal record entry
     * @param setDestinations      the set of destinations that this record is to be replicated to
     *
     * @return the binary key of the (first) journal record
     */
    protected Binary addJournalRecord(int nPid, Set<JournalRecordEntry> setEntry, Set<String> setDestinations)
        {
        String sJournalCache = f_control.getJournalCacheName();
        String sEnvCache = f_control.getEnvelopeCacheName();

        // Precondition: setEntry is not empty, or iterator().next() throws. The caller only calls
        // this with a non-empty set.
        BackingMapManagerContext ctxMgr = setEntry.iterator().next().getContext();
        BackingMapContext ctxJR  = ctxMgr.getBackingMapContext(sJournalCache);
        BackingMapContext ctxEnv = ctxMgr.getBackingMapContext(sEnvCache);

        if (ctxJR == null)
            {
            throw new IllegalStateException(String.format("Cache %s does not exist", sJournalCache));
            }
        if (ctxEnv == null)
            {
            throw new IllegalStateException(String.format("Cache %s does not exist", sEnvCache));
            }

        // This runs before any journal or envelope entry is touched, so the ack cache holds this
        // partition's stream id within the same transaction.
        ensureOutboundStreamId(nPid, ctxMgr);

        // The envelope cache entry under the partition key holds the next envelope id to use for
        // this partition.
        Binary partitionKey = (Binary) ctxJR.getManagerContext().getKeyToInternalConverter()
                    .convert(SimplePartitionKey.getPartitionKey(nPid));
        BinaryEntry partitionEntry = (BinaryEntry) ctxEnv.getBackingMapEntry(partitionKey);

        // the envelope id starts at 1
        long          nEnvId    = partitionEntry.isPresent() ? (Long) partitionEntry.getValue() : 1;
        // obtain the next envelope id for the destination participants
        nEnvId                  = f_control.getReplicationStatus().getNextEnvelopeId(setDestinations, nPid, nEnvId);
        // The envelope entry for this id is keyed by partition and envelope id. It ends up holding
        // the binary key of the journal record.
        PartitionAwareLong keyEnv   = new PartitionAwareLong(nPid, nEnvId);
        BinaryEntry        entryEnv = (BinaryEntry) ctxEnv.getBackingMapEntry(partitionEntry.getContext()
                .getKeyToInternalConverter().convert(keyEnv));

        JournalRecord record       = JournalRecordHelper.instantiateJournalRecord(setEntry);
        JournalRecord.Key jrnlRecordKey = null;
        Binary     binJrnlValue    = (Binary) ctxJR.getManagerContext().getValueToInternalConverter().convert(record);
        Binary     binJrnlKey      = null;

        // maximum journal record value size in bytes
        int nMaxValueSize = f_control.getJCacheMaxValueSize() - BINARY_OVERHEAD;

        // The serialized record size is compared against the cache maximum minus BINARY_OVERHEAD.
        // For example, a maximum of 1,000,000 gives a limit of 999,744 bytes.
        if (BinaryMemoryCalculator.INSTANCE.sizeOf(binJrnlValue) > nMaxValueSize)
            {
            if (f_control.isRecordSplittingEnabled())
                {
                // record is larger than maximum binary size for this cache,
                // so we need to split it into smaller chunks
                JournalRecordEntry jrEntry    = setEntry.iterator().next();
                // Every chunk is at most nMaxValueSize bytes. With 3 chunks, the segment keys
                // carry len 3 and i values 0, 1 and 2.
                Binary[]           aBinValues = binJrnlValue.split(nMaxValueSize);
                int                len        = aBinValues.length;

                for (int i = 0; i < len; i++)
                    {
                    Binary           binValue    = aBinValues[i];
                    // Every segment takes its cache name, key, source participant and expiry from
                    // the first entry of the set only.
                    JournalRecordEntry entry     = new JournalRecordEntry(jrEntry.getBackingMapContext().getCacheName(), jrEntry.getBinaryKey(), binValue, null, jrEntry.getContext(), jrEntry.getSourceParticipant(), jrEntry.getExpiry());
                    Set<JournalRecordEntry> setSingleton = Collections.singleton(entry);
                    JournalRecord      jrnlRecord  = JournalRecordHelper.instantiateJournalRecord(setSingleton);
                    // All segments share this nPid, partition version counter and nEnvId, and
                    // differ only in index i.
                    JournalRecord.SegmentedKey segmentKey = new JournalRecord.SegmentedKey(nPid, f_control.getPartitionVersionCounter(nPid), nEnvId, len, i);
                    Binary             binJrnlKeySegment  = (Binary) ctxJR.getManagerContext().getKeyToInternalConverter().convert(segmentKey);
                    BinaryEntry        entryJournal = (BinaryEntry) ctxJR.getBackingMapEntry(binJrnlKeySegment);

                    // A null entry means the backing map gave no entry for this key; the
                    // transaction fails rather than losing the segment.
                    if (entryJournal == null)
                        {
                        throw new IllegalStateException(String.format("Could not create a journal record %s; partition %s owned: %s; entry set in transaction: %s",
                                segmentKey, nPid, f_control.isPartitionOwned(nPid), setSingleton));
                        }
                    // An existing key would mean this envelope id was already used; the code
                    // throws instead of overwriting.
                    if (entryJournal.isPresent())
                        {
                        throw new IllegalStateException(String.format("Journal record key %s has already existed in the cache; partition %s owned: %s; entry set in transaction: %s",
                                segmentKey, nPid, f_control.isPartitionOwned(nPid), setSingleton));
                        }

                    entryJournal.setValue(jrnlRecord);
                    // The first segment's key is the one returned and stored in the envelope
                    // entry.
                    if (binJrnlKey == null)
                        {
                        // return the Binary key of the segmented record
                        jrnlRecordKey = segmentKey;
                        binJrnlKey = binJrnlKeySegment;
                        }
                    }
                }
             else
                {
                // Oversized records are rejected when splitting is not enabled.
                throw new RuntimeException(String.format(
                    "The federation journal record exceeds the Elastic Data maximum value size (%d bytes) and not all storage members support journal record splitting.",
                    f_control.getJCacheMaxValueSize()));
                }
            }
        else
            {
            // single journal record key
            jrnlRecordKey = new JournalRecord.Key(nPid, f_control.getPartitionVersionCounter(nPid), nEnvId);
            // A record that fits is stored under a plain Key with no segment count or index.
            binJrnlKey         = (Binary) ctxJR.getManagerContext().getKeyToInternalConverter().convert(jrnlRecordKey);
            BinaryEntry entryJournal = (BinaryEntry) ctxJR.getBackingMapEntry(binJrnlKey);

            // The same null and existing-key checks as in the segmented branch.
            if (entryJournal == null)
                {
                throw new IllegalStateException(String.format("Could not create a journal record %s; partition %s owned: %s; entry set in transaction: %s",
                        jrnlRecordKey, nPid, f_control.isPartitionOwned(nPid), setEntry));
                }
            if (entryJournal.isPresent())
                {
                throw new IllegalStateException(String.format("Journal record key %s has already existed in the cache; partition %s owned: %s; entry set in transaction: %s",
                        jrnlRecordKey, nPid, f_control.isPartitionOwned(nPid), setEntry));
                }

            // set the new record in the journal
            entryJournal.updateBinaryValue(binJrnlValue);
            }

        // set the key of the new (or first segment) JR entry in the envelope
        // for this partition
        entryEnv.updateBinaryValue(binJrnlKey);

        // increment the envelope id for this partition
        partitionEntry.setValue(++nEnvId);

        if (JournalTrace.isEnabled())
            {
            // Copied into a local variable so the lambda captures an effectively final value.
            JournalRecord.Key key = jrnlRecordKey;
            JournalTrace.trace(JournalTrace.Event.JOURNAL_RECORD_CREATED, nPid, setDestinations.toString(),
                    () -> String.format("%s, %s", key, record));
            }

        return binJrnlKey;
        }

    /**
     * Handle a partition transfer event.
     *
     * @param event the partition transfer event to handle
     */
    protected void onPartitionEvent(TransferEvent event)
        {
        int nPid = event.getPartitionId();
        // Every transfer event is logged at level 7 before being handled.
        JournalTrace.log(String.format("partition %d|UEM:%s", nPid, event.getType().name()), 7);

        switch (event.getType()) {
            case ARRIVED:
                // notify that a partition is arriving
                JournalTrace.trace(JournalTrace.Event.PARTITION_ARRIVED, nPid, null, null);

                // get the federated data for this partition
                Map<String, Set<BinaryEntry>> map = event.getEntries();

                // pull out entry sets for each cache
                String sJournalCache = f_control.getJournalCacheName();
                // Caches missing from the transferred data map to empty sets, so the control never
                // receives a null set.
                Set<BinaryEntry> setJournal = map.containsKey(sJournalCache)
                                              ? map.get(sJournalCache)
                                              : Collections.emptySet();

                String sEnvelopeCache = f_control.getEnvelopeCacheName();
                Set<BinaryEntry> setEnv = map.containsKey(sEnvelopeCache)
                                          ? map.get(sEnvelopeCache)
                                          : Collections.emptySet();

                String sAckCache = f_control.getAckCacheName();
                Set<BinaryEntry> setAck = map.containsKey(sAckCache)
                                          ? map.get(sAckCache)
                                          : Collections.emptySet();

                f_control.onPartitionArriving(nPid, setJournal, setEnv, setAck, false);
                break;

            case ASSIGNED:
                f_control.onPartitionAssigned(nPid);
                break;

            case DEPARTED:
                f_control.onPartitionDeparted(nPid);
                break;

            // LOST is handled exactly like ASSIGNED.
            case LOST:
                f_control.onPartitionAssigned(nPid);
                break;

            case RECOVERED:
                // The flag is true only when recovery names a snapshot. The cast assumes every
                // RECOVERED event is a RecoveryTransferEvent.
                f_control.onPartitionRecovered(nPid, ((TransferEvent.RecoveryTransferEvent) event).getSnapshotName() != null);
                break;
            }
        }

    /**
     * Ensure that this participant has an [outbound] stream id.
     *
     * @param nPid   the partition id for which to ensure a stream id
     * @param ctxMgr the backing map manager context (for accessing the
     *               appropriate caches)
     */
    protected void ensureOutboundStreamId(int nPid, BackingMapManagerContext ctxMgr)
        {
        String               sLocalParticipant = f_control.getLocalParticipantName();
        JournalReplicationStatus          status            = f_control.getReplicationStatus();
        // The stream id for the local participant and this partition.
        PartitionStreamId    streamId          = status.getPartitionStreamId(sLocalParticipant, nPid);

        // ensure there is a stream id stored in the ack cache for this partition
        if (!streamId.isStored())
            {
            String          sAckCache = f_control.getAckCacheName();
            BackingMapContext     ctxAck = ctxMgr.getBackingMapContext(sAckCache);

            if (ctxAck == null)
                {
                throw new IllegalStateException(String.format("Cache %s does not exist", sAckCache));
                }

            AckKey              key    = new AckKey(-1, sLocalParticipant, nPid);
            Binary              binKey = (Binary) ctxAck.getManagerContext().getKeyToInternalConverter().convert(key);
            // The ack entry is used without a null check, unlike the cache context above.
            BinaryEntry         entryAck  = (BinaryEntry) ctxAck.getBackingMapEntry(binKey);

            // Only a matching stored value marks the stream id as stored. After a write, the check
            // runs again on the next call until the value is seen in the cache.
            if (streamId.equals(entryAck.getValue()))
                {
                streamId.setStored();
                }
            else
                {
                entryAck.setValue(streamId);
                }
            }
        }

    /**
     * Obtain this interceptor's {@link FederatedCacheControl}.
     *
     * @return this interceptor's control
     */
    public FederatedCacheControl getControl()
        {
        return f_control;
        }

    // ---- data fields -----------------------------------------------------

    /**
     * This interceptor's {@link FederatedCacheControl}.
     */
    private final FederatedCacheControl f_control;

    /**
     * JournalRecordEntry filter.
     */
    private final JournalRecordEntryFilter f_journalFilter;

    /**
     * Bytes subtracted from the cache's maximum value size before a journal record is considered
     * too large.
     */
    private static final int BINARY_OVERHEAD = 256;

    /**
     * This returns the same shared, immutable set on every call.
     */
    public Set<Enum> getEvents() { return f_setEvents; }

    /**
     * Only COMMITTING transactions and COMMITTED unsolicited commits are listed, along with the
     * five transfer types handled in onPartitionEvent.
     */
    private static final Set<Enum> f_setEvents = new ImmutableArrayList(new Enum[]
            {
            TransactionEvent.Type.COMMITTING,
            TransferEvent.Type.ARRIVED,
            TransferEvent.Type.ASSIGNED,
            TransferEvent.Type.DEPARTED,
            TransferEvent.Type.LOST,
            TransferEvent.Type.RECOVERED,
            UnsolicitedCommitEvent.Type.COMMITTED
    }).getSet();
    }
