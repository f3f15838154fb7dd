package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.util.InvocableMapHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper class around {@link InvocableMapHelper#evaluateEntry} for use
 * with journal-based topologies.
 * <p>
 * In order to construct a {@link JournalRecordEntryFilter} a
 * {@link Map} must be defined between the destination participants
 * and their {@link DistributionFilter}s such that any outgoing
 * journal entries will be evaluated against the {@link DistributionFilter}s
 * to determine the destinations for which the entry is targeted.
 * </p>
 */
public class JournalRecordEntryFilter
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Constructs a {@code JournalRecordEntryFilter}.
     *
     * @param control             the {@link FederatedCacheControl} for this
     *                            {@link JournalRecordEntryFilter}
     * @param sLocalParticipant   the name of the local participant
     * @param mapDstFilters       the {@link Map} of destination
     *                            participants to their respective {@link
     *                            DistributionFilter}s.
     */
    public JournalRecordEntryFilter(FederatedCacheControl control, String sLocalParticipant,
                                    Map<String, DistributionFilter> mapDstFilters)
        {
        f_control              = control;
        f_sLocalParticipantName = sLocalParticipant;
        // The entries are copied into this object's own map, so later changes to the caller's map
        // have no effect here. A null map fails at this point.
        f_mapFilters.putAll(mapDstFilters);
        }


    // ----- JournalRecordEntryFilter methods -------------------------------

    /**
     * Retrieves a {@link Set} of destination participant names for which
     * the given {@link JournalRecordEntry} should be sent, based on the
     * {@link DistributionFilter}s provided when creating this
     * {@link JournalRecordEntryFilter}. Destinations whose controller has
     * failed or stopped are excluded.
     *
     * @param entryRecord  the {@link JournalRecordEntry}
     *
     * @return the {@link Set} of destination participants targeted by the
     *         {@link JournalRecordEntry}
     */
    public Set<String> evaluate(JournalRecordEntry entryRecord)
        {
        // The result is empty when no filters were given, none match, or every matching
        // destination is failed or stopped.
        Set<String> setDestinations = new HashSet<>();

        FederatedBackingMapManager backingMapMgr = f_control.getBackingMapManager();

        for (Map.Entry<String, DistributionFilter> entry : f_mapFilters.entrySet())
            {
            // Metadata is looked up for each destination, keyed by the record's source cache. A
            // destination with no participant metadata is skipped.
            FederatedCacheMetadata.ParticipantMetadata metadata =
                    backingMapMgr.ensureMetadata(entryRecord.getSourceCacheName())
                                 .getParticipantMetadata(entry.getKey());

            // The controller is fetched for every destination but used only after the earlier
            // checks pass. At that point it is assumed to be non-null.
            DestinationController controller = f_control.getController(entry.getKey());

            // The filter runs last, and only when the destination's metadata names the local
            // participant as a sender. Destinations that never receive from this participant
            // therefore cost no filter evaluation.
            if (metadata != null && metadata.isSender(f_sLocalParticipantName)
                && InvocableMapHelper.evaluateEntry(entry.getValue(), entryRecord))
                {
                // A failed or stopped destination is dropped even when its filter accepts the
                // entry.
                if (!controller.isFailed() && !controller.isStopped())
                    {
                    setDestinations.add(entry.getKey());
                    }
                }
            }
        return setDestinations;
        }

    /**
     * Returns the {@link DistributionFilter} for the given destination
     * participant.
     *
     * @param sParticipant  the participant for which to get the
     *                      {@link DistributionFilter}
     *
     * @return the {@link DistributionFilter} for the participant
     */
    public DistributionFilter getDistributionFilter(String sParticipant)
        {
        // Returns null for a participant that had no filter at construction.
        return f_mapFilters.get(sParticipant);
        }


    // ----- data fields ----------------------------------------------------

    /**
     * The associated {@link FederatedCacheControl}.
     */
    protected final FederatedCacheControl f_control;

    /**
     * The name of the local participant.
     */
    protected final String f_sLocalParticipantName;

    /**
     * The {@link DistributionFilter}s.
     */
    protected final Map<String, DistributionFilter> f_mapFilters = new HashMap<>();
    }
