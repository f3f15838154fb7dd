package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.journal.SyncRequest;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.net.events.federation.FederatedConnectionEvent;
import com.tangosol.net.events.federation.FederatedPartitionEvent;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;

import java.time.Instant;

/**
* Class responsible for handling a ReplicateAckMessage.
* <br><br>
* This message is sent by the federation participant each time it processes a journal batch.
* Upon handling this message the replication source relays the ack to its
* DestinationController's dispatcher maintained for this participant.
* Subsequently a new ReplicateMessage, if pending, can be processed.
*/
public class ReplicateAckMessageHandler
        implements Runnable
    {
    /**
     * Create an instance of a ReplicateAckMessageHandler.
     *
     * @param control  the {@link FederatedCacheControl}
     * @param message  the {@link ReplicateAckMessage}
     */
    public ReplicateAckMessageHandler(FederatedCacheControl control, ReplicateAckMessage message)
        {
        f_control   = control;
        f_message   = message;
        }

    // ----- ReplicateAckMessageHandler methods -----------------------------

    /**
     * The work this Runnable does.
     */
     @Override
     public void run()
        {
        String               sParticipant = f_message.getParticipantName();
        PartitionAwareLong   last         = f_message.getLast();
        // The partition comes from the last record id of the acknowledged batch.
        int                  nPid         = last.getPartitionId();

        // The ack is dropped before any state changes: no timestamp, no statistics and no
        // acked-message count are recorded.
        if (!f_control.isPartitionOwned(nPid) || sParticipant == null)
            {
            JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_IGNORED, nPid, sParticipant, null);
            return;
            }

        // Read now, before any deferred ack runs, so the scans below cover exactly this batch. For
        // example, a local last ack of 10 and a last id of 13 scan ids 11, 12 and 13.
        long                 nLocalLastAck = f_control.getReplicationStatus().getLastAck(sParticipant, nPid);
        DestinationController controller     = f_control.ensureController(sParticipant);
        ReplicateAckMessage.Action action         = f_message.getAction();
        Throwable            t                = f_message.getError();

        // the time we heard from the participant is set as soon as it answers
        // that way we can quickly detect unresponsive participants
        controller.setLastAckTimestamp(Base.getLastSafeTimeMillis());

        // process the replication
        if (t != null && action != ReplicateAckMessage.Action.RETRY)
            {
            // error response
            CacheFactory.log(String.format(
                            "Participant %s reported Exception %s while performing replication: ", sParticipant, t)
                            + Base.printStackTrace(t), CacheFactory.LOG_ERR);

            // This path is taken only for an error without RETRY; an error that carries RETRY
            // falls through to the retry case below.
            f_control.getDispatcher().dispatchFederatedConnectionEvent(
                         FederatedConnectionEvent.Type.ERROR, sParticipant);
            controller.incrementErrorResponses();

            // check if it was a replicateAll(...) request
            NamedCache cacheEnv = f_control.getEnvelopeCache();
            // Either the last envelope of the batch is a sync request or the controller already
            // flags replicateAll for the partition; only then is the range scanned for failed sync
            // requests.
            if (SyncRequest.isSyncRequest(cacheEnv.get(last)) || controller.isReplicateAll(last.getPartitionId()))
                {
                controller.updateReplicateAllTime();

                // look through the envelope cache and find the potentially problematic
                // replicateAll(...) requests
                for (long i = nLocalLastAck + 1L; i <= last.getLong(); i++)
                    {
                    if (SyncRequest.isSyncRequest(cacheEnv.get(new PartitionAwareLong(nPid, i))))
                        {
                        controller.incrementReplicateAllPartitionErrors();
                        String sMessage = String.format("Participant %s at %s reported Exception %s while performing replicateAll: ",
                                sParticipant, Instant.ofEpochMilli(Base.getSafeTimeMillis()), t)
                                + Base.printStackTrace(t);
                        controller.setReplicateAllLastException(sMessage);
                        f_control.emitNotification(FederatedCacheControl.NOTIFY_REPLICATE_ALL_ERROR_RESPONSE, sParticipant, sMessage);
                        }
                    }
                }

            // update the replication ack progress; register a runnable
            // with the controller to delay acting on this ack but avoid blocking the dispatcher thread
            controller.addRunnable(() -> f_control.getReplicationStatus().ack(sParticipant, last));
            // Returning here skips the batch timing statistics and the acked-message count below,
            // so error responses are not counted as acked.
            return;
            }
        // else - success or partial success response

        // update timing statistics associated with this batch
        long cPendingMillis   = f_message.getBatchPendingMillis();
        long cApplyMillis     = f_message.getApplyDurationMillis();
        // Apply time is subtracted before recording. For example, sent at 1000, received at 1250
        // with 100 ms apply gives 150 ms round trip.
        long cRoundtripMillis = f_message.getReceivedTimestamp() - f_message.getRequestSentTime();
        controller.incrementPendingMillisCount(cPendingMillis);
        controller.incrementJRcordsApplyMillisCount(cApplyMillis);
        controller.incrementRoundTripMillisCount(cRoundtripMillis - cApplyMillis);

        switch (action)
            {
            // No ack is recorded. Sent and processed indexes go back to the last ack and only this
            // partition is re-notified, with sending delayed.
            case RETRY:
                // do not advance the replication progress indexes; just force the next attempt to burst
                // register a runnable with the controller to delay acting on this ack but avoid blocking the dispatcher thread
                controller.addRunnable(() ->
                    {
                    JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, nPid, sParticipant,
                                () -> String.format("retry requested for record ids %d - %d", f_message.getLastAck(),
                                last.getLong()));
                        // part of recovery procedure:
                        // we should reset the sent index AND the processed index, in case we are trying to recover
                        // from a stalled state where the subscriber requests a large number of retries
                        f_control.getReplicationStatus().resetParticipantToLastAck(sParticipant, nPid);
                        PartitionSet parts = f_control.instantiatePartitionSet();
                        parts.add(nPid);

                        // kick off another replication attempt for the required partition
                        controller.notifyPending(parts);
                        controller.delaySending();
                    });
                break;
            case ACCEPTED:
                // per-partition replicateAll event
                NamedCache cacheEnv = f_control.getEnvelopeCache();
                // Counts each sync request in the acknowledged range as processed for this
                // partition.
                if (SyncRequest.isSyncRequest(cacheEnv.get(last)) || controller.isReplicateAll(last.getPartitionId()))
                    {
                    controller.updateReplicateAllTime();
                    for (long i = nLocalLastAck + 1L; i <= last.getLong(); i++)
                        {
                        if (SyncRequest.isSyncRequest(cacheEnv.get(new PartitionAwareLong(nPid, i))))
                            {
                            controller.incrementReplicateAllProcessed(nPid);
                            }
                        }
                    }

                // The range is scanned again only when SYNCED has a subscriber, so envelope
                // lookups are avoided otherwise. One SYNCED event is raised for each sync request
                // found.
                if (f_control.getDispatcher().isSubscribed(FederatedPartitionEvent.Type.SYNCED))
                    {
                    for (long i = nLocalLastAck + 1L; i <= last.getLong(); i++)
                        {
                        if (SyncRequest.isSyncRequest(cacheEnv.get(new PartitionAwareLong(nPid, i))))
                            {
                            // TODO - add a possibility to detect that a replicateAll error has taken place
                            // TODO - and it is not synced state
                            f_control.dispatchFederatedPartitionEvent(
                                                    FederatedPartitionEvent.Type.SYNCED, nPid, sParticipant);
                            }
                        }
                    }
                controller.addRunnable(() -> f_control.getReplicationStatus().ack(sParticipant, last));
                break;
            case SKIPPED:
                // advance the replication indexes; schedule processing the skip action;
                // register a runnable with the controller
                // to delay acting on this ack but avoid blocking the dispatcher thread
                long nLastAck = f_message.getLastAck();
                // Uses the message's own last-ack id rather than the batch's last id. Processed
                // and sent indexes are advanced before the ack so that all three agree.
                controller.addRunnable(() ->
                    {
                    JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, nPid, sParticipant,
                                () -> String.format("skip message id = %d", nLastAck));
                    JournalReplicationStatus repStatus = f_control.getReplicationStatus();
                    repStatus.advanceLastProcessed(sParticipant, nPid, nLastAck);
                    repStatus.advanceLastSent(sParticipant, nPid, nLastAck);
                    // update the replication status
                    repStatus.ack(sParticipant, new PartitionAwareLong(nPid, nLastAck));
                    });
                break;
            // A stale partition stream is logged as an error but the batch is still acked, so
            // replication progress moves on.
            case STALE:
                // we have sent a message for a stale partition set
                // log it and acknowledge the batch
                CacheFactory.log(String.format("partition %d|%s|stale partition stream id reported by participant %s",
                        nPid, JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, sParticipant), CacheFactory.LOG_ERR);
                // register a runnable with the controller to delay acting on this ack but avoid blocking the dispatcher thread
                controller.addRunnable(() -> f_control.getReplicationStatus().ack(sParticipant, last));
                break;
            // No ack is queued, so progress for this partition does not advance; the controller
            // and service are put into error.
            case REJECTED:
                // this is a fatal error: replication rejected by participant
                String sErr = String.format("partition %d|%s|rejected by participant %s",
                        nPid, JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, sParticipant);
                CacheFactory.log(sErr, CacheFactory.LOG_ERR);
                controller.onError(sErr);
                f_control.notifyError(sErr);
                break;
            // Any unrecognised action is handled like REJECTED: logged, with no ack, and the error
            // raised.
            default:
                // we can't handle this action
                sErr = String.format("partition %d|%s|unknown action %s from participant %s",
                        nPid, JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, action, sParticipant);
                CacheFactory.log(sErr, CacheFactory.LOG_ERR);
                controller.onError(sErr);
                f_control.notifyError(sErr);
                break;
            }
        // record received acks regardless of the outcome
        controller.incrementMsgsAckedCount();
        }

    // ----- Data members ---------------------------------------------------

    /**
     * This service's control.
     */
    private final FederatedCacheControl f_control;

    /**
     * The corresponding replication message request from the participant.
     */
    protected final ReplicateAckMessage f_message;
    }
