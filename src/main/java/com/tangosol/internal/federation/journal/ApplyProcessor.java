package com.tangosol.internal.federation.journal;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.internal.federation.conflict.FederatedChangeRecord;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.protocol.PartitionStreamStatus;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage.Action;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.FederatedCacheServiceDispatcher;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
* Applies the {@link JournalRecord} to the local cache.
*/
public class ApplyProcessor
        extends AbstractProcessor
        implements ExternalizableLite, PortableObject
    {
    /**
    * Default constructor required for serialization purposes.
    */
    public ApplyProcessor()
        {
        }

    /**
    * Constructs an {@link ApplyProcessor}.
    *
    * @param key      {@link ApplyProcessor} key that consists of the
    *                 {@link JournalRecord} key and the partition id
    * @param record   {@link JournalRecord} to apply
    * @param sSrcParticipant  {@link String} representing source participant
    * @param streamId {@link PartitionStreamId}
    * @param nFirstAvailableId first available record id for this partition in journal
    * @param nPrevId  previous {@link JournalRecord} id
    * @param fGapRecoveryEnabled  whether gap recovery is enabled
    */
    public ApplyProcessor(PartitionAwareLong key, JournalRecord record,
            String sSrcParticipant, PartitionStreamId streamId,
            long nFirstAvailableId, long nPrevId, boolean fGapRecoveryEnabled)
        {
        m_key                 = key;
        m_record              = record;
        m_sSrcParticipant     = sSrcParticipant;
        m_streamId            = streamId;
        m_nFirstAvailableId   = nFirstAvailableId;
        m_nPrevId             = nPrevId;
        m_fGapRecoveryEnabled = fGapRecoveryEnabled;
        }

    // ----- AbstractProcessor methods --------------------------------------

    @Override
    @SuppressWarnings("unchecked")
    public Object process(InvocableMap.Entry entry)
        {
        // This entry holds the stream status for an AckKey
        BinaryEntry entryAck = (BinaryEntry) entry;
        // Validation may create, re-key or reset the stream status stored in this entry; any
        // action other than ACCEPTED (such as STALE) is returned as is, without applying the
        // record or touching the last ack.
        Result      result   = validatePartitionStream(entryAck);

        if (result.getAction() != Action.ACCEPTED)
            {
            return result;
            }

        // The status is non-null from here on, because validation stores a new status when the
        // entry had none.
        AckKey                  keyAck   = (AckKey) entryAck.getKey();
        PartitionStreamStatus   status   = (PartitionStreamStatus) entryAck.getValue();
        long                    nLastAck = status.getLastAck();
        PartitionAwareLong      keyRec   = m_key;
        long                    nKeyRec  = keyRec.getLong();

        if (CacheFactory.isLogEnabled(9))
            {
            JournalTrace.log(String.format("partition %d| Applying record id %d. Last ack'ed id %d",
                    keyRec.getPartitionId(), nKeyRec, nLastAck), 9);
            }

        // Record ids at or below the last ack were already applied, so they fall through to
        // SKIPPED and the current last ack is reported back.
        if (nLastAck < nKeyRec)
            {
            // The floor of 1 covers a freshly reset stream: last ack -1 gives 1 rather than 0;
            // last ack 5 gives 6.
            long nExpectedNext = Math.max(1l, nLastAck + 1);
            // A jump in ids is a gap only when gap recovery is on and the sender's previous id
            // differs from our last ack. Last ack 5, record 9, previous id 5 is applied; previous
            // id 7 means records 6-7 went missing.
            if ((nExpectedNext) < nKeyRec && m_fGapRecoveryEnabled && nLastAck != m_nPrevId)
                {
                // Possible gap in records received from source
                long nFirstAvailable = m_nFirstAvailableId;
                // When the record is at or below the source's first available id, the missing
                // records can no longer be resent, so the record is applied despite the gap.
                if (nKeyRec > nFirstAvailable)
                    {
                    // Request source to start from the later of the expected next and first available
                    if (JournalTrace.isEnabled())
                        {
                        JournalTrace.log("partition " + keyRec.getPartitionId() +
                            "| Gap detected in records received. " +
                                "Requesting earlier available records before applying record id " + nKeyRec +
                                ". Last ack'ed id " + nLastAck + ". First available id " + nFirstAvailable, 7);
                        }
                    // Nothing is applied or stored; the source is asked to resend from the later
                    // id. Expected 6 with first available 8 gives 8; expected 6 with first
                    // available 3 gives 6.
                    return result.setAction(Action.RETRY)
                            .setLastAck(Math.max(nExpectedNext, nFirstAvailable));
                    }
                }

            // If applyRecord throws, the finally still advances the in-memory last ack, but the
            // exception propagates, so the setValue and result update below do not run.
            try
                {
                applyRecord(entryAck.getContext(), keyAck);
                }
            finally
                {
                // Update last ack on stream, skip applying what has already
                // been seen, we can at least take advantage of the progress
                // we made
                status.setLastAck(nKeyRec);
                }

            // Store the updated stream status
            entryAck.setValue(status);

            // The action stays ACCEPTED from validation; only the acknowledged id changes.
            result.setLastAck(nKeyRec);
            }
        else
            {
            result.setAction(Action.SKIPPED).setLastAck(nLastAck);
            }

        return result;
        }

    // ----- helper methods -------------------------------------------------

    /**
    * Validate the source stream. If this processor was not received from the
    * expected source, the stream is no longer valid and should be reset.
    * The result will record the appropriate action and stream information.
    *
    * @param entry  the entry being processed
    *
    * @return processing result which will record the decision made on
    *         the stream
    */
    @SuppressWarnings("unchecked")
    protected Result validatePartitionStream(Map.Entry entry)
        {
        // Decides whether a record from the sender's stream id is accepted, taking over the stored
        // stream id where the sender's is newer.
        BinaryEntry             entryAck    = (BinaryEntry) entry;
        AckKey                  keyAck      = (AckKey) entryAck.getKey();
        PartitionStreamStatus   prevStatus  = (PartitionStreamStatus) entryAck.getValue();
        PartitionStreamId       srcStreamId = m_streamId;

        // First record for this partition from this source: the status is created with the
        // sender's stream id and stored before anything is applied.
        if (prevStatus == null)
            {
            JournalTrace.log(String.format(
                    "partition %d|ReplicateRequest received from %s for new partition",
                    keyAck.getPartitionId(), keyAck.getSourceParticipant()), 7);
            prevStatus = new PartitionStreamStatus();
            prevStatus.setPartitionStreamId(srcStreamId);
            entryAck.setValue(prevStatus);
            return new Result().setAction(Action.ACCEPTED);
            }

        PartitionStreamId localStreamId = prevStatus.getPartitionStreamId();
        // With the same primary id, the secondary id orders the endpoints. Higher is adopted,
        // equal is accepted unchanged and lower is rejected as STALE. In all of these the last ack
        // is kept.
        if (srcStreamId.getPrimaryId() == localStreamId.getPrimaryId())
            {
            int nSrcSecondaryId   = srcStreamId.getSecondaryId();
            int nLocalSecondaryId = localStreamId.getSecondaryId();
            if (nSrcSecondaryId == nLocalSecondaryId)
                {
                return new Result().setAction(Action.ACCEPTED);
                }
            else if (nSrcSecondaryId > nLocalSecondaryId)
                {
                JournalTrace.log(String.format(
                        "partition %d|ReplicateRequest received from %s. Source " +
                        "secondary id %d > local secondary id %d. Update end point.",
                        keyAck.getPartitionId(), keyAck.getSourceParticipant(),
                        nSrcSecondaryId, nLocalSecondaryId), 7);

                // The stored stream id object is updated in place and the status written back so
                // the change persists in the entry.
                localStreamId.setSecondaryId(nSrcSecondaryId);
                entryAck.setValue(prevStatus);

                return new Result().setAction(Action.ACCEPTED);
                }
            else
                {
                // Rejecting a stale secondary
                JournalTrace.log(String.format("partition %d|ReplicateRequest received from %s. " +
                        "Source secondary id %d < local secondary id %d. Rejecting request.",
                        keyAck.getPartitionId(), keyAck.getSourceParticipant(),
                        nSrcSecondaryId, nLocalSecondaryId), 7);
                return new Result().setAction(Action.STALE);
                }
            }
        else
            {
            // Any different primary id is taken over unconditionally, with no ordering check.
            JournalTrace.log(String.format("partition %d|ReplicateRequest received from %s with a new stream id.",
                keyAck.getPartitionId(), keyAck.getSourceParticipant()), 7);
            // Take the new stream id and reset the last ack so that
            // subsequent incoming records are accepted by the processor.
            prevStatus.setPartitionStreamId(srcStreamId);
            // Resetting to -1 makes every following record id greater than the last ack, and the
            // expected next id becomes 1.
            prevStatus.setLastAck(-1l);
            entryAck.setValue(prevStatus);
            return new Result().setAction(Action.ACCEPTED);
            }
        }

    /**
    * Apply the {@link JournalRecord} to the backing maps.
    *
    * @param ctx    the {@link BackingMapManagerContext}
    * @param keyAck the {@link AckKey}
    */
    @SuppressWarnings("unchecked")
    protected void applyRecord(BackingMapManagerContext ctx, AckKey keyAck)
        {
        // Groups one change record per journal entry by destination cache, so listeners receive a
        // map of cache name to changes.
        JournalRecord                                                 record       = m_record;
        Map<String, Iterable<ChangeRecord<Object, Object>>>           mapRecords   = new HashMap<>();

        for (JournalRecordEntry entryRecord : record.getEntrySet())
            {
            String                            sCache = entryRecord.getDestCacheName();
            BackingMapContext                 bmCtx  = ctx.getBackingMapContext(sCache);
            // Every entry is resolved before any finalizeChange runs, so a missing cache or a
            // foreign key throws before any change is finalized.
            if (bmCtx == null)
                {
                throw new IllegalStateException(String.format("Cache '%s' has not been created", sCache));
                }

            BinaryEntry                       entryCache = (BinaryEntry) bmCtx.getBackingMapEntry(entryRecord.getBinaryKey());

            // A null backing entry means the key is not in the partition this processor runs
            // against; the message reports the partition the key maps to.
            if (entryCache == null)
                {
                throw new IllegalStateException(String.format(
                        "Key for cache '%s' belongs in partition %d but this processor was targeted to partition %d",
                        sCache, ctx.getKeyPartition(entryRecord.getBinaryKey()), keyAck.getPartitionId()));
                }

            entryRecord.setContext(ctx);

            // The map is declared with Iterable values, so the stored HashSet is cast back to add
            // to it.
            Set<ChangeRecord<Object, Object>> setFederation = (Set) mapRecords.get(sCache);
            if (setFederation == null)
                {
                setFederation = new HashSet<>();
                mapRecords.put(sCache, setFederation);
                }

            FederatedChangeRecord FCR = new FederatedChangeRecord(entryRecord, entryCache,
                    FederatedChangeEvent.Type.COMMITTING_REMOTE);
            setFederation.add(FCR);
            }

        // Finalizing below happens whether or not anyone subscribed; subscribers only see the
        // records first.
        FederatedCacheControl             control    = ((FederatedCacheComponent) ctx.getCacheService())
                .getFederatedCacheControl();

        // Retrieve the dispatcher.
        FederatedCacheServiceDispatcher dispatcher = control.getDispatcher();

        // Dispatch only if there are subscribers for the event type.
        if (dispatcher.isSubscribed(FederatedChangeEvent.Type.COMMITTING_REMOTE))
            {
            // Notify local observers of the remote update.
            control.getDispatcher().dispatchFederatedChangeEvent(
                    FederatedChangeEvent.Type.COMMITTING_REMOTE,
                    control.getLocalParticipantName(), mapRecords);
            }

        // Finalize the change.
        for (Iterable<ChangeRecord<Object, Object>> itr: mapRecords.values())
            {
            // Finalize order follows HashMap and HashSet iteration, not the order of entries in
            // the journal record.
            for (ChangeRecord<Object, Object> changeRecord : itr)
                {
                ((FederatedChangeRecord) changeRecord).finalizeChange();
                }
            }
        }

    // ---- ExternalizableLite interface -------------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        // Fields must be read in the same order writeExternal writes them.
        m_key             = (PartitionAwareLong) ExternalizableHelper.readObject(in);
        m_record          = (JournalRecord) ExternalizableHelper.readObject(in);
        m_sSrcParticipant = ExternalizableHelper.readUTF(in);
        m_streamId        = (PartitionStreamId) ExternalizableHelper.readObject(in);

        // The last three fields are optional on read. If the stream ends early, the previous id
        // falls back to this record's own id, and fields not yet read keep their defaults (first
        // available -1, gap recovery off).
        try
            {
            m_nFirstAvailableId   = ExternalizableHelper.readLong(in);
            // Paired with writeInt of 1 or 0 below; any other value reads as false.
            m_fGapRecoveryEnabled = ExternalizableHelper.readInt(in) == 1;
            m_nPrevId             = ExternalizableHelper.readLong(in);
            }
        catch (IOException e)
            {
            // serialized form without the trailing fields
            m_nPrevId = m_key.getLong();
            }
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_key);
        ExternalizableHelper.writeObject(out, m_record);
        ExternalizableHelper.writeUTF(out, m_sSrcParticipant);
        ExternalizableHelper.writeObject(out, m_streamId);
        ExternalizableHelper.writeLong(out, m_nFirstAvailableId);
        ExternalizableHelper.writeInt(out, m_fGapRecoveryEnabled ? 1 : 0);
        ExternalizableHelper.writeLong(out, m_nPrevId);
        }

    // ---- PortableObject interface -----------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        m_key             = in.readObject(0);
        m_record          = in.readObject(1);
        m_sSrcParticipant = in.readString(2);
        m_streamId        = in.readObject(3);

        // Same fallback as the DataInput form: missing trailing indexes leave the previous id
        // equal to the record id.
        try
            {
            m_nFirstAvailableId   = in.readLong(4);
            m_fGapRecoveryEnabled = in.readBoolean(5);
            m_nPrevId             = in.readLong(6);
            }
        catch (IOException e)
            {
            // serialized form without the trailing fields
            m_nPrevId = m_key.getLong();
            }
        }

    /**
     * Property indexes 0 to 6 must stay aligned with readExternal(PofReader).
     */
    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(0, m_key);
        out.writeObject(1, m_record);
        out.writeString(2, m_sSrcParticipant);
        out.writeObject(3, m_streamId);
        out.writeLong(4, m_nFirstAvailableId);
        out.writeBoolean(5, m_fGapRecoveryEnabled);
        out.writeLong(6, m_nPrevId);
        }

    // ---- Object methods ---------------------------------------------------
    
    @Override
    public String toString()
        {
        return "ApplyProcessor(key=" + m_key + ", record=" + m_record
            + ", sourceParticipant=" + m_sSrcParticipant
            + ", firstAvailableId=" + m_nFirstAvailableId
            + ", previousId=" + m_nPrevId
            + ", gapRecoveryEnabled=" + m_fGapRecoveryEnabled + ')';
        }

    // ----- nested class: Result -------------------------------------------

    public static class Result
            implements ExternalizableLite, PortableObject
        {
        /**
        * Set the recommended action to take on the stream.
        *
        * @param action {@link ReplicateAckMessage.Action}
        *
        * @return this object
        */
        public Result setAction(ReplicateAckMessage.Action action)
            {
            m_action = action;
            return this;
            }

        public ReplicateAckMessage.Action getAction()
            {
            return m_action;
            }

        /**
        * Set the lastAck operation result.
        *
        * @param nLastAck ack/last ID value
        *
        * @return this result object
        */
        public Result setLastAck(long nLastAck)
            {
            m_nLastAck = nLastAck;
            return this;
            }

        public long getLastAck()
            {
            return m_nLastAck;
            }

        @Override
        public void readExternal(DataInput in)
                throws IOException
            {
            // Read order must mirror writeExternal: action first, then last ack.
            m_action  = ExternalizableHelper.readObject(in);
            m_nLastAck = in.readLong();
            }

        @Override
        public void writeExternal(DataOutput out)
                throws IOException
            {
            ExternalizableHelper.writeObject(out, m_action);
            out.writeLong(m_nLastAck);
            }

        @Override
        public void readExternal(PofReader in)
                throws IOException
            {
            m_action  = in.readObject(0);
            m_nLastAck = in.readLong(1);
            }

        @Override
        public void writeExternal(PofWriter out)
                throws IOException
            {
            out.writeObject(0, m_action);
            out.writeLong(1, m_nLastAck);
            }

        // lastAck for the partition
        private long m_nLastAck;
        // recommendation to follow on stream
        private ReplicateAckMessage.Action m_action;
        }

    // ----- data members ---------------------------------------------------

    /**
    * {@link ApplyProcessor} key that consists of the {@link JournalRecord}
    * key and the partition id.
    */
    private PartitionAwareLong m_key;

    /**
    * The entry value that represents {@link JournalRecord}.
    */
    private JournalRecord m_record;

    /**
    * Sender of the {@link JournalRecord}.
    */
    private String m_sSrcParticipant;

    /**
    * {@link PartitionStreamId} for the partition stream coming from
    * the source participant.
    */
    private PartitionStreamId m_streamId;

    /**
    * First available, read-only journal record id.
    */
    private long m_nFirstAvailableId = -1l;

    /**
    * Previous {@link JournalRecord} id.
    */
    private long m_nPrevId = -1l;

    /**
    * Indicates whether to enable gap recovery mode on the source.
    * Default false.
    */
    private boolean m_fGapRecoveryEnabled = false;

    }
