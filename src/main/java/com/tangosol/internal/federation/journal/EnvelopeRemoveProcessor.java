/*
 * Deletes an envelope entry together with the journal records its value refers to. A plain key
 * value names one journal entry through the envelope's binary value. A segmented key is expanded
 * into one journal key per segment, rebuilt from partition id, version, envelope id, count and
 * index. Journal entries go first and the envelope last, all through remove(), which removes
 * non-synthetically. The processor holds no state, so serialization writes nothing and one shared
 * instance serves every call.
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
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
* This EntryProcessor purges the journal records associated with an Envelope record.
* Once the records are deleted, the envelope entry itself is removed from the cache.
*/
public class EnvelopeRemoveProcessor
        extends AbstractProcessor
        implements ExternalizableLite, PortableObject
    {

    // ----- EntryProcessor interface ---------------------------------------

    @Override
    public Map processAll(Set setEntries)
        {
        // The parent runs process() for each entry; its result map is discarded, since every call
        // returns null anyway.
        super.processAll(setEntries);

        return null;
        }

    @Override
    public Object process(InvocableMap.Entry entry)
        {
        // An absent envelope is left alone: no journal lookup, no removal.
        if (entry.isPresent())
            {
            BinaryEntry binEntry = (BinaryEntry) entry;
            Object      oValue   = binEntry.getValue();

            if (oValue != null)
                {
                // Values that are not a Key skip the journal purge, but the envelope itself is
                // still removed below.
                if (oValue instanceof Key)
                    {
                    // The value's binary form serves as the journal key in the plain,
                    // non-segmented case.
                    Object                    oKeyJrnl = binEntry.getBinaryValue();
                    BackingMapManagerContext  ctxBM    = binEntry.getContext();
                    FederatedCacheControl     control  = ((FederatedCacheComponent)
                        ctxBM.getCacheService()).getFederatedCacheControl();

                    // Any failure while looking up or removing journal entries is rethrown as an
                    // IllegalStateException naming the envelope key and value. The envelope is
                    // then not removed, because the final removal is never reached.
                    try
                        {
                        BackingMapContext bmCtx = ctxBM.getBackingMapContext(control.getJournalCacheName());

                        if (oValue instanceof SegmentedKey)
                            {
                            SegmentedKey segmentedKey = (SegmentedKey) oValue;
                            int size = segmentedKey.getSegmentCount();

                            int pId = segmentedKey.getPartitionId();
                            long pVersion = segmentedKey.getPartitionVersion();
                            long envId = segmentedKey.getEnvelopeId();

                            // Each segment index is visited once; for example, a count of 2
                            // removes the journal entries for indices 0 and 1.
                            for (int i = 0; i < size; i++)
                                {
                                SegmentedKey jrKey = new SegmentedKey(pId, pVersion, envId, size, i);
                                Binary binKey = (Binary) ctxBM.getKeyToInternalConverter().convert(jrKey);
                                BinaryEntry entryJournal = (BinaryEntry) bmCtx.getBackingMapEntry(binKey);
                                // Segments already gone are skipped, so an envelope whose journal
                                // entries were partly purged is still cleaned up.
                                if (entryJournal.isPresent())
                                    {
                                    // purging segmented JR for envelope
                                    remove(entryJournal);
                                    }
                                }
                            }
                        else
                            {
                            BinaryEntry entryJournal = (BinaryEntry) bmCtx.getBackingMapEntry(oKeyJrnl);
                            // The same presence check applies to the single journal entry before
                            // it is removed.
                            if (entryJournal.isPresent())
                                {
                                // purging journal for envelope
                                remove(entryJournal);
                                }
                            }
                        }
                    catch (Exception e)
                        {
                        throw new IllegalStateException(String.format(
                            "Exception while deleting envelope %s, journal id %s",
                            entry.getKey(), oValue.toString()), e);
                        }
                    }
                }
            // The envelope is removed only after its journal entries have been purged without
            // error.
            remove(binEntry);
            }

        return null;
        }

    /**
    * Remove the entry (not synthetically).
    */
    protected void remove(BinaryEntry binEntry)
        {
        // Passing false marks the removal as a regular, non-synthetic one.
        binEntry.remove(false);
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        }

    /**
     * No state to write; readExternal likewise reads nothing.
     */
    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        }

    /**
     * No POF fields are written, matching the empty readExternal.
     */
    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        }

    // ----- constants ------------------------------------------------------

    /**
    * A shared instance of this processor.
    */
    public static final EnvelopeRemoveProcessor INSTANCE = new EnvelopeRemoveProcessor();
    }
