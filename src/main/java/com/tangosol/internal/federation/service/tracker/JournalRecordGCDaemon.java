package com.tangosol.internal.federation.service.tracker;

import com.oracle.coherence.common.base.Blocking;
import com.oracle.coherence.common.base.Continuation;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.journal.EnvelopeRemoveProcessor;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus.ParticipantTracker;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.Base;
import com.tangosol.util.Daemon;
import com.tangosol.util.processor.AsynchronousProcessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A daemon that backgrounds the removal of JournalRecords (entries from the
 * "envelope" cache) based on the "safe" acknowledged ids by
 * participants.
 */
public class JournalRecordGCDaemon
        extends Daemon
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Creates an instance of JournalRecordGCDaemon.
     *
     * @param control service control
     * @param sName the daemon name
     */
    public JournalRecordGCDaemon(FederatedCacheControl control, String sName)
        {
        super(sName);

        f_control = control;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Instantiates the key set that is to be removed from the "envelopes" cache as part of the
     * {@link EnvelopeRemoveProcessor}.
     *
     * @param nPid     the partition id
     * @param nStart    the starting (and minimum) journal version
     * @param nEnd   the ending (and maximum) journal version
     *
     * @return the instantiated key set
     */
    protected Set<PartitionAwareLong> instantiateKeySet(int nPid, long nStart, long nEnd)
        {
        Set<PartitionAwareLong> setKeys = new HashSet<>();
        // Both bounds are inclusive, e.g. 5..7 yields ids 5, 6, 7; nStart greater than nEnd yields
        // an empty set.
        for (long nId = nStart; nId <= nEnd; nId++)
            {
            setKeys.add(new PartitionAwareLong(nPid, nId));
            }
        return setKeys;
        }

    /**
     * Resets the last computed GC range to start after the provided id.
     *
     * @param nPid      the partition id
     * @param nMinEnvId the envelope id to include in the next GC range
     */
    public void resetLastGC(int nPid, long nMinEnvId)
        {
        // Stores the id just before nMinEnvId so the next range starts at it, e.g. 50 stores 49; 0
        // or less stores -1, meaning collection restarts at id 0.
        f_mapLastGC.put(nPid, Math.max(-1L, nMinEnvId - 1));
        }

    /**
     * Executes {@link EnvelopeRemoveProcessor}s to clean up the "envelopes"
     * cache entries for the range provided.
     *
     * @param nPid  the partition id for which to do GC.
     * @param cStart the lower bound to GC
     * @param cEnd   the upper bound to GC
     */
    protected void gc(int nPid, long cStart, long cEnd)
        {
        if (JournalTrace.isEnabled())
            {
            JournalTrace.log(String.format("partition %d|Executing GC for range %s - %s", nPid,  cStart, cEnd), 7);
            }

        // limit the number of entries to be removed in a single invocation
        long SIZE_GC_INVOKEALL = 10000;
        // Splits the range into chunks of at most 10000 ids, e.g. 0..25000 becomes 0..9999,
        // 10000..19999 and 20000..25000.
        for (long cPartStart=cStart; cPartStart<=cEnd; cPartStart+=SIZE_GC_INVOKEALL)
            {
            long cPartEnd = Long.min(cEnd, cPartStart+SIZE_GC_INVOKEALL-1);

            Set<PartitionAwareLong> setKeys = instantiateKeySet(nPid, cPartStart, cPartEnd);
            // Failures are reported to the continuation, which rewinds the last-GC mark to this
            // chunk's start so it is retried on a later pass.
            AsynchronousProcessor agent = f_control.instantiateProcessor(EnvelopeRemoveProcessor.INSTANCE, nPid,
                    null, new GCErrorContinuation<RuntimeException>(nPid, cPartStart));
            f_control.getEnvelopeCache()
                    .invokeAll(setKeys, agent);
            // Only modify the last GC mapping entry if the cStart was continuous from that entry
            if (cPartStart == 0 || !f_mapLastGC.containsKey(nPid) || cPartStart-1 == f_mapLastGC.get(nPid))
                {
                f_mapLastGC.put(nPid, cPartEnd);
                }
            }
        }

    // ----- inner class: GCErrorContinuation -------------------------------

    /**
     * A {@link Continuation} that handles specific failures that need processing when using the
     * EnvelopeRemoveProcessor.
     */
    private class GCErrorContinuation<T extends Throwable>
            implements Continuation<T>
        {
        public GCErrorContinuation(int nPid, long cStart)
            {
            f_nPid = nPid;
            f_cStart = cStart;
            }

        @Override
        public void proceed(T t)
            {
            // reset the last GC'ed id so that the range starting from cStart is collected again
            if (!f_mapLastGC.containsKey(f_nPid) || f_cStart <= f_mapLastGC.get(f_nPid))
                {
                resetLastGC(f_nPid, f_cStart);
                }
            CacheFactory.log(Base.printStackTrace(t), CacheFactory.LOG_ERR);
            }

        // ----- data members -----------------------------------------------

        private final int f_nPid;

        private final long f_cStart;
        }

    // ----- Daemon methods -------------------------------------------------

    @Override
    public void run()
        {
        Federation federation = f_control.getFederation();
        EnvelopeSequence sequence = f_control.getEnvelopeSequence();

        Map<Integer, ParticipantTracker[]> mapPartitionTracker = f_control.getReplicationStatus().getParticipantTrackerMap();

        while (!isStopping())
            {
            try
                {
                // One GC pass runs per second.
                Blocking.sleep(1000);
                }
            catch (InterruptedException e)
                {
                // Clears the interrupt status, then stops the daemon and ends the loop.
                Thread.interrupted();
                stop();
                return;
                }

            for (Map.Entry<Integer, ParticipantTracker[]> entry : mapPartitionTracker.entrySet())
                {
                // break if daemon stopping
                if (isStopping())
                    {
                    return;
                    }
                int nPid = entry.getKey();
                // Unowned partitions are skipped and their last-GC mark is left unchanged.
                if (!f_control.isPartitionOwned(nPid))
                    {
                    if (JournalTrace.isEnabled())
                        {
                        JournalTrace.log(String.format("partition %s|skipping GC as partition may no longer be owned", nPid), 7);
                        }
                    continue;
                    }

                // initialize values for the latest processed/sent/ack
                long nProcessed       = -1;
                long nSent            = -1;
                long nAck             = -1;

                // get the latest gc'ed id
                Long LlastGC = f_mapLastGC.get(nPid);
                // With no recorded mark, -1 makes the first collection start at id 0.
                long nLastGC = LlastGC==null ? -1L : LlastGC;

                int cInactive = 0;
                int cActive = 0;
                // get the minimum of processed/sent/ack for each active (running || offline) participant.
                // if no participant is active (all are failed/shutdown), clean until the latest committed sequence
                // id in the partition.
                ParticipantTracker[] aTracker = entry.getValue();
                // Tracker index i is the participant index passed to findParticipant.
                for (int i=0; i< aTracker.length; i++)
                    {
                    String sParticipant = federation.findParticipant(i).getName();
                    DestinationController controller = f_control.getController(sParticipant);
                    // Participants without a controller count as neither active nor inactive; if
                    // all lack one, nProcessed stays -1 and nothing is collected.
                    if (controller!=null)
                        {
                        if (!controller.isStopped() && !controller.isFailed())
                            {
                            ParticipantTracker tracker = aTracker[i];
                            // The first active participant seeds the values, and later ones lower
                            // them, so the slowest active participant bounds the GC.
                            if (cActive==0)
                                {
                                nProcessed = tracker.getLastProcessed();
                                nSent      = tracker.getLastSent();
                                nAck       = tracker.getAck();
                                }
                            else
                                {
                                nProcessed = Math.min(nProcessed, tracker.getLastProcessed());
                                nSent      = Math.min(nSent, tracker.getLastSent());
                                nAck       = Math.min(nAck, tracker.getAck());
                                }
                            cActive++;
                            }
                        else
                            {
                            cInactive++;
                            }
                        }
                    }

                // max id to be GC'ed processed by all the active participants
                long nMaxGC = Math.min(nAck, nSent);
                // nProcessed == -1 will indicate that the controllers are still initializing
                if (cActive==0 && cInactive>0)
                    {
                    // all participants are either failed or stopped, none are running.
                    // use the latest committed id as the max GC. Since the id is assigned and serialized
                    // before a put is replicated locally or securely enqueued for processing by a remote participant,
                    // nCommitted is the highest id that can be safely GC'ed in the envelopes without affecting
                    // a offline participant in the future.
                    long nLastCommitted = sequence.getLatestCommitted(nPid);
                    if (nLastCommitted > nLastGC)
                        {
                        // Collects from just after the mark up to the committed id, e.g. mark -1
                        // and committed 500 gives 0..500.
                        gc(nPid, nLastGC + 1,  nLastCommitted);
                        }
                    }
                else if (nProcessed>=1 && nMaxGC>nLastGC)
                    {
                    // The limit is the lower of ack and sent, e.g. ack 120, sent 150 and mark 99
                    // collects ids 100..120.
                    gc(nPid, nLastGC + 1, nMaxGC);
                    }
                }
            }
        }

    // ----- data members ---------------------------------------------------
    /**
     * The service control.
     */
    private final FederatedCacheControl f_control;

    /**
     * The mapping used to keep track of the last GC'ed id for each partition.
     */
    private final ConcurrentMap<Integer, Long> f_mapLastGC = new ConcurrentHashMap<>();

    }
