package com.tangosol.internal.federation.service;

import com.oracle.coherence.common.base.Continuation;
import com.tangosol.internal.federation.journal.AckKey;
import com.tangosol.internal.federation.journal.ApplyProcessor;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.internal.federation.protocol.ReplicateMessage;
import com.tangosol.internal.federation.service.bus.DisconnectedException;
import com.tangosol.internal.federation.service.management.Origin;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.RequestPolicyException;
import com.tangosol.net.messaging.Message;
import com.tangosol.util.Base;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An invocation to process a given {@link ReplicateMessage}.
 */
public class ReplicateMessageHandler
        implements Runnable
    {
    /**
     * Handles one ReplicateMessage from one source participant. The continuation is meant to
     * receive exactly one ack; a null passed to it means no ack is sent.
     */
    public ReplicateMessageHandler(FederatedCacheControl control, ReplicateMessage request,
            Continuation<Message> continuation, int nPid, String sSrcParticipant)
        {
        f_control = control;
        f_origin = control.ensureOrigin(sSrcParticipant);
        f_request = request;
        f_continuation = continuation;
        f_nPid = nPid;
        f_sSrcParticipant = sSrcParticipant;
        f_errorHandler = new ErrorHandler();
        f_responseHandler = new ResponseHandler();
        f_observer = new ReplicationObserver();
        f_initiator = new ReplicationInitiator();
        }

    @Override
    public void run()
        {
        // start the replication, then record the request in the origin statistics
        f_initiator.proceed(null);
        // Request statistics are recorded only after every processor has been launched. A response
        // may already have gone out by then if processors completed during the launch.
        f_control.ensureOrigin(f_sSrcParticipant).updateStatsOnRequest(f_request);
        }

    // ----- inner class: ReplicationInitiator --------------------------------------------------------------
    /**
     * An initiator for the replication process. Because the replication is a three step process (resolve keyset,
     * invoke observable processor for each partition, respond), the first step is where the target partition is
     * determined for each key of the journal record. Therefore, each journal record would potentially be
     * broken up into multiple parts, and each part would be invoked separately.
     * One invocation is made per ack key.
     */
    protected class ReplicationInitiator
            implements Continuation<Void>
        {
        public void proceed(Void v)
            {
            BackingMapManagerContext ctx = f_control.getBackingMapManager().getContext();
            // This set spans all records of the request. Caches named by earlier records are
            // ensured again for each later record.
            Set<String> setCache = new HashSet<>();
            long nfirstAvailableId = f_request.getFirst().getLong();
            PartitionStreamId streamId = f_request.getPartitionStreamId();

            // -1 means no record has been seen yet. Record ids are expected to be non-negative, or
            // the first-record check below would misfire.
            long nPrevRecordId = -1;

            // Once cleared for one entry, this stays false for every later record in this request.
            // Records already launched keep the true value they were given.
            boolean fGapRecoveryEnabled = f_origin.isPartitionCountMatch();
            for (Map.Entry<PartitionAwareLong, JournalRecord> recordEntry : f_request.getRecords())
                {
                PartitionAwareLong key    = recordEntry.getKey();
                long               nRecordId  = key.getLong();

                if (nPrevRecordId == -1)
                    {
                    // set the previous to be the "first" on the initial record; this way we can start at that
                    // position instead of losing the first record otherwise.
                    nPrevRecordId = nRecordId;
                    }

                // Pt -> the set of journal entries for that partition, per source partition:
                // i.e.
                // R4
                // __e1 -> [Ap0]
                // __e2 -> [Be2e6]
                // __e3 -> [Ce3e9]
                // will become
                // key: A, S0, T4
                //     e1
                // key: B, S2, T4
                //     e2
                // key: C, S3, T4
                //     e3
                Map<AckKey, Set<JournalRecordEntry>> mapRecords = new HashMap<>();

                // iterate over the set of journal entries; will be [Ap0], [Be2e6], [Ce3e9] in the example
                for (JournalRecordEntry entry : recordEntry.getValue().getEntrySet())
                    {
                    // Based on the key in the journal entry, figure out the target partition
                    int       nPidTarget    = ctx.getKeyPartition(entry.getBinaryKey());
                    // The source partition comes from the record key, so it is the same for every
                    // entry of this record. Only the target partition varies.
                    int       nPidSrc       = key.getPartitionId();
                    // Entries of one record that share source partition, participant and target
                    // partition go into a single processor. Three entries on two target partitions
                    // give two invocations.
                    AckKey    keyAck        = new AckKey(nPidSrc, f_sSrcParticipant, nPidTarget);

                    // a source partition that differs from the target partition means the partition counts
                    // do not match, in which case gap recovery cannot be used
                    if (nPidSrc != nPidTarget && fGapRecoveryEnabled)
                        {
                        // though we initially detected a matching partition count, we've now determined that is not
                        // the case
                        f_origin.partitionCountMismatchDetected();
                        fGapRecoveryEnabled = false;
                        }

                    // Add this journal entry to the set of journal entries for this partition (keyed by ack key)
                    Set<JournalRecordEntry> setRecordEntry = mapRecords.get(keyAck);
                    if (setRecordEntry == null)
                        {
                        setRecordEntry = new HashSet<>();
                        mapRecords.put(keyAck, setRecordEntry);
                        }
                    setRecordEntry.add(entry);
                    String sCache = entry.getDestCacheName();
                    if (!setCache.contains(sCache))
                        {
                        setCache.add(sCache);
                        }
                    }

                // make sure all destination caches exist
                for (String sCache : setCache)
                    {
                    // Caches are ensured before any processor for this record is launched, so a
                    // processor never targets a cache that has not been ensured.
                    f_control.ensureUserCache(sCache);
                    }

                if (JournalTrace.isEnabled())
                    {
                    JournalTrace.log(String.format("partition %d|Launching %d ApplyProcessor(s) for record id %s",
                            key.getPartitionId(), mapRecords.size(), nRecordId), 7);
                    }

                // Each launch is counted before its invoke. If the processor completes straight
                // away, the completed count then never passes the launched count.
                for (Map.Entry<AckKey, Set<JournalRecordEntry>> entry : mapRecords.entrySet())
                    {
                    // invoke an ApplyProcessor for each ack key on the journal record ack cache
                    f_observer.processorLaunched();
                    // The invocation is keyed by the ack key, so it runs against the partition
                    // owning that key in the ack cache. Its result arrives later through the
                    // observer, and its failure through the error handler.
                    f_control.getJournalRecordAckCache().invoke(entry.getKey(),
                        f_control.instantiateProcessor(
                            new ApplyProcessor(key, new JournalRecord(entry.getValue()), f_sSrcParticipant, streamId,
                                    nfirstAvailableId, nPrevRecordId, fGapRecoveryEnabled),
                            f_nPid, f_observer, f_errorHandler));
                    }

                nPrevRecordId = nRecordId;
                }

            // This must follow the loop: until it runs, the observer will not respond even if
            // every launched processor has already completed. When the request held no entries,
            // nothing was launched and no response is sent from here.
            f_observer.launchCompleted();
            }
        }
    // ----- inner class: ReplicationObserver  --------------------------------------------------------------
    /**
     * The observer that accumulates the data generated by an ApplyProcessor when it is applied to a cache. Once
     * all processors have been executed, this observer then aggregates all the data in the map (specifically the
     * record id -&gt; replication response) into a single record, which determines the overall state and ack
     * recorded in the resulting response message that will be sent back to the remote cluster.
     */
    protected class ReplicationObserver
            implements Continuation<Map>
        {
        // ----- Continuation methods ------------------------------------------------------------------------
        /**
         * Handler to deal with the responses from each of the processors that was applied. Iterate over the responses
         * and track which is the most advanced. Once all of the processors have responded,
         * determine which was the most advanced one and produce the final response (the most encapsulating).
         * @param mapResult The result of all the processors.
         */
        public synchronized void proceed(Map mapResult)
            {
            try
                {
                List<ApplyProcessor.Result> listResults = m_listResults;
                Collection<ApplyProcessor.Result> colResults = mapResult.values();

                for (ApplyProcessor.Result result : colResults)
                    {
                    listResults.add(result);
                    }

                // A response needs two things: every launched processor has completed, and
                // launching has finished. Whichever of this method and launchCompleted sees both
                // conditions first responds.
                if (++m_cCompleted == m_cLaunched && m_fAllLaunched)
                    {
                    respond();
                    }
                }
            catch (Exception e)
                {
                // Failures while collecting results or responding are turned into an error or
                // retry response. The response flag keeps a second response from being sent.
                f_errorHandler.proceed(e);
                }
            }

        /**
         * Record that a processor has been launched.
         */
        protected synchronized void processorLaunched()
            {
            ++m_cLaunched;
            }

        /**
         * Record that all processors have been launched, responding if they have all completed.
         */
        protected synchronized void launchCompleted()
            {
            try
                {
                m_fAllLaunched = true;
                // The launched-count check keeps a request with no processors from responding
                // here.
                if (m_cLaunched > 0 && m_cCompleted == m_cLaunched)
                    {
                    respond();
                    }
                }
            catch (Exception e)
                {
                f_errorHandler.proceed(e);
                }
            }

        /**
         * The response reports the result with the highest last ack. On equal acks the earliest
         * collected result wins. Example: acks 5, 9, 9 pick the first 9.
         */
        private void respond()
            {
            // all partitions have responded
            ApplyProcessor.Result finalResult = null;
            // iterate all results to determine which is the one with the largest ack
            for (ApplyProcessor.Result result : m_listResults)
                {
                if (finalResult == null)
                    {
                    finalResult = result;
                    }
                else if (finalResult.getLastAck() < result.getLastAck())
                    {
                    finalResult = result;
                    }
                }

            // all processors have executed; send the response
            f_responseHandler.proceed(finalResult);
            }

        // ----- data members ---------------------------------------------------------------------------
        /**
         * The count of the processors launched so far.
         */
        protected int m_cLaunched;

        /**
         * Whether all processors have been launched.
         */
        protected boolean m_fAllLaunched;

        /**
         * The count of the processors applied so far.
         */
        protected int m_cCompleted;

        /**
         * The list of results from the processors.
         */
        protected List<ApplyProcessor.Result> m_listResults = new ArrayList<ApplyProcessor.Result>();
        }

    // ----- inner class: ResponseHandler -----------------------------------------

    /**
     * A Continuation that handles an acknowledged {@link ApplyProcessor}.
     */
    protected class ResponseHandler
            implements Continuation<ApplyProcessor.Result>
        {
        // ----- Continuation methods ------------------------------------------------------------------------

        /**
         * Send the final response message to the remote cluster with the ack from the result.
         * @param result The result containing an ack.
         */
        public void proceed(ApplyProcessor.Result result)
            {
            try
                {
                // Results and errors can arrive on different threads. The flag keeps at most one
                // ack going back per request.
                if (!m_fResponseSent)
                    {
                    final ReplicateAckMessage response = instantiateReplicateResponse();

                    response.setAction(result.getAction());
                    response.setLastAck(result.getLastAck());

                    f_continuation.proceed(response);
                    // The flag is set only after the continuation succeeds. If sending throws, the
                    // error handler still sees no response sent and can answer instead.
                    m_fResponseSent = true;

                    JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_SENT
                            , f_nPid, f_sSrcParticipant, () -> response.toString());

                    f_control.ensureOrigin(f_sSrcParticipant).updateStatsOnResponse(response);
                    }
                else if (JournalTrace.isEnabled())
                    {
                    JournalTrace.trace(JournalTrace.Event.RESPONSE_ALREADY_SENT
                            , f_nPid, f_sSrcParticipant, () -> f_request.toString());
                    }
                }
            catch (Exception e)
                {
                f_errorHandler.proceed(e);
                }
            finally
                {
                // The pending count is decremented on every call, including when the response had
                // already been sent.
                f_control.decrementPendingRecordCount();
                }
            }
        }

    // ----- inner class: ErrorHandler --------------------------------------------------------------------

    /**
     * An error handler for a replication processor call.
     */
    protected class ErrorHandler
            implements Continuation<Throwable>
        {
        // ----- Continuation methods ------------------------------------------------------------------------

        /**
         * Send an error or retry response for the request, unless a response was already sent.
         * @param t The error that occurred.
         */
        public void proceed(Throwable t)
            {
            // the source endpoint is gone; there is nobody to respond to
            if (t instanceof DisconnectedException)
                {
                // Send nothing back because the source endpoint is gone. This path returns before
                // the try, so the finally below does not decrement a second time.
                JournalTrace.log("EndPoint source for ReplicateMessage was disconnected; discarding ReplicateAckMessage", 7);
                f_continuation.proceed(null);
                f_control.decrementPendingRecordCount();
                return;
                }

            try
                {
                if (!m_fResponseSent)
                    {
                    ReplicateAckMessage response = instantiateReplicateResponse();

                    if (t instanceof RequestPolicyException)
                        {
                        // the service is in a requestPolicy that doesn't allow us to send
                        // a request to any other service member
                        JournalTrace.log(
                                String.format("partition %d|Sending %s response to %s."
                                        + " Exception caught while processing request %s: ", f_nPid,
                                        ReplicateAckMessage.Action.RETRY, f_sSrcParticipant, f_request)
                                        + Base.printStackTrace(t), 7);

                        // A retry acks the request's first record id. Example: a request starting
                        // at 40 gets a RETRY with last ack 40, so nothing in it is counted as
                        // applied.
                        response.setAction(ReplicateAckMessage.Action.RETRY);
                        response.setLastAck(f_request.getFirst().getLong());
                        }
                    else
                        {
                        // something bad happened. As we want to continue processing other messages,
                        // we respond by setting the error into the ack and NOT
                        // incrementing the ack.
                        String sMessage = String.format("partition %d|Exception %s caught while processing request %s: ",
                                f_nPid, t, f_request) + Base.printStackTrace(t);
                        CacheFactory.log(sMessage, CacheFactory.LOG_ERR);

                        // No last ack is set here, so the error response does not move the ack
                        // forward. Later messages can still be processed.
                        response.setError(t);

                        // record in management layer
                        f_origin.incrementErrorRequests();
                        f_origin.setReplicateMessageLastException(Instant.ofEpochMilli(Base.getSafeTimeMillis())
                                + ": " + sMessage);
                        }

                    f_continuation.proceed(response);
                    // Set only after the continuation accepted the response, matching the response
                    // handler.
                    m_fResponseSent = true;
                    }
                else if (JournalTrace.isEnabled())
                    {
                    JournalTrace.trace(JournalTrace.Event.RESPONSE_ALREADY_SENT
                            , f_nPid, f_sSrcParticipant, () -> f_request.toString());
                    }
                }
            catch (DisconnectedException e)
                {
                JournalTrace.log("EndPoint source for ReplicateMessage was disconnected; discarding ReplicateAckMessage", 7);
                // The endpoint went away while the response was being sent, so nothing is sent
                // back.
                f_continuation.proceed(null);
                }
            catch (Exception e)
                {
                CacheFactory.log(Base.printStackTrace(e), CacheFactory.LOG_ERR);
                // Any other failure while building or sending the response ends with no response
                // rather than a second attempt.
                f_continuation.proceed(null);
                }
            finally
                {
                // Runs on every path except the disconnect return above, including when a response
                // had already been sent.
                f_control.decrementPendingRecordCount();
                }
            }
        }

    // ----- internal -------------------------------------------------------------------------------------

    /**
     * Instantiate the basic response to the request.
     * @return the basic response to the request.
     */
    protected ReplicateAckMessage instantiateReplicateResponse()
        {
        ReplicateMessage request = f_request;

        // The factory is looked up by the request's endpoint, so the ack is created for the
        // endpoint the request came from.
        ReplicateAckMessage response = (ReplicateAckMessage) f_control.getEndPointManager().getMessageFactory(request
                .getEndPoint()).createMessage(ReplicateAckMessage.TYPE_ID);

        response.applyReplicateRequest(request);
        return response;
        }

    // ----- Object methods -------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "ReplicateMessageHandler{" +
                "request=" + f_request +
                '}';
        }


    // ----- data members ---------------------------------------------------------------------------------

    /**
     * The message originator.
     */
    private final Origin f_origin;

    /**
     * The control for the service.
     */
    private final FederatedCacheControl f_control;

    /**
     * The request message.
     */
    private final ReplicateMessage f_request;

    /**
     * Continuation for the response.
     */
    private final Continuation f_continuation;

    /**
     * The participant the request came from.
     */
    private final String f_sSrcParticipant;

    /**
     * The partition id.
     */
    private final int f_nPid;

    /**
     * The continuation used to respond to an error.
     */
    private final Continuation<Throwable> f_errorHandler;

    /**
     * The continuation used to respond to a response to the observed result from the aggregated processors.
     */
    private final Continuation<ApplyProcessor.Result> f_responseHandler;

    /**
     * The continuation used to respond once all of the processors have completed.
     */
    private final ReplicationObserver f_observer;

    /**
     * The continuation used to initiate the journal replication
     */
    private final Continuation<Void> f_initiator;

    /**
     * Used to track whether or not the response was already sent.
     */
    private volatile boolean m_fResponseSent;
    }
