/*
 * Runs against one entry of the journal cache and decides whether its partition needs a sync
 * request for the destination participant. It scans the service's federated caches for keys in the
 * same partition. On the first cache that has keys, it stores the SyncRequest under a new envelope
 * key in the same backing map and saves the next envelope id in the processed entry. When data is
 * found, it updates the destination controller's replicate-all counters. When no data is found, it
 * dispatches SYNCING and then SYNCED for the partition straight away. The request is the only
 * serialized field, in both the ExternalizableLite and POF forms.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.events.federation.FederatedPartitionEvent;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.EnumerationIterator;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * {@link InvocableMap.EntryProcessor} that writes the sync request to the journal backing cache.  The
 * processor returns false if the partition holds no data in any federated cache.
 */
public class SyncRequestProcessor
    extends AbstractProcessor
    implements ExternalizableLite, PortableObject
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for the ExternalizableLite interface).
     */
    public SyncRequestProcessor()
        {
        }

    /**
     * Constructs a SyncRequestProcessor based on the passed request sync request.
     *
     * @param syncKey  the sync request for the processor
     */
    public SyncRequestProcessor(SyncRequest syncKey)
        {
        m_syncRequest = syncKey;
        }

    // ----- AbstractProcessor interface ------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Object process(InvocableMap.Entry entry)
        {
        BinaryEntry partitionEntry = (BinaryEntry) entry;
        // The partition of the processed entry's key selects which partition of every federated
        // cache is checked.
        int nPid = partitionEntry.getContext().getKeyPartition(partitionEntry.getBinaryKey());

        // create sync record
        BackingMapManagerContext       ctx     = partitionEntry.getContext();
        FederatedCacheControl          control = ((FederatedCacheComponent) ctx.getCacheService()).getFederatedCacheControl();
        boolean                        fDataFound  = false;
        String                         sDestination = m_syncRequest.getParticipant();
        Iterator<String>               cacheItr    = new EnumerationIterator<>(ctx.getCacheService().getCacheNames());

        while (cacheItr.hasNext())
            {
            String sCache = cacheItr.next();

            if (control.isFederated(sCache))
                {
                Set setKeys = ctx.getPartitionKeys(sCache, nPid);
                if(!setKeys.isEmpty())
                    {
                    fDataFound = true;
                    // The processed entry holds the next envelope id for this partition and starts
                    // at 1 when absent; the replication status can then adjust the id for this
                    // destination and partition.
                    long nEnvId = partitionEntry.isPresent() ?
                            (Long) partitionEntry.getValue() : 1L;
                    nEnvId = control.getReplicationStatus().getNextEnvelopeId(sDestination, nPid, nEnvId);

                    // Post-increment: the envelope key uses the current id and the entry stores
                    // the id after it, so a stored 7 yields envelope key 7 and leaves 8 for the
                    // next envelope.
                    PartitionAwareLong keyEnv = new PartitionAwareLong(nPid, nEnvId++);
                    // The key is converted to its internal form so that the envelope entry can be
                    // addressed directly in the backing map.
                    BinaryEntry entryEnv = (BinaryEntry)
                            partitionEntry.getBackingMapContext().getBackingMapEntry(
                                partitionEntry.getContext().getKeyToInternalConverter().convert(keyEnv));

                    entryEnv.setValue(m_syncRequest);
                    partitionEntry.setValue(nEnvId);

                    if (JournalTrace.isEnabled())
                        {
                        JournalTrace.trace(JournalTrace.Event.SYNC_REQUEST_CREATED, nPid, sDestination,
                                           () -> "EnvelopeKey: " + keyEnv);
                        }

                    // one sync request per partition is enough
                    break;
                    }
                }
            }

        DestinationController destination = control.getController(sDestination);
        // True only if some federated cache had keys in this partition.
        if (fDataFound)
            {
            // reset the replicate-all state if requested, then count this partition
            if (destination.getDestination().isResetReplicateAll())
                {
                destination.resetReplicateAll();
                }
            // Counts this partition toward the destination's replicate-all work, after any
            // requested reset so the count starts fresh.
            destination.incrementReplicateAll(nPid);
            }
        else
            {
            // in the absence of data for the replicateall, there is nothing to sync.
            control.dispatchFederatedPartitionEvent(FederatedPartitionEvent.Type.SYNCING, nPid, sDestination);
            // Both events are sent so that listeners see a complete sync for a partition that has
            // nothing to send.
            control.dispatchFederatedPartitionEvent(FederatedPartitionEvent.Type.SYNCED, nPid, sDestination);
            }
        // Incremented for every processed partition, whether or not it had data.
        destination.incrementReplicateAllPartitionsScanned();

        return fDataFound;
        }

    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        // Reads the request written by writeExternal, as the single object in the stream.
        m_syncRequest = (SyncRequest) ExternalizableHelper.readObject(in);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_syncRequest);
        }

    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(PofReader in)
            throws IOException
        {
        // POF index 0 must match the index used in writeExternal.
        m_syncRequest = (SyncRequest) in.readObject(0);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(0, m_syncRequest);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The sync request key to process
     */
    private SyncRequest m_syncRequest;
   }
