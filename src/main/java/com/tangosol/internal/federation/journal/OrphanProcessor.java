package com.tangosol.internal.federation.journal;

import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.partition.SimplePartitionKey;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
* OrphanProcessor that can be invoked to clean up the envelope entries
* (except the 'next envelope id' entry) and the journal entries of the
* partition that owns the processed entry.
*
*/
public class OrphanProcessor
    extends AbstractProcessor
    implements ExternalizableLite, PortableObject
    {
    /**
    * Singleton instance.
    */
    public static final OrphanProcessor INSTANCE = new OrphanProcessor();

    /**
    * A EnvelopeRemoveProcessor to use for the removal.
    */
    private static final EnvelopeRemoveProcessor ENVELOPE_REMOVE_PROCESSOR =
            new EnvelopeRemoveProcessor()
            {
            // Envelope removal is overridden here so that each orphaned envelope entry is removed
            // through the backing map entry with remove(false), that is, as a non-synthetic
            // removal.
            @Override
            protected void remove(BinaryEntry binEntry)
                {
                binEntry.remove(false);
                }
            };

    /**
     * Process the entries without returning a result map.
     *
     * See {@link AbstractProcessor#processAll(Set)}
     */
    @Override
    public Map processAll(Set setEntries)
        {
        // Each entry is still passed to process(); the per-entry results are dropped and null is
        // returned, so no result map is sent back to the caller.
        super.processAll(setEntries);
        return null;
        }

    /**
     * Remove the envelope entries (other than the 'next envelope id' entry)
     * and the journal entries of the partition that owns the specified entry.
     *
     * See {@link AbstractProcessor#process(InvocableMap.Entry)}
     */
    @Override
    public Object process(InvocableMap.Entry entry)
        {
        // An absent entry leads to no cleanup at all, because the partition to clean is derived
        // from this entry's key.
        if (entry.isPresent())
            {
            BinaryEntry<?, ?> binEntry    = (BinaryEntry<?, ?>) entry;
            BackingMapManagerContext bmmCtx  = binEntry.getContext();
            FederatedCacheControl    control = ((FederatedCacheComponent)
                    bmmCtx.getCacheService()).getFederatedCacheControl();
            // Every cleanup below is limited to this one partition of the envelope and journal
            // caches.
            int nPid = bmmCtx.getKeyPartition(binEntry.getBinaryKey());
            String sEnvCacheName = control.getEnvelopeCacheName();
            String sJrnCacheName = control.getJournalCacheName();

            Set<?> setKeys = bmmCtx.getPartitionKeys(sEnvCacheName, nPid);

            // With no envelope keys in the partition, the envelope step is skipped and no envelope
            // count is logged.
            if (!setKeys.isEmpty())
                {
                BackingMapContext bmCtx  = bmmCtx.getBackingMapContext(control.getEnvelopeCacheName());
                // Counts only the removed envelopes; the 'next envelope id' entry is left in place
                // and not counted.
                int nEnvCount            = 0;

                for(Object oKey : setKeys)
                    {
                    // Do not remove the next id entry
                    if (isNotNextEnvIdEntry(bmmCtx, oKey))
                        {
                        InvocableMap.Entry<?, ?> entryEnv = bmCtx.getBackingMapEntry(oKey);
                        ENVELOPE_REMOVE_PROCESSOR.process(entryEnv);
                        nEnvCount++;
                        }
                    }

                // Logging is skipped when the partition held only the 'next envelope id' entry.
                if (nEnvCount != 0)
                    {
                    logResults("envelope", nPid, nEnvCount);
                    }
                }

            // clean up the journal entries of the partition
            setKeys = bmmCtx.getPartitionKeys(sJrnCacheName, nPid);

            if (!setKeys.isEmpty())
                {
                // This is the size of the key set, so keys whose journal entry is absent are still
                // included in the logged count.
                int nJrnCount           = setKeys.size();
                BackingMapContext bmCtx = bmmCtx.getBackingMapContext(sJrnCacheName);

                for (Object oKey : setKeys)
                    {
                    InvocableMap.Entry<?, ?> entryJrn = bmCtx.getBackingMapEntry(oKey);
                    // Keys with no present backing entry are skipped rather than removed.
                    if (entryJrn.isPresent())
                        {
                        entryJrn.remove(false);
                        }
                    }

                logResults("journal", nPid, nJrnCount);
                }
            }

        return null;
        }

    /**
    * {@inheritDoc}
    */
    public void readExternal(PofReader in)
            throws IOException
        {
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        }

    /**
    * {@inheritDoc}
    */
    public void readExternal(DataInput in)
            throws IOException
        {
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        }

    // ----- helpers --------------------------------------------------------

    /**
    * Log the number of entries cleaned up if tracing is enabled.
    *
    * @param sCacheName NamedCache name for which entries were cleaned up
    * @param nPid       partition for which the cleanup is being done
    * @param nEntries   number of entries cleaned up
    */
    protected void logResults(String sCacheName, int nPid,
            int nEntries)
        {
        if (JournalTrace.isEnabled())
            {
            // Logged at level 7, and only while journal tracing is enabled.
            JournalTrace.log(String.format("partition %d|Cleaned up %s"
                    + " orphaned entries from the %s cache", nPid, nEntries, sCacheName),
                    7);
            }
        }

    /**
    * Check for the 'next envelope id' entry.
    *
    * @param bmmCtx  The BackingMapManagerContext.
    * @param oKey    Key to examine.
    *
    * @return true if this is not the 'next envelope id' entry, false otherwise
    */
    protected boolean isNotNextEnvIdEntry(BackingMapManagerContext bmmCtx, Object oKey)
        {
        // The 'next envelope id' entry is recognised only by its key converting to a
        // SimplePartitionKey; any other key type counts as removable.
        return !(bmmCtx.getKeyFromInternalConverter().convert(oKey) instanceof SimplePartitionKey);
        }
    }
