package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.filter.EntryFilter;

import java.util.Map;

/**
 * The filter used to determine whether a journal entry should be federated
 * to a target participant. An entry is distributable if:
 *
 * it originated at the local participant, or
 *
 * it originated neither at the local nor at the target participant and the
 * target participant's metadata marks the local participant as a repeater.
 *
 * An entry that originated at the target participant is not distributed.
 */
public class DistributionFilter implements EntryFilter
    {
    // ----- constructors ---------------------------------------------------

    public DistributionFilter(String sParticipant, String sLocalParticipant)
        {
        f_sTargetParticipant = sParticipant;
        f_sLocalParticipant = sLocalParticipant;
        // The log level is read once at construction, so later level changes do not affect this
        // filter.
        f_fLog = CacheFactory.isLogEnabled(9);
        }

    // ----- EntryFilter methods --------------------------------------------

    @Override
    public boolean evaluateEntry(Map.Entry entry)
        {
        // Only JournalRecordEntry instances are accepted. Any other entry throws
        // ClassCastException.
        JournalRecordEntry recordEntry = (JournalRecordEntry) entry;
        String sSrc = recordEntry.getSourceParticipant();

        // This check runs only with assertions enabled. Otherwise a null source fails with a
        // NullPointerException at the first equals.
        assert sSrc != null;

        boolean fDistributable;

        // The local check comes first, so if the local and target names are equal the entry is
        // distributed.
        if (sSrc.equals(f_sLocalParticipant))
            {
            // The entry originated on the local participant

            fDistributable = true;

            if (f_fLog)
                {
                JournalTrace.log(String.format("Entry with key %s originated at local participant %s so it will be distributed to %s",
                                               recordEntry.getBinaryKey(), f_sLocalParticipant, f_sTargetParticipant), 9);
                }
            }
        else if (sSrc.equals(f_sTargetParticipant))
            {
            // The entry originated on the target participant so should not be distributed to that participant
            // from here

            fDistributable = false;

            if (f_fLog)
                {
                JournalTrace.log(String.format("Entry with key %s originated at target participant %s so it will not be distributed",
                                               recordEntry.getBinaryKey(), f_sTargetParticipant), 9);
                }
            }
        else
            {
            // The entry originated on a 3rd party participant; forward it only if the target participant's
            // metadata marks the local participant as a repeater

            FederatedBackingMapManager manager = (FederatedBackingMapManager) recordEntry.getContext().getManager();

            // This check runs only with assertions enabled. Otherwise a null manager fails at
            // ensureMetadata.
            assert manager != null;

            // The metadata is looked up for every third-party entry, keyed by the destination
            // cache name.
            FederatedCacheMetadata.ParticipantMetadata targetPartMetadata =
                    manager.ensureMetadata(recordEntry.getDestCacheName()).getParticipantMetadata(f_sTargetParticipant);

            fDistributable = targetPartMetadata.isRepeater(f_sLocalParticipant);

            if (f_fLog)
                {
                JournalTrace.log(String.format("Entry with key %s originated from 3rd party identity %s; returning %s for local participant %s to forward this entry to participant %s",
                                               recordEntry.getBinaryKey(), sSrc, fDistributable, f_sLocalParticipant, f_sTargetParticipant), 9);
                }
            }

        return fDistributable;
        }

    @Override
    public boolean evaluate(Object oValue)
        {
        // Value-only evaluation is not supported, because the decision needs the entry's source
        // participant and context.
        throw new IllegalStateException();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name of the participant the entry would be replicated to.
     */
    private final String f_sTargetParticipant;

    /**
     * The name of the participant where this filter is being invoked.
     */
    private final String f_sLocalParticipant;

    /**
     * Flag indicating whether trace logging is enabled.
     */
    private final boolean f_fLog;
    }
