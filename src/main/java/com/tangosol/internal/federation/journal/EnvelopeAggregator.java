/*
 * Gathers, for each selected envelope entry, the serialized journal record its value points at,
 * keyed by the envelope's binary key. A plain key value is looked up directly in the journal
 * cache. A segmented key is rebuilt segment by segment and the segment values are joined. Any
 * other value makes the aggregator read every federated cache's entries in that partition, pack
 * them into one new journal record, and flag the result as a sync request. Each partial aggregator
 * from supply() fills its own Result, which process() merges into the final one, and
 * finalizeResult() then wraps the map to expose deserialized keys and values.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.internal.federation.journal.JournalRecord.Key;
import com.tangosol.internal.federation.journal.JournalRecord.SegmentedKey;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ConverterCollections;
import com.tangosol.util.EnumerationIterator;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.aggregator.AbstractAggregator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* An aggregator that collects, for each envelope entry, the binary
* journal record it refers to. Entries without a journal record cause
* the current content of the federated caches in that partition to be
* collected and the result to be flagged as a sync request.
*
* As with any {@link com.tangosol.util.InvocableMap.StreamingAggregator}, the
* EnvelopeAggregator is executed in parallel across all the
* selected entries and the results are combined incrementally.
*/
public class EnvelopeAggregator
        extends AbstractAggregator
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor.
    */
    public EnvelopeAggregator()
        {
        }

    /**
    * Construct an EnvelopeAggregator.
    *
    * @param ctx  the {@link BackingMapManagerContext} for this aggregation
    */
    public EnvelopeAggregator(BackingMapManagerContext ctx)
        {
        m_ctx = ctx;
        }

    // ----- StreamingAggregator interface ----------------------------------

    @Override
    public InvocableMap.StreamingAggregator supply()
        {
        // Each partial aggregator gets the same context but its own empty Result, so parallel runs
        // never share a map. The context is carried over because finalizeResult needs it.
        return new EnvelopeAggregator(m_ctx);
        }

    @Override
    public int characteristics()
        {
        return 33;
        }

    /**
     * Nothing to reset here: m_result is created by the field initializer when the instance is
     * built.
     */
    @Override
    protected void init(boolean fFinal)
        {
        }
    
    @Override
    protected void process(Object result, boolean fFinal)
        {
        // only combine partial results
        if (fFinal)
            {
            // Partial results are merged only into the final aggregator, and a key already present
            // is overwritten by the incoming map's value.
            Result that = (Result) result;
            m_result.m_map.putAll(that.m_map);
            // Acts as a logical OR: false merged with true gives true, and once true the flag
            // stays true whatever later partials carry.
            m_result.m_fSync = m_result.m_fSync ? m_result.m_fSync : that.m_fSync;
            }
        }

    @Override
    protected void processEntry(InvocableMap.Entry entry)
        {
        BinaryEntry               binEntry = (BinaryEntry) entry;
        BackingMapManagerContext  ctx      = binEntry.getContext();
        FederatedCacheControl     control  = ((FederatedCacheComponent)
                ctx.getCacheService()).getFederatedCacheControl();
        Object                    oValue   = binEntry.getValue();

        // Segmented keys are handled before plain keys. A record split into nSize segments is
        // stored as nSize journal entries, one per segment index.
        if (oValue instanceof SegmentedKey)
            {
            SegmentedKey segmentedKey = (SegmentedKey) oValue;
            int nSize = segmentedKey.getSegmentCount();
            Binary[] aEntries = new Binary[nSize];

            int nPId = segmentedKey.getPartitionId();
            long lVersion = segmentedKey.getPartitionVersion();
            long lEnvId = segmentedKey.getEnvelopeId();

            for (int i = 0; i < nSize; i++)
                {
                // Segment keys are rebuilt from the envelope's partition id, version, envelope id
                // and count, varying only the index. For example, a count of 3 reads indices 0, 1
                // and 2 in turn.
                SegmentedKey  jrKey   = new SegmentedKey(nPId, lVersion, lEnvId, nSize, i);
                Object        oKey    = ctx.getKeyToInternalConverter().convert(jrKey);
                BinaryEntry   entryJournal;

                entryJournal = (BinaryEntry) ctx.getBackingMapContext(control.getJournalCacheName()).
                        getReadOnlyEntry(oKey);

                // A missing segment aborts the whole aggregation rather than producing a partial
                // record.
                if (entryJournal == null)
                    {
                    String sKey = ctx.getKeyFromInternalConverter().convert(oKey).toString();

                    throw new IllegalStateException(String.format(
                            "Journal record not found for envelope %s, journal record id %s",
                            entry.getKey(), sKey));
                    }
                JournalRecord jr = (JournalRecord) entryJournal.getValue();
                // Only the first entry of each segment record is read, and its binary value is
                // that segment's slice.
                aEntries[i] = ((JournalRecordEntry) jr.getEntrySet().iterator().next())
                        .getBinaryValue();
                }
            // Slices are joined in index order, so the combined Binary is segment 0 followed by
            // segment 1 and onwards.
            Binary binValue = Binary.join(aEntries);
            m_result.m_map.put(binEntry.getBinaryKey(), binValue);
            }
        else if (oValue instanceof Key)
            {
            // For a plain key, the envelope's value in internal form is itself the journal cache
            // key, so no conversion is needed.
            Object oKey = binEntry.getBinaryValue();
            BinaryEntry entryJournal = (BinaryEntry) ctx.getBackingMapContext(control.getJournalCacheName()).
                    getReadOnlyEntry(oKey);

            if (entryJournal == null)
                {
                String sKey = ctx.getKeyFromInternalConverter().convert(oKey).toString();

                throw new IllegalStateException(String.format(
                        "Journal record not found for envelope %s, journal record id %s",
                        entry.getKey(), sKey));
                }
            // The journal record is stored still serialized, so it is not deserialized here.
            m_result.m_map.put(binEntry.getBinaryKey(), entryJournal.getBinaryValue());
            }
        else
            {
            // no journal record
            m_result.m_fSync = true;
            // The sync flag is already set at this point, so the result requests a sync even when
            // this partition holds no federated data.
            Set<JournalRecordEntry> setJREntry = new HashSet<>();
            int nPid = ctx.getKeyPartition(binEntry.getBinaryKey());
            // Every cache of the service is checked, but only federated ones contribute entries.
            Iterator<String> cacheItr = new EnumerationIterator(ctx.getCacheService().getCacheNames());
            while (cacheItr.hasNext())
                {
                String sCache = cacheItr.next();
                if (control.isFederated(sCache))
                    {
                    BackingMapContext bmCtx = ctx.getBackingMapContext(sCache);
                    // Only keys owned by the envelope's partition are read, each through a
                    // read-only entry that is turned into a journal record entry.
                    Set<Binary> setBinKeys = ctx.getPartitionKeys(sCache, nPid);

                    for (Binary binKey : setBinKeys)
                        {
                        BinaryEntry binCacheEntry = (BinaryEntry) bmCtx.getReadOnlyEntry(binKey);
                        setJREntry.add(JournalRecordHelper.
                                instantiateJournalRecordEntry(binCacheEntry));
                        }
                    }
                }
            // When no entries are found, nothing is put in the map for this envelope; only the
            // sync flag records it.
            if (!setJREntry.isEmpty())
                {
                JournalRecord jrnlRecord = JournalRecordHelper.instantiateJournalRecord(setJREntry);
                // The new record is serialized so the map holds Binary values, as in the other
                // branches.
                Binary binJrnlRecord = (Binary) ctx.getValueToInternalConverter().convert(jrnlRecord);
                m_result.m_map.put(binEntry.getBinaryKey(), binJrnlRecord);
                }
            }
        }

    @Override
    protected Object finalizeResult(boolean fFinal)
        {
        // Only the final result is converted; partial results stay Binary so they can be shipped
        // and merged as they are.
        if (fFinal)
            {
                BackingMapManagerContext ctx = m_ctx;
                // The map is wrapped, not copied. Reads convert keys and values from internal form
                // on the fly and writes convert them back, using the context given at
                // construction.
                m_result.m_map = new ConverterCollections.ConverterMap(m_result.m_map,
                        ctx.getKeyFromInternalConverter(),
                        ctx.getKeyToInternalConverter(),
                        ctx.getValueFromInternalConverter(),
                        ctx.getValueToInternalConverter());
            }
        return m_result;
        }

    // ----- inner class Result ---------------------------------------------

    /**
    * Encapsulates a map of envelope keys to journal record values and a
    * boolean flag that is set when a sync request is required.
    */
    public static class Result
            implements ExternalizableLite, PortableObject
        {
        /**
         * Before finalizeResult(true), keys and values are Binary; afterwards this returns the
         * converting view.
         */
        public Map getMap()
            {
            return m_map;
            }

        public boolean isSyncRequest()
            {
            return m_fSync;
            }

        @Override
        public void readExternal(DataInput in)
                throws IOException
            {
            // Reads into the existing map, so entries are added to whatever it already holds; the
            // field order must match writeExternal.
            ExternalizableHelper.readMap(in, m_map, null);
            m_fSync = in.readBoolean();
            }

        @Override
        public void writeExternal(DataOutput out)
                throws IOException
            {
            ExternalizableHelper.writeMap(out, m_map);
            out.writeBoolean(m_fSync);
            }

        @Override
        public void readExternal(PofReader in)
                throws IOException
            {
            m_map = in.readMap(0, null);
            m_fSync = in.readBoolean(1);
            }

        @Override
        public void writeExternal(PofWriter out)
                throws IOException
            {
            out.writeMap(0, m_map);
            out.writeBoolean(1, m_fSync);
            }

        // ----- data members -----------------------------------------------

        private Map m_map = new HashMap();

        /**
         * Set by any envelope without a journal record and kept through merging.
         */
        private boolean m_fSync;
        }

    // ----- data members -------------------------------------------------

    /**
    * Reference to the {@link BackingMapManagerContext}.
    */
    private transient BackingMapManagerContext m_ctx;

    /**
    * {@link Result} instance to be returned.
    */
    private transient Result m_result = new Result();

    // ----- constants -------------------------------------------

    /**
    * The name of the Envelope cache.
    */
    public static final String CACHE_NAME = "Envelope";
    
    }
