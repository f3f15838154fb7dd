package com.tangosol.internal.federation.service.destination;

import com.tangosol.coherence.config.ResolvableParameterList;
import com.tangosol.config.expression.Parameter;
import com.tangosol.internal.federation.FederationManager;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.bus.DisconnectedException;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.internal.federation.util.StreamingPercentiles;
import com.tangosol.internal.util.DefaultDaemonPoolDependencies;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Guardian;
import com.tangosol.net.Member;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.events.internal.InterceptorManager;
import com.tangosol.net.management.Registry;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;
import com.tangosol.util.fsm.AnnotationDrivenModel;
import com.tangosol.util.fsm.Event;
import com.tangosol.util.fsm.ExecutionContext;
import com.tangosol.util.fsm.FiniteStateMachine;
import com.tangosol.util.fsm.Instruction;
import com.tangosol.util.fsm.NonBlockingFiniteStateMachine;
import com.tangosol.util.fsm.annotations.OnEnterState;
import com.tangosol.util.fsm.annotations.OnExitState;
import com.tangosol.util.fsm.annotations.Transition;
import com.tangosol.util.fsm.annotations.Transitions;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Notification;

/**
 * The DestinationController manages sending data
 * to a single destination for a single participant.
 *
 */
public class DestinationController
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Constructs a DestinationController given the cache control and participant.
     *
     * @param control         the {@link FederatedCacheControl} for the cache service on the owner
     * @param participant     the {@link Participant}
     *
     */
    public DestinationController(FederatedCacheControl control,
                                 Participant          participant)
        {
        // Construction order matters. Every field the Model's state handlers touch is assigned
        // before the state machine is created and started at the end of this constructor.
        f_control         = control;
        f_repStatus       = control.getReplicationStatus();
        f_destination     = new Destination();
        f_participant     = participant;
        f_nMaxBandwidth   = f_participant.getMaxBandwidth();
        f_participantType = f_participant.getType();
        // Built from the participant's maximum bandwidth in bytes per second. A negative value
        // switches limiting off inside BandwidthControl.
        f_bandwidthControl = new BandwidthControl(f_nMaxBandwidth);
        f_cSendTimeoutMillis = participant.getSendTimeoutMillis();
        // The sender shares this controller's BandwidthControl, so bytes it records count toward
        // the same one-second window that enterSending and getYieldingTime consult.
        f_sender = new DestinationSender(new DestinationSender.DefaultDependencies().setControl(control)
                                                                  .setParticipant(participant)
                                                                  .setBatchSize(participant.getBatchEntryCount())
                                                                  .setSendTimeoutMillis(f_cSendTimeoutMillis)
                                                                  .setBandwidthControl(f_bandwidthControl));

        // The pending set starts out empty rather than null, because sendPendingPartitions asserts
        // that it is never null once the machine runs.
        f_atomicPartsPending.set(control.instantiatePartitionSet());

        String sParticipantName = participant.getName();
        String sServiceName     = control.getCacheServiceName();
        String sControllerName  = DestinationController.class.getSimpleName();
        // Names the daemon pool's thread group, for example "DistributedCache:Sender[site2]" for
        // service "DistributedCache" and participant "site2".
        String sDaemon          = sServiceName + ":Sender[" + sParticipantName + ']';

        DefaultDaemonPoolDependencies deps = new DefaultDaemonPoolDependencies();

        // The cache service must implement Guardian for this cast to succeed; it is handed to the
        // daemon pool as its guardian.
        deps.setGuardian((Guardian) control.getCacheService());
        deps.setName(sServiceName + ':' + sControllerName + '[' + sParticipantName + ']');
        deps.setThreadGroup(new ThreadGroup(sDaemon));

        InterceptorManager manager = control.getBackingMapManager()
                .getCacheFactory()
                .getResourceRegistry()
                .getResource(InterceptorManager.class);

        // Lets interceptors configured for the participant resolve "service-name" to this cache
        // service's name.
        ResolvableParameterList parameters = new ResolvableParameterList();

        parameters.add(new Parameter("service-name", sServiceName));

        manager.registerEventInterceptors(participant.getEventInterceptorBuilders(), parameters);

        // Each task the machine runs is bounded by the participant's send timeout. All tasks carry
        // one associated key built from the service and participant names, e.g.
        // "Associated-Key:DistributedCache:site2".
        f_fsm = new NonBlockingFiniteStateMachine<>(sControllerName,
                new AnnotationDrivenModel<>(State.class, new Model()),
                State.INITIAL,
                deps,
                false,
                new NonBlockingFiniteStateMachine.DefaultTaskDependencies()
                        .setExecutionTimeoutMillis(f_cSendTimeoutMillis)
                        .setAssociatedKey("Associated-Key:" + sServiceName + ':' + sParticipantName));

        // After starting, the machine sits in INITIAL. Nothing connects until send(),
        // Destination.start() or a START command requests the STARTING transition.
        f_fsm.start();

        }

    // ----- accessors ------------------------------------------------------

    /**
     * Called when the endpoint to the destination is disconnected.
     */
    public void onEndpointDisconnected()
        {
        // Every state listed as a source of the DISCONNECTED transition goes on to CONNECT_WAIT
        // and then reconnects. READY, PAUSED, STOPPED and ERROR are not among those sources.
        f_fsm.process(DISCONNECTED_TRANSITION);
        }

    /**
     * Called when the backlog has reached an excessive level.
     */
    public void onBacklogExcessive()
        {
        JournalTrace.log("Excessive backlog to destination " + getParticipant().getName()
                + " detected. Sending is suspended.", 9);
        // The flag is set before the transition so that enterYielding picks the 1000 ms backlog
        // wait, and enterSending keeps yielding until onBacklogNormal clears it.
        f_sender.setBacklogExcessive(true);
        f_fsm.process(YIELDING_TRANSITION);
        }

    /**
     * Called when the backlog has returned to normal levels
     */
    public void onBacklogNormal()
        {
        JournalTrace.log("Excessive backlog to destination " + getParticipant().getName()
                + " has been cleared. Sending resumed.", 9);
        // Cleared before moving to READY. Otherwise the SENDING state entered from READY would
        // still see the backlog flag and yield straight back.
        f_sender.setBacklogExcessive(false);
        f_fsm.process(READY_TRANSITION);
        }

    /**
     * Called when an error occurs.
     *
     * @param sDesc  an error description
     */
    @SuppressWarnings("unused")
    public void onError(String sDesc)
        {
        // Stored before the transition so enterError can log this description when the ERROR state
        // is entered.
        setErrorDescription(sDesc);
        f_fsm.process(ERROR_TRANSITION);
        }

    /**
     * Shuts down this DestinationController.
     */
    public void shutdown()
        {
        f_fsm.stop();
        }

    /**
     * Issues a send event to the FSM.
     */
    public void send()
        {
        // From INITIAL a send starts the destination. From any other state it asks for SENDING.
        State state = f_fsm.getState();

        switch (state)
            {
            case INITIAL:
                // start from initial
                f_destination.start();
                break;
            default:
                // Repeated send() calls may be coalesced into one SENDING request that keeps the
                // most recent event, instead of queuing one request per call.
                Event<State> event = new NonBlockingFiniteStateMachine.CoalescedEvent<>(SENDING_TRANSITION,
                        NonBlockingFiniteStateMachine.CoalescedEvent.Process.MOST_RECENT, this);
                f_fsm.process(event);
                break;
            }
        }

    /**
     * Notifies the DestinationController that there are pending partitions.
     *
     * @param parts  an {@link PartitionSet} of pending partitions
     */
    public void notifyPending(PartitionSet parts)
        {
        JournalTrace.trace(JournalTrace.Event.NOTIFY_PENDING, parts, f_destination.getName(), null);
        // Partitions are recorded before the send request so the SENDING pass it triggers already
        // sees them.
        addPending(parts);
        send();
        }

    /**
     * Adds a runnable.
     *
     * @param runnable  a runnable to process
     */
    @SuppressWarnings("unchecked")
    public synchronized void addRunnable(Runnable runnable)
        {
        // m_oRunnables holds null, a single Runnable or a List of them. It changes form only while
        // this object's monitor is held, here and in processRunnables.
        Object oRunnables = m_oRunnables;
        if (oRunnables == null)
            {
            m_oRunnables = runnable;
            }
        else if (oRunnables instanceof Runnable)
            {
            // A second runnable promotes the single reference to a list that keeps both, in
            // arrival order.
            List<Runnable> listRunnable;
            m_oRunnables = listRunnable = new ArrayList<>();
            listRunnable.add((Runnable) oRunnables);
            listRunnable.add(runnable);
            }
        else
            {
            ((List<Runnable>) oRunnables).add(runnable);
            }

        // Requests a SENDING pass, because stored runnables are only run from enterSending.
        send();
        }

    /**
     * Removes a partition from the pending partitions for the associated participant.
     *
     * @param nPid  the partition identifier
     */
    public void removePending(int nPid)
        {
        // There is nothing to remove while no set has been installed.
        if (f_atomicPartsPending.get() == null)
            {
            return;
            }

        PartitionSet partsCurrent;
        PartitionSet partsNew;
        // Copy-on-write: the shared set is never changed in place. A modified copy replaces it
        // only if no other thread swapped the set meanwhile; otherwise the loop retries against
        // the newer set.
        do
            {
            partsCurrent = f_atomicPartsPending.get();
            partsNew = new PartitionSet(partsCurrent);
            partsNew.remove(nPid);
            }
        while (!f_atomicPartsPending.compareAndSet(partsCurrent, partsNew));

        JournalTrace.trace(JournalTrace.Event.REMOVE_PENDING, nPid, getParticipant().getName(), null);
        }

    /**
     * Adds a set of partitions to the pending partitions for the associated participant without notifying the FSM.
     *
     * @param parts pending partition identifiers
     */
    public void addPending(PartitionSet parts)
        {
        PartitionSet partsCurrent;
        PartitionSet partsNew;

        do
            {
            partsCurrent = f_atomicPartsPending.get();
            // A null reference is replaced by a copy of the given partitions.
            if (partsCurrent == null)
                {
                partsNew = new PartitionSet(parts);
                }
            else
                {
                // Partitions that are already pending leave the set untouched and skip the trace.
                if (partsCurrent.contains(parts))
                    {
                    return;
                    }
                partsNew = new PartitionSet(partsCurrent);
                partsNew.add(parts);
                }
            }
        while (!f_atomicPartsPending.compareAndSet(partsCurrent, partsNew));

        JournalTrace.trace(JournalTrace.Event.PENDING_PARTITIONS, partsNew, getParticipant().getName(), null);
        }

    /**
     * Clears all pending partitions.
     */
    public void clear()
        {
        // Rolls the replication status back to its last committed position before the pending
        // partitions are dropped.
        resetToLastIssued();

        PartitionSet partsExisting = f_atomicPartsPending.get();
        if (partsExisting != null)
            {
            PartitionSet partsCleared;
            do
                {
                partsExisting = f_atomicPartsPending.get();
                assert partsExisting != null;
                // The replacement has the same partition count but holds no partitions, so later
                // adds and removes still work on a set of matching size.
                partsCleared = new PartitionSet(partsExisting.getPartitionCount());
                }
            while (!f_atomicPartsPending.compareAndSet(partsExisting, partsCleared));
            }
        }

    /**
     * Returns true if this {@link DestinationController} requires manual intervention.
     *
     * @return true if this {@link DestinationController} requires manual intervention
     */
    public boolean requiresManualIntervention()
        {
        final State state = f_fsm.getState();
        
        // These are exactly the three states that isStarted treats as not started.
        return state == State.PAUSED
                || state == State.STOPPED
                || state == State.ERROR;
        }

    /**
     * raise state.error notification to management system
     */
    protected void emitErrorStateNotification()
        {
        // No notification is emitted when the cluster has no management registry.
        Registry registry = getFederatedCacheControl().getCacheService().getCluster().getManagement();

        if (registry != null)
            {

            String sName = registry.ensureGlobalName(String.format("type=Federation,service=%s,subType=Destination,name=%s",
                    getFederatedCacheControl().getCacheServiceName(),
                    getParticipant().getName()));

            // The notification's source is the participant name, and its sequence number is always
            // 0.
            Notification note = new Notification(NOTIFY_ERROR_STATE, getParticipant().getName(), 0,
                                                 "This DestinationController has entered the Error state.");

            registry.getNotificationManager().trigger(sName, note);
            }
        }

    /**
     * Changes this {@link DestinationController}'s state in response to a received {@link StateChangeCommand}.
     *
     * @param cmd  a {@link StateChangeCommand} describing the state change
     */
    public void changeState(StateChangeCommand cmd)
        {
        StateChangeCommand.Action action = cmd.getAction();
        CacheFactory.log("Execute action '" + action.name() + "' on participant "
                + f_participant.getName(), CacheFactory.LOG_DEBUG);

        // START, STOP and PAUSE go through the Destination's transitions. FAIL goes through
        // onError, so the command's reason becomes the error description. Any other action is only
        // logged as a warning.
        switch (action)
            {
            case START:
                getDestination().start();
                break;
            case STOP:
                getDestination().stop();
                break;
            case PAUSE:
                getDestination().pause();
                break;
            case FAIL:
                onError(cmd.getReason());
                break;
            default:
                CacheFactory.log(String.format("Cannot execute action '%s' on participant %s",
                        action.name(), f_participant.getName()), CacheFactory.LOG_WARN);
            }
        }

    /**
     * Sends the current pending partitions.
     *
     * @return the {@link DestinationSender.Result} of sending the pending partitions
     */
    protected DestinationSender.Result sendPendingPartitions()
        {
        AtomicReference<PartitionSet> atomicSetPending = f_atomicPartsPending;
        PartitionSet partsPending;

        // Takes the whole pending set and leaves an empty one in its place in one atomic step.
        // Partitions added while the send runs collect in the new set rather than being lost or
        // sent twice.
        do
            {
            partsPending = atomicSetPending.get();
            assert partsPending != null;
            }
        while (!atomicSetPending.compareAndSet(partsPending, f_control.instantiatePartitionSet()));

        try
            {
            // The sender's remaining pending set replaces partsPending. If send throws,
            // partsPending still holds the whole taken set, so the finally block puts all of it
            // back.
            DestinationSender.Result result = f_sender.send(partsPending);
            partsPending = result.getPendingSet();
            return result;
            }
        finally
            {
            // Unsent partitions are merged back into whatever has accumulated since the swap,
            // again with a retrying compare-and-set. Example: {1,2,3} taken, {3} left unsent, {5}
            // added meanwhile, giving {3,5}.
            if (!partsPending.isEmpty())
                {
                // the current pending partitions have not been processed; replace them
                PartitionSet partsCurrent;
                PartitionSet partsResend;
                do
                    {
                    partsCurrent = atomicSetPending.get();
                    partsResend = new PartitionSet(partsCurrent);
                    partsResend.add(partsPending);
                    }
                while (!atomicSetPending.compareAndSet(partsCurrent, partsResend));
                }
            }
        }

    /**
     * Processes any {@link Runnable}s stored with {@link #addRunnable(Runnable)}.
     */
    @SuppressWarnings("unchecked")
    protected void processRunnables()
        {
        Object oRunnables;

        // The stored runnables are taken and cleared under the monitor but run outside it.
        // addRunnable is therefore never blocked by a running task, and anything added meanwhile
        // waits for the next pass.
        synchronized(this)
            {
            oRunnables = m_oRunnables;
            m_oRunnables = null;
            }

        if (oRunnables == null)
            {
            return;
            }

        if (oRunnables instanceof Runnable)
            {
            // A throwing runnable is dropped without logging so it cannot abort the SENDING
            // handler. In the list case the remaining runnables still run.
            try
                {
                ((Runnable) oRunnables).run();
                }
            catch (Throwable e)
                {
                }
            }
        else
            {
            for (Runnable runnable : (List<Runnable>)oRunnables)
                {
                try
                    {
                    runnable.run();
                    }
                catch (Throwable e)
                    {
                    }
                }
            }
        }

    /**
     * Resets the pending partitions to those pending acknowledgement in {@link JournalReplicationStatus}.
     *
     * @return true if any partitions were pending
     */
    protected boolean resetPending()
        {
        // Rolls the participant back to its last acknowledged position and requeues the partitions
        // that come back, so unacknowledged records are sent again after a connect.
        PartitionSet setPending = f_repStatus.resetParticipantToLastAck(getParticipant().getName());
        if (!setPending.isEmpty())
            {
            addPending(setPending);
            return true;
            }
        return false;
        }

    /**
     * Resets the participant in {@link JournalReplicationStatus} to its last committed position.
     */
    protected void resetToLastIssued()
        {
        f_repStatus.resetParticipantToLastCommitted(getParticipant().getName());
        }

    /**
     * Returns the amount of time to wait after transitioning to the
     * {@link State#YIELDING} state.
     *
     * @return the amount of time
     */
    protected long getYieldingTime()
        {
        // The checks run in priority order: backlog, exception delay, bandwidth limit, then time
        // since the last send.
        if (isBacklogExcessive())
            {
            // the backlog is excessive and the participant isn't keeping up
            return 1000L;
            }

        // compareAndSet also clears the flag, so one delaySending call yields the 2000 ms only
        // once.
        if (f_delaySend.compareAndSet(true, false))
            {
            // temporary yielding occurred due to an exception
            return 2000L;
            }

        // Example: if the bandwidth window began 300 ms ago, the wait is 700 ms. Once a full
        // second has passed, the max keeps the wait at 0.
        if (f_bandwidthControl.isYielding())
            {
            // wait until the beginning of the next second
            return Math.max(0, 1000 - (Base.getSafeTimeMillis() - f_bandwidthControl.getCurrentStartTime()));
            }

        // Example: last send 500 ms ago gives 2 ms, 5 s gives 10 ms, 30 s gives 100 ms, and a
        // minute or more gives 1000 ms. The longer the destination has been quiet, the longer each
        // yield.
        long cInterval = Base.getSafeTimeMillis() - m_ldtLastSend;

        // wait based on how long it's been since we've sent
        return cInterval < 1000L
            ? 2
            : cInterval < 10000L
                ? 10
                : cInterval < 60000L
                    ? 100
                    : 1000;
        }

    /**
     * Returns the {@link Destination}.
     *
     * @return  the {@link Destination}
     */
    public Destination getDestination()
        {
        return f_destination;
        }

    /**
     * Returns the {@link Participant}.
     *
     * @return  the {@link Participant}
     */
    public Participant getParticipant()
        {
        return f_participant;
        }

    /**
     * Returns the {@link FederatedCacheControl} for the cache service.
     *
     * @return the {@link FederatedCacheControl} for the cache service
     */
    public FederatedCacheControl getFederatedCacheControl()
        {
        return f_control;
        }

    /**
     * Returns the send interval in milliseconds.
     *
     * @return  the send interval in milliseconds
     */
    public long getSendIntervalMillis()
        {
        return f_participant.getSendIntervalMillis();
        }

    /**
     * Returns the current state of the {@link DestinationController}'s FSM.
     *
     * @return the current state of the {@link DestinationController}'s FSM
     */
    public State getState()
        {
        return f_fsm.getState();
        }

    /**
     * Sets the error description.
     *
     * @param sDesc  the error description
     */
    protected void setErrorDescription(String sDesc)
        {
        m_sErrorDesc = sDesc;
        }

     /**
     * Sets the error description based on the given {@link Throwable}.
     *
     * @param t  the exception to set the error description from
     */
    protected void setErrorDescription(Throwable t)
        {
        m_sErrorDesc = t.toString();
        }

     /**
     * Sets the error description based given text and {@link Throwable}.
     *
     * @param sDesc description to set
     * @param t  the exception to set the error description from
     */
    protected void setErrorDescription(String sDesc, Throwable t)
        {
        m_sErrorDesc = sDesc + ": " + t.toString();
        }

    /**
     * Read by enterSending. A send timeout is only considered once no ack has arrived for a full
     * send-timeout period.
     */
    public void setLastAckTimestamp(long ldtTimestamp)
        {
        m_ldtLastAckReceived = ldtTimestamp;
        }

    /**
     * Clears the error description.
     */
    protected void clearErrorDescription()
        {
        m_sErrorDesc = null;
        }

    /**
     * Returns the current {@link BandwidthControl}.
     *
     * @return the current {@link BandwidthControl}
     */
    public BandwidthControl getBandwidthControl()
        {
        return f_bandwidthControl;
        }


    // ---- helper methods --------------------------------------------------

    /**
     * Returns true if the backlog is currently excessive.
     *
     * @return  true iff true if the backlog is currently excessive
     */
    public boolean isBacklogExcessive()
        {
        return f_sender.isBacklogExcessive();
        }

    /**
     * Identifies whether the destination is the started.
     *
     * @return true if the destination is the started, false otherwise
     */
    public boolean isStarted()
        {
        State state = f_fsm.getState();
        return state != State.STOPPED
            && state != State.ERROR
            && state != State.PAUSED;
        }

    /**
     * Identifies whether the destination is the stopped.
     *
     * @return true if the destination is the stopped, false otherwise
     */
    public boolean isStopped()
        {
        return f_fsm.getState() == State.STOPPED;
        }

    /**
     * Identifies whether the destination is the in the error state.
     *
     * @return true if the destination is the in the error state, false otherwise
     */
    public boolean isFailed()
        {
        return f_fsm.getState() == State.ERROR;
        }

    public void incrementMsgsSentCount()
        {
        m_cTotalMsgsSent++;
        }

    public void incrementMsgsAckedCount()
        {
        m_cTotalMsgsAcked++;
        }

    public void incrementEntriesSentCount(long cEntries)
        {
        m_cTotalEntriesSent += cEntries;
        }

    public void incrementErrorResponses()
        {
        m_cTotalErrorResponses++;
        }

    public void incrementJRecordsSentCount(long cJRecords)
        {
        m_cTotalJRecordsSent += cJRecords;
        }

    public void incrementBytesSentCount(long cBytes)
        {
        m_cTotalBytesSent += cBytes;
        }

    /**
     * Replaces both maps with new instances rather than clearing them, and zeroes the elapsed
     * time, start time, scanned count and error count.
     */
    public void resetReplicateAll()
        {
        m_mapReplicateAll = new ConcurrentHashMap<>();
        m_mapReplicateAllProcessed = new ConcurrentHashMap<>();
        m_cReplicateAllMillis.set(0L);
        m_cReplicateAllStartMillis = 0L;
        f_cReplicateAllPartitionsScanned.set(0);
        m_cReplicateAllPartitionErrors = 0L;
        }

    public void resetReplicateAll(int nPid)
        {
        m_mapReplicateAll.remove(nPid);
        m_mapReplicateAllProcessed.remove(nPid);
        }

    public long getReplicateAllCount()
        {
        // Sums the per-partition counters, giving 0 when no partition has a ReplicateAll count.
        return m_mapReplicateAll.values().stream().mapToLong(p -> p.get()).sum();
        }

    /**
     * Returns true if the partition has a ReplicateAll operation pending.
     *
     * @param nPid the partition
     *
     * @return true if the partition has a ReplicateAll operation pending
     */
    public boolean isReplicateAll(Integer nPid)
        {
        return m_mapReplicateAll.containsKey(nPid);
        }

    public void incrementReplicateAll(int nPid)
        {
        // compute runs atomically per key, so concurrent increments for the same partition are not
        // lost. The first increment creates the counter at 1.
        m_mapReplicateAll.compute(nPid, (k,v) ->
            {
            if (v == null)
                {
                v = new AtomicLong(1L);
                }
            else
                {
                v.incrementAndGet();
                }
            return v;
            });
        }

    public long getReplicateAllProcessedCount()
        {
        return m_mapReplicateAllProcessed.values().stream().mapToLong(p -> p.get()).sum();
        }

    public void incrementReplicateAllProcessed(int nPid)
        {
        m_mapReplicateAllProcessed.compute(nPid, (k,v) ->
            {
            if (v == null)
                {
                v = new AtomicLong(1L);
                }
            else
                {
                v.incrementAndGet();
                }
            return v;
            });
        }

    public void incrementReplicateAllPartitionErrors()
        {
        m_cReplicateAllPartitionErrors++;
        }

    public void setReplicateAllLastException(String sException)
        {
        m_sReplicateAllException = sException;
        }

    public void updateReplicateAllTime()
        {
        long cReplicateAllProcessed = getReplicateAllProcessedCount();
        long cReplicateAll = getReplicateAllCount();

        // Elapsed time is only tracked while fewer have been processed than requested. The first
        // call records the start and reports 0 elapsed, and later calls measure from that start.
        // Once complete, the last elapsed value stays.
        if (cReplicateAllProcessed < cReplicateAll)
            {
            if (m_cReplicateAllStartMillis == 0L)
                {
                m_cReplicateAllStartMillis = Base.getSafeTimeMillis();
                m_cReplicateAllMillis.set(0L);
                }
            else
                {
                m_cReplicateAllMillis.set(Base.getSafeTimeMillis() - m_cReplicateAllStartMillis);
                }
            }
        }

    public void incrementRoundTripMillisCount(long cMillis)
        {
        f_percentNetworkRoundTripTime.incrementCount(cMillis);
        }

    public void incrementPendingMillisCount(long cMillis)
        {
        f_percentBacklogDelayTime.incrementCount(cMillis);
        }

    public void incrementJRcordsApplyMillisCount(long cMillis)
        {
        f_percentApplyTime.incrementCount(cMillis);
        }

    public void setCurrentBandwidth(long cBytesPerSecs)
        {
        m_cCurrentBandwidth = cBytesPerSecs;
        }

    public void incrementMsgsSentSecs()
        {
        m_cMsgsSentSecs++;
        }

    public void incrementBytesSentSecs(long cBytes)
        {
        m_cBytesSentSecs += cBytes;
        }

    public void resetPerSecondCount()
        {
        m_cMsgsSentSecs  = 0;
        m_cBytesSentSecs = 0;
        }

    public void setReplicateAllStartMillis(long startMillis)
        {
        m_cReplicateAllStartMillis = startMillis;
        }

    public void incrementReplicateAllPartitionsScanned()
        {
        f_cReplicateAllPartitionsScanned.incrementAndGet();
        }

    /**
     * Indicates that the {@link DestinationSender} should delay its sending of records.
     */
    public void delaySending()
        {
        // Only sets the flag when it is clear. getYieldingTime consumes it when it picks the 2000
        // ms wait.
        f_delaySend.compareAndSet(false, true);
        }

    /**
     * Returns a string representation of the {@link DestinationController}.
     *
     * @return  a string representation of the {@link DestinationController}
     */
    @Override
    public String toString()
        {
        return "DestinationController{" +
            "participant=" + f_participant +
            ", FSM=" + f_fsm +
            '}';
        }

    public String getVerboseState()
        {
        String sLine = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        builder.append("Destination Controller").append(sLine)
                .append("----------------------").append(sLine);

        builder.append("Participant: ").append(f_participant.getName()).append(sLine);
        builder.append("Pending partition set: ").append(f_atomicPartsPending.get()).append(sLine);
        builder.append("FSM state: ").append(f_fsm.getState()).append(sLine);
        builder.append("Error description: ").append(m_sErrorDesc).append(sLine);
        builder.append("Last sent: ").append(m_ldtLastSend).append(sLine);
        return builder.toString();
        }

    // ----- inner class : Model --------------------------------------------

    @Transitions({
        // Source states are given as string constants, which must match the State names exactly.
        // STARTING is reachable only from ERROR, INITIAL, PAUSED and STOPPED. STOPPED, PAUSED and
        // ERROR can be entered from every state, including themselves.
        @Transition(fromStates = {STATE_ERROR, STATE_INITIAL, STATE_PAUSED, STATE_STOPPED},
                    toState = STATE_STARTING),
        @Transition(fromStates = {STATE_CONNECT_WAIT, STATE_IDLE, STATE_SENDING, STATE_STARTING},
                    toState = STATE_CONNECTING),
        @Transition(fromStates = STATE_DISCONNECTED,
                    toState = STATE_CONNECT_WAIT),
        @Transition(fromStates = {STATE_CONNECTING, STATE_IDLE, STATE_READY, STATE_YIELDING},
                    toState = STATE_READY),
        @Transition(fromStates = {STATE_IDLE, STATE_READY, STATE_SENDING},
                    toState = STATE_SENDING),
        @Transition(fromStates = {STATE_CONNECTING, STATE_DISCONNECTING, STATE_SENDING},
                    toState = STATE_DISCONNECTING),
        @Transition(fromStates = {STATE_CONNECTING, STATE_CONNECT_WAIT, STATE_DISCONNECTED, STATE_DISCONNECTING,
                                  STATE_IDLE, STATE_INITIAL, STATE_SENDING, STATE_STARTING, STATE_YIELDING},
                    toState = STATE_DISCONNECTED),
        @Transition(fromStates = STATE_SENDING,
                    toState = STATE_YIELDING),
        @Transition(fromStates = STATE_SENDING,
                    toState = STATE_IDLE),
        @Transition(fromStates = {STATE_CONNECTING, STATE_CONNECT_WAIT, STATE_DISCONNECTED, STATE_DISCONNECTING,
                                  STATE_ERROR, STATE_IDLE, STATE_INITIAL, STATE_PAUSED, STATE_READY, STATE_SENDING,
                                  STATE_STARTING, STATE_STOPPED, STATE_YIELDING},
                    toState = STATE_STOPPED),
        @Transition(fromStates = {STATE_CONNECTING, STATE_CONNECT_WAIT, STATE_DISCONNECTED, STATE_DISCONNECTING,
                                  STATE_ERROR, STATE_IDLE, STATE_INITIAL, STATE_PAUSED, STATE_READY, STATE_SENDING,
                                  STATE_STARTING, STATE_STOPPED, STATE_YIELDING},
                    toState = STATE_PAUSED),
        @Transition(fromStates = {STATE_CONNECTING, STATE_CONNECT_WAIT, STATE_DISCONNECTED, STATE_DISCONNECTING,
                                  STATE_ERROR, STATE_IDLE, STATE_INITIAL, STATE_PAUSED, STATE_READY, STATE_SENDING,
                                  STATE_STARTING, STATE_STOPPED, STATE_YIELDING},
                    toState = STATE_ERROR)
        })
    public class Model
        {
        @OnEnterState(STATE_INITIAL)
        public Instruction enterInitial(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            return Instruction.NOTHING;
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_STARTING)
        public Instruction enterStarting(State prevState, State newState, Event<State> event, ExecutionContext context)
            {
            JournalTrace.trace(JournalTrace.Event.CONNECTING_TO_PARTICIPANT, -1,
                    DestinationController.this.getParticipant().getName(),
                    () -> String.format("Previous state: " + prevState));
            // STARTING moves straight on to CONNECTING, where the STARTING predecessor resets the
            // retry counters.
            return CONNECTING_TRANSITION;
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_CONNECTING)
        public Instruction enterConnecting(State prevState, State newState, Event<State> event, ExecutionContext context)
            {
            String sParticipant = getParticipant().getName();

            // A fresh start resets the backoff and the attempt count. A reconnect after a
            // disconnection keeps counting from the previous attempts.
            if (prevState == State.STARTING)
                {
                m_cConnectMillis  = 0L;
                m_cConnectAttempts = 0;
                }
            else
                {
                JournalTrace.trace(JournalTrace.Event.CONNECTING_TO_PARTICIPANT, -1,
                        DestinationController.this.getParticipant().getName(),
                        () -> String.format("Previous state: " + prevState));
                }

            try
                {
                // reset the backlog state and the connected member before connecting
                f_sender.setBacklogExcessive(false);
                getDestination().setMember(null);

                // this is the first attempt
                if (m_cConnectAttempts == 0)
                    {
                    m_StartConnectRetry = Instant.ofEpochMilli(Base.getSafeTimeMillis());
                    }

                ++m_cConnectAttempts;
                // If connect throws, the steps after it are skipped and the catch block decides
                // between retrying and ERROR.
                connect();
                // Runs only after a successful connect, so unacknowledged partitions are requeued
                // on the new connection.
                resetPending();
                clearErrorDescription();

                // Success clears the counters, so a later CONNECT_WAIT reconnects at once and the
                // next failure starts a new retry series.
                m_cConnectMillis   = 0L;
                m_cConnectAttempts = 0;
                }
            catch (Exception e)
                {
                long cMaxWaitMillis = DestinationController.this.f_control.getFederation().findParticipant(sParticipant).getConnectRetryTimeoutMillis();

                Instant expireTime = null;
                Instant currentTime = Instant.ofEpochMilli(Base.getSafeTimeMillis());

                // A retry timeout of zero or less leaves expireTime null, meaning the destination
                // keeps retrying indefinitely.
                if (cMaxWaitMillis > 0)
                    {
                        expireTime = m_StartConnectRetry.plusMillis(cMaxWaitMillis);
                    }

                // Once the retry timeout measured from the first failed attempt has passed,
                // connecting stops and the destination enters ERROR.
                if (expireTime != null && expireTime.isBefore(currentTime))
                    {
                    CacheFactory.log("Exception connecting to " + sParticipant +
                            ": "  + (JournalTrace.isEnabled() ? Base.printStackTrace(e) : e) +
                            "; connect retry timeout of " + cMaxWaitMillis + "ms has been reached; stopping federation to " + sParticipant,
                                     CacheFactory.LOG_ERR);

                    setErrorDescription(e);
                    return ERROR_TRANSITION;
                    }

                // Either there is no timeout when we need to keep retrying or we have not exceeded the timeout.

                // Calculate an increasing backoff wait time up to 1 minute
                m_cConnectMillis = Math.min((m_cConnectAttempts * m_cConnectAttempts) * 10, (60 * 1000));
                // The wait above grows with the square of the attempt count. Attempt 1 waits 10
                // ms, attempt 5 waits 250 ms and attempt 20 waits 4000 ms. From attempt 78 on
                // (60840 ms) the 60000 ms cap applies.
                String sMsg;
                if (expireTime == null)
                    {
                    sMsg = String.format("Exception connecting to %s: %s; retried %d times (last attempt at %s); retrying in %dms", sParticipant, (JournalTrace.isEnabled() ? Base.printStackTrace(e) : e), m_cConnectAttempts,
                                       ZonedDateTime.ofInstant(currentTime, ZoneId.systemDefault()).toString(),
                                       m_cConnectMillis);
                    }
                else
                    {
                    sMsg = String.format("Exception connecting to %s: %s; retried %d times (last attempt at %s); retry in %dms and will keep retrying till %s)", sParticipant, (JournalTrace.isEnabled() ? Base.printStackTrace(e) : e), m_cConnectAttempts,
                            ZonedDateTime.ofInstant(currentTime, ZoneId.systemDefault()).toString(),
                            m_cConnectMillis,
                            ZonedDateTime.ofInstant(expireTime, ZoneId.systemDefault()).toString());
                }

                CacheFactory.log(sMsg, CacheFactory.LOG_INFO);

                setErrorDescription(e);
                // Leads through DISCONNECTING and DISCONNECTED to CONNECT_WAIT, which waits
                // m_cConnectMillis before the next attempt.
                return DISCONNECTING_TRANSITION;
                }
            return READY_TRANSITION;
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_CONNECT_WAIT)
        public Instruction enterConnectWait(State prevState, State newState, Event<State> event, ExecutionContext context)
            {
            // A zero wait, such as after a successful connect, reconnects at once. Otherwise the
            // CONNECTING transition is scheduled after the backoff.
            return m_cConnectMillis == 0L
                   ? CONNECTING_TRANSITION
                   : new NonBlockingFiniteStateMachine.ProcessEventLater<>(
                           new NonBlockingFiniteStateMachine.SubsequentEvent(CONNECTING_TRANSITION),
                           m_cConnectMillis, TimeUnit.MILLISECONDS);
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_READY)
        public Instruction enterReady(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            return SENDING_TRANSITION;
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_SENDING)
        public Instruction enterSending(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            try
                {
                long ldtCurrent = Base.getSafeTimeMillis();
                // Example: with a 30000 ms timeout and the last ack at 100000, a check at 131000
                // looks for timed-out partitions. m_ldtTimeout limits the check to once a second
                // while nothing has timed out.
                if (f_cSendTimeoutMillis > 0
                      && m_ldtTimeout < ldtCurrent
                      && m_ldtLastAckReceived + f_cSendTimeoutMillis < ldtCurrent)
                    {
                    if (f_repStatus.hasTimedOutPartitions(getParticipant().getId(), f_cSendTimeoutMillis))
                        {
                        CacheFactory.log(String.format("Participant %s has not acknowledged a replication request in %s ms on node %s",
                                                       getParticipant().getName(), f_cSendTimeoutMillis,
                                                       f_control.getCacheService().getCluster().getLocalMember().getId()),
                                         CacheFactory.LOG_WARN);
                        // Unacknowledged replication past the send timeout drops the connection.
                        // The reconnect then calls resetPending, which requeues the unacknowledged
                        // partitions.
                        return DISCONNECTING_TRANSITION;
                        }
                    else
                        {
                        // no timeout; don't check again for another 1000ms
                        m_ldtTimeout = Base.getSafeTimeMillis() + 1000;
                        }
                    }

                // The unlocked read of the volatile field is only a quick check; processRunnables
                // takes the monitor. Runnables run before the backlog check, so they still run
                // while sending is held back.
                if (m_oRunnables != null)
                    {
                    processRunnables();
                    }

                // delaySend is only read here. getYieldingTime clears it when choosing the 2000 ms
                // wait.
                if (isBacklogExcessive() || f_delaySend.get())
                    {
                    // something prevents us from sending at this time; yield
                    return YIELDING_TRANSITION;
                    }

                DestinationSender.Result result = sendPendingPartitions();
                int  cRecordsSent = result.getSentRecordCount();

                ldtCurrent = Base.getSafeTimeMillis();
                if (cRecordsSent > 0)
                    {
                    // Updated only when records actually went out. This time drives the yield
                    // intervals and the decision to go idle.
                    m_ldtLastSend = ldtCurrent;
                    }

                // Checked after updating the last-send time, so records sent in this pass still
                // count as a send.
                if (f_bandwidthControl.isYielding())
                    {
                    // maximum bandwidth exceeded; wait until the beginning of the next second to send more
                    return YIELDING_TRANSITION;
                    }

                if (cRecordsSent > 0)
                    {
                    // continue sending
                    return SENDING_TRANSITION;
                    }
                else if (ldtCurrent - m_ldtLastSend < 1000L || !result.getPendingSet().isEmpty())
                    {
                    // the "last send" time is recent or partitions are still pending; yield for a short amount of time
                    return YIELDING_TRANSITION;
                    }
                else
                    {
                    // Nothing was sent for at least a second and nothing is pending. The machine
                    // goes idle until a send() or a READY event.
                    return IDLE_TRANSITION;
                    }
                }
            catch (RequestTimeoutException e)
                {
                String sDesc = e.toString();
                CacheFactory.log(sDesc, CacheFactory.LOG_ERR);
                // A request timeout is reported through the cache service as a FAIL command for
                // this participant, with the exception text as its reason.
                f_control.getCacheService().updateParticipantState(getParticipant().getName(),
                                                             new StateChangeCommand(StateChangeCommand.Action.FAIL).setReason(sDesc));
                // yield rather than retrying the send immediately
                return YIELDING_TRANSITION;
                }
            catch (DisconnectedException e)
                {
                if (JournalTrace.isEnabled())
                    {
                    JournalTrace.log(Base.printStackTrace(e), 7);
                    }

                // Goes straight to DISCONNECTED without passing through DISCONNECTING.
                return DISCONNECTED_TRANSITION;
                }
            catch (Exception e)
                {
                CacheFactory.log(String.format("Exception '%s' while sending journal records to participant %s: %s",
                       e.toString(), getParticipant().getName(), Base.printStackTrace(e)),
                             CacheFactory.LOG_WARN);
                // Any other exception sets the delay flag, so the following yield lasts 2000 ms.
                delaySending();
                return YIELDING_TRANSITION;
                }
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_IDLE)
        public Instruction enterIdle(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            // While acks are outstanding, READY is polled every 10 ms so SENDING keeps checking
            // for send timeouts. Only with nothing outstanding are the bandwidth window and
            // per-second counters reset, leaving the machine waiting for an outside event.
            if (f_repStatus.hasPendingAcks(getParticipant().getId()))
                {
                return new NonBlockingFiniteStateMachine.ProcessEventLater<>(
                        new NonBlockingFiniteStateMachine.SubsequentEvent(READY_TRANSITION), 10L, TimeUnit.MILLISECONDS);
                }
            f_bandwidthControl.reset();
            resetPerSecondCount();
            m_cCurrentBandwidth = 0;
            return Instruction.NOTHING;
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_YIELDING)
        public Instruction enterYielding(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            // The yield duration is recomputed on every entry, so it reflects the backlog, delay
            // and bandwidth state at that moment.
            return new NonBlockingFiniteStateMachine.ProcessEventLater<>(
                    new NonBlockingFiniteStateMachine.SubsequentEvent(READY_TRANSITION), getYieldingTime(), TimeUnit.MILLISECONDS);
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_STOPPED)
        public Instruction enterStopped(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            // Stopping drops the pending partitions after rolling the status back to its last
            // committed position, disconnects, and notifies the control. Leaving STOPPED calls
            // onResuming.
            clear();

            disconnect();

            f_control.onStopped(getParticipant().getName());
            return Instruction.NOTHING;
            }

        @SuppressWarnings("unused")
        @OnExitState(STATE_STOPPED)
        public void onExitState(State state, Event<State> event, ExecutionContext context)
            {
            f_control.onResuming(getParticipant().getName());
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_PAUSED)
        public Instruction enterPaused(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            // do nothing...

            return Instruction.NOTHING;
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_ERROR)
        public Instruction enterError(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            // The notification and the error dispatch happen only on the way into ERROR, not on a
            // repeated ERROR to ERROR transition. Logging, clearing and disconnecting run every
            // time.
            if (previousState != State.ERROR)
                {
                emitErrorStateNotification();

                f_control.getDispatcher().dispatchError(f_participant.getName());
                }
            CacheFactory.log(getDestination().getErrorDescription(), CacheFactory.LOG_ERR);
            clear();
            disconnect();
            f_control.onStopped(getParticipant().getName());
            return Instruction.NOTHING;
            }

        @SuppressWarnings("unused")
        @OnExitState(STATE_ERROR)
        public void onExitErrorState(State state, Event<State> event, ExecutionContext context)
            {
            f_control.onResuming(getParticipant().getName());
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_DISCONNECTING)
        public Instruction enterDisconnecting(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            String sParticipant = getParticipant().getName();
            try
                {
                // While an endpoint still exists, the handler disconnects and stays in
                // DISCONNECTING. Another event, such as onEndpointDisconnected, then moves it on.
                // A DisconnectedException is treated as already disconnected.
                if (f_control.getMessageHandler(sParticipant).getEndPointManager().getEndPoint(sParticipant) != null)
                     {
                    // we still think we're connected
                    disconnect();
                    return Instruction.NOTHING;
                    }
                }
            catch (DisconnectedException e)
                {
                // do nothing
                }

            return DISCONNECTED_TRANSITION;
            }

        @SuppressWarnings("unused")
        @OnEnterState(STATE_DISCONNECTED)
        public Instruction enterDisconnected(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            // DISCONNECTED is always passed through at once on the way to CONNECT_WAIT.
            return CONNECT_WAIT_TRANSITION;
            }

        // ---- helpers -----------------------------------------------------

        protected void connect()
            {
            f_control.connect(getParticipant().getName());
            }

        protected void disconnect()
            {
            f_control.disconnect(getParticipant().getName());
            }
        }

    // ----- inner class : BandwidthControl ---------------------------------

    /**
     * {@link BandwidthControl} is used to control the bandwidth utilization
     * for sending journal update messages out.
     */
    @SuppressWarnings("unused")
    public class BandwidthControl
        {
        /**
         * Constructs a {@link BandwidthControl} instance.
         *
         * @param cMaxBandwidth  the maximum bandwidth allowed in bytes per second
         */
        public BandwidthControl(long cMaxBandwidth)
            {
            // A negative maximum disables limiting. Zero is still a limit, so any sent byte
            // exceeds it.
            if (cMaxBandwidth < 0)
                {
                m_fMaxBandwidthDisable = true;
                }

            m_cMaxBandwidth = cMaxBandwidth;
            }

        /**
         * Determines that if the maximum bandwidth has been exceeded.
         *
         * @return true if max bandwidth has been exceeded
         */
        public boolean isMaxBandwidthExceeded()
            {
            // The window check comes first. A finished window publishes its byte count as the
            // current bandwidth and starts afresh before the comparison. m_ldtCurrentStartTime
            // begins at 0, so the first call always opens a new window.
            if (isCurrentIntervalOver())
                {
                setCurrentBandwidth(m_cCurrentUtilizedBandwidth);

                reset();
                resetPerSecondCount();
                }

            if (m_fMaxBandwidthDisable)
                {
                return false;
                }

            // The comparison is strict, so exactly the maximum is allowed. Example: with a limit
            // of 1,000,000 bytes, 1,000,001 bytes in the window makes the sender yield until the
            // window ends.
            if (m_cCurrentUtilizedBandwidth > m_cMaxBandwidth)
                {
                m_fIsYielding = true;
                return true;
                }

            return false;
            }

        /**
         * Determines that if current interval is over.
         *
         * @return true if current interval is over
         */
        public boolean isCurrentIntervalOver()
            {
            return Base.getSafeTimeMillis() - m_ldtCurrentStartTime >= 1000L;
            }

        /**
         * Determines if this current instance is yielding.
         *
         * @return true iff this current instance is yielding
         */
        public boolean isYielding()
            {
            // With limiting disabled this never reports yielding, whatever m_fIsYielding holds.
            return !m_fMaxBandwidthDisable && m_fIsYielding;
            }

        /**
         * Resets the current control values.
         */
        public void reset()
            {
            m_ldtCurrentStartTime      = Base.getSafeTimeMillis();
            m_cCurrentUtilizedBandwidth = 0;
            m_fIsYielding               = false;
            }

        /**
         * Increments the current utilized bandwidth by an amount.
         *
         * @param cBytes  the bytes to add to the current utilized bandwidth
         */
        public void incrementCurrentUtilizedBandwidth(long cBytes)
            {
            m_cCurrentUtilizedBandwidth += cBytes;
            }

        protected long getCurrentStartTime()
            {
            return m_ldtCurrentStartTime;
            }

        // ----- data members -----------------------------------------

        /**
         * Stores the current start time which is expressed in milliseconds.
         */
        private long m_ldtCurrentStartTime = 0L;

        /**
         * Stores the current bandwidth utilized which is expressed in bytes.
         */
        private long m_cCurrentUtilizedBandwidth = 0;

        /**
         * Stores the maximum allowed bandwidth which is expressed in bytes.
         */
        private long m_cMaxBandwidth;

        /**
         * Stores a flag that indicates whether this current instance is yielding
         * because maximum bandwidth has been exceeded.
         */
        private boolean m_fIsYielding = false;

        /**
         * True if maximum bandwidth is disabled.
         */
        private boolean m_fMaxBandwidthDisable = false;
        }

    // ----- inner enum State -----------------------------------------------

    /**
     * An enumeration of {@link DestinationController} states.
     *
     */
    public enum State
        {
        /**
         * The initial state.
         */
        INITIAL,
        /**
         * The starting state.
         */
        STARTING,
        /**
         * The connecting state.
         */
        CONNECTING,
        /**
         * The state of waiting before a connect attempt.
         */
        CONNECT_WAIT,
        /**
         * The idle state.
         */
        IDLE,
        /**
         * The ready state.
         */
        READY,
        /**
         * The sending state.
         */
        SENDING,
        /**
         * The stopped state.
         */
        STOPPED,
        /**
         * The paused state.
         */
        PAUSED,
        /**
         * The error state.
         */
        ERROR,
        /**
         * The yielding state.
         */
        YIELDING,
        /**
         * The disconnected state.
         */
        DISCONNECTED,
        /**
         * The disconnecting state.
         */
        DISCONNECTING
        }

    // ----- inner class : Destination --------------------------------------

    /**
     * The MBean for a {@link DestinationController}.
     */
    public class Destination
            implements DestinationMBean
        {
        /**
         * STARTING is only a listed transition from INITIAL, ERROR, PAUSED and STOPPED.
         */
        public void start()
            {
            f_fsm.process(STARTING_TRANSITION);
            }

        @SuppressWarnings("unused")
        public void pause()
            {
            f_fsm.process(PAUSED_TRANSITION);
            }

        public void stop()
            {
            f_fsm.process(STOPPED_TRANSITION);
            }

        @Override
        public void resetStatistics()
            {
            // Resets the counters exposed through this MBean along with the ReplicateAll tracking,
            // the per-second counts and the percentile statistics.
            m_cTotalMsgsSent      = 0;
            m_cTotalMsgsAcked     = 0;
            m_cTotalEntriesSent   = 0;
            m_cTotalJRecordsSent  = 0;
            m_cTotalBytesSent     = 0;
            m_cCurrentBandwidth   = 0;
            m_cTotalErrorResponses = 0;
            m_cMsgsSentSecs       = 0;
            m_cBytesSentSecs      = 0;
            m_cCurrentBandwidth   = 0;
            m_sReplicateAllException = null;
            resetReplicateAll();
            resetPerSecondCount();
            resetPercentiles();
            }

        public void resetPercentiles()
            {
            f_percentApplyTime.reset();
            f_percentBacklogDelayTime.reset();
            f_percentNetworkRoundTripTime.reset();
            }

        @Override
        public String getName()
            {
            return "Destination for " + f_control.getCacheServiceName() + ", "  + f_participant.getName();
            }

        @Override
        public long getConnectRetryTimeoutMillis()
            {
            return f_participant.getConnectRetryTimeoutMillis();
            }

        @Override
        public void setConnectRetryTimeoutMillis(long cTimeoutMillis)
            {
            f_participant.setConnectRetryTimeoutMillis(cTimeoutMillis);
            }

        @Override
        public long getSendTimeoutMillis()
            {
            return f_participant.getSendTimeoutMillis();
            }

        @Override
        public String getGeoIp()
            {
            return f_participant.getGeoIp();
            }

        @Override
        public String getState()
            {
            State state = DestinationController.this.getState();
            return state == null ? "Null" : state.name();
            }

        /**
         * Returns a status based on the current state: ERROR if the
         * destination is in the ERROR state, otherwise OK.
         *
         * @return  the status
         */
        @Override
        public int getStatus()
            {
            // Only ERROR maps to STATUS_ERROR; every other state, including STOPPED and PAUSED,
            // reports STATUS_OK.
            return DestinationController.this.getState() == State.ERROR
                ? STATUS_ERROR
                : STATUS_OK;
            }

        @Override
        public String getErrorDescription()
            {
            return m_sErrorDesc;
            }

        public long getMsgApplyTimePercentileMillis()
            {
            return f_percentApplyTime.getPercentileUpperbound(90);
            }

        /**
         * Returns the time in milliseconds for which a destination was delayed before it could fully send a batch of
         * records.
         *
         * @return the time in milliseconds for which a destination was delayed before it could fully send a batch of
         *         records
         */
        public long getRecordBacklogDelayTimePercentileMillis()
            {
            return f_percentBacklogDelayTime.getPercentileUpperbound(90);
            }

        @Override
        public long getMsgNetworkRoundTripTimePercentileMillis()
            {
            return f_percentNetworkRoundTripTime.getPercentileUpperbound(90);
            }

        @Override
        public long getBytesSentSecs()
            {
            return m_cBytesSentSecs;
            }

        @Override
        public long getMsgsSentSecs()
            {
            return m_cMsgsSentSecs;
            }

        @Override
        public double getCurrentBandwidth()
            {
            // Converts bytes per second to megabits per second, using 1024 × 1024: 1,310,720 B/s ×
            // 8 / 1,048,576 = 10.0.
            return m_cCurrentBandwidth * 8.0 / (1024.0 * 1024.0);
            }

        @Override
        public double getMaxBandwidth()
            {
            // A zero or negative maximum is reported as -1.0.
            return f_nMaxBandwidth > 0
                ? f_nMaxBandwidth * 8.0 / (1024.0 * 1024.0)
                : -1.0;
            }

        @Override
        public String getMember()
            {
            return m_member == null
                ? "N/A"
                : m_member.toString();
            }

        public void setMember(Member member)
            {
            m_member = member;
            }

        @Override
        @SuppressWarnings("unused")
        public long getTotalBytesSent()
            {
            return m_cTotalBytesSent;
            }

        @Override
        @SuppressWarnings("unused")
        public long getTotalEntriesSent()
            {
            return m_cTotalEntriesSent;
            }

        @Override
        @SuppressWarnings("unused")
        public long getTotalRecordsSent()
            {
            return m_cTotalJRecordsSent;
            }

        @Override
        public long getTotalMsgSent()
            {
            return m_cTotalMsgsSent;
            }

        @Override
        public long getTotalMsgUnacked()
            {
            // A plain difference of two unsynchronized counters.
            return m_cTotalMsgsSent - m_cTotalMsgsAcked;
            }

        @Override
        @SuppressWarnings("unused")
        public long getTotalErrorResponses()
            {
            return m_cTotalErrorResponses;
            }

        @Override
        public String getParticipantType()
            {
            return f_participantType.toString();
            }

        @Override
        public long getReplicateAllPercentComplete()
            {
            long cReplicateAll = getReplicateAllCount();
            long cPercentComplete;

            if (cReplicateAll > 0)
                {
                // Partitions that failed count as completed. Example: 200 requested, 140 processed
                // and 10 errors gives 75. Anything at or above the total is capped at 100.
                long cProcessed = getReplicateAllProcessedCount() + getReplicateAllPartitionErrorCount();
                cPercentComplete = cProcessed >= cReplicateAll
                    ? 100L
                    : (long) (100.0 * ((double)cProcessed / (double)cReplicateAll));
                }
            else
                {
                // With no ReplicateAll counts, the result is 100 if any partitions were scanned
                // and 0 otherwise.
                cPercentComplete = f_cReplicateAllPartitionsScanned.get() > 0 ? 100L : 0L;
                }

            return cPercentComplete;
            }

        @Override
        public long getEstimatedReplicateAllRemainingTime()
            {
            long cMillis = m_cReplicateAllMillis.get();
            if (cMillis == 0L)
                {
                // With no elapsed time recorded, the result is 0 when complete and -1 when the
                // remaining time is unknown.
                return getReplicateAllPercentComplete() == 100L ? 0L : -1L;
                }

            long cProcessed = getReplicateAllProcessedCount();
            if (cProcessed == 0L)
                {
                return -1L;
                }

            long cReplicateAll = getReplicateAllCount();

            if (cProcessed >= cReplicateAll)
                {
                return 0L;
                }

            // Linear extrapolation. With 30000 ms elapsed and 150 of 200 processed, the estimate
            // is 30000 × 50 / 150 = 10000 ms.
            return cMillis * (cReplicateAll - cProcessed) / cProcessed;
            }

        @Override
        public long getReplicateAllTotalTime()
            {
            return m_cReplicateAllMillis.get();
            }

        @Override
        public long getReplicateAllPartitionCount()
            {
            return getReplicateAllCount();
            }

        @Override
        public long getReplicateAllPartitionCompletedCount()
            {
            return getReplicateAllProcessedCount();
            }

        @Override
        public long getReplicateAllPartitionErrorCount()
            {
            return m_cReplicateAllPartitionErrors;
            }

        @Override
        public long getTotalReplicateAllPartitionsUnacked()
            {
            // Reports 1 while the sender has a sync request active, otherwise 0.
            return f_sender.isActiveSyncRequest() ? 1 : 0;
            }

        @Override
        public String getReplicateAllLastException()
            {
            return m_sReplicateAllException;
            }

        public boolean isResetReplicateAll()
            {
            // True only when at least one ReplicateAll count exists and all have been processed.
            // Unlike the percent-complete figure, partition errors do not count here.
            long cReplicateAll = getReplicateAllCount();
            if (cReplicateAll > 0 && getReplicateAllProcessedCount() >= cReplicateAll)
                {
                return true;
                }
            return false;
            }

        @Override
        public boolean isTraceLogging()
            {
            return FederationManager.s_fTraceLogging;
            }

        @Override
        public void setTraceLogging(boolean fTraceLogging)
            {
            // This is a static flag, so the change applies to every destination, not just this
            // one.
            FederationManager.s_fTraceLogging = fTraceLogging;
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * Stores pending partitions.
     */
    private final AtomicReference<PartitionSet> f_atomicPartsPending = new AtomicReference<>();

    /**
     * Stores pending {@link Runnable}s.
     */
    private volatile Object m_oRunnables;

    /**
     * Stores a description of any error that has occurred.
     */
    private volatile String m_sErrorDesc;

    /**
     * Flag to allow the next send to be delayed due to an exception resulting from sending.
     */
    private final AtomicBoolean f_delaySend = new AtomicBoolean(false);

    /**
     * Timestamp of the last received ack.
     */
    private long m_ldtLastAckReceived;

    /**
     * Timestamp of the last send that sent entries.
     */
    private long m_ldtLastSend;

    /**
     * Timestamp of the next request timeout check.
     */
    private long m_ldtTimeout;

    /**
     * The current wait time in millis between reconnect attempts.
     * This increases with each attempt to a max of one minute.
     */
    private long m_cConnectMillis;

    /**
     * Number of connect attempts.
     */
    private int m_cConnectAttempts;

    /**
     * Time at which the first connection attempt started
     */
    private Instant m_StartConnectRetry;

    /**
     * The maximum bandwidth allowed (expressed in bytes per second).
     */
    private final long f_nMaxBandwidth;

    /**
     * The type of the Participant
     */
    private final Participant.Type f_participantType;

    /**
     * The Member to which we are connected.
     */
    private volatile Member m_member;

    /**
     * The number of messages sent in the current second.
     */
    private long m_cMsgsSentSecs = 0;

    /**
     * The number of bytes sent in the current second.
     */
    private long m_cBytesSentSecs = 0;

    /**
     * The current bandwidth utilization in bytes per 1 second.
     */
    private long m_cCurrentBandwidth = 0;

    /**
     * Total number of messages sent since the cache service started.
     */
    private long m_cTotalMsgsSent = 0;

    /**
     * Total number of messages acknowledged since the cache service started.
     */
    private long m_cTotalMsgsAcked = 0;

    /**
     * Total number of journal entries sent since the cache service started.
     */
    private long m_cTotalJRecordsSent = 0;

    /**
     * Total number of entries sent since the cache service started.
     */
    private long m_cTotalEntriesSent = 0;

    /**
     * Total number of bytes sent.
     */
    private long m_cTotalBytesSent = 0;

    /**
     * Total number of error responses from the destination.
     */
    private long m_cTotalErrorResponses = 0;

    /**
     * Stores the send timeout value from the participant.
     */
    private final long f_cSendTimeoutMillis;

    /**
     * Map of partitions with ReplicateAll operations pending.
     */
    private ConcurrentMap<Integer, AtomicLong> m_mapReplicateAll = new ConcurrentHashMap<>();

    /**
     * The total time in which ReplicateAll has been running in milliseconds.
     */
    private AtomicLong m_cReplicateAllMillis = new AtomicLong(0L);

    /**
     * The replication start time in milliseconds.
     */
    private long m_cReplicateAllStartMillis;

    /**
     * Total number of partition errors during ReplicateAll.
     */
    private long m_cReplicateAllPartitionErrors = 0L;

    /**
     * The most recent description of exception encountered by the destination during replicateAll requests.
     */
    private String m_sReplicateAllException;

    /**
     * The total number of partitions scanned when processing ReplicateAll requests.
     */
    private final AtomicInteger f_cReplicateAllPartitionsScanned = new AtomicInteger();

    /**
     * Map of partitions with ReplicateAll operations processed.
     */
    private ConcurrentMap<Integer, AtomicLong> m_mapReplicateAllProcessed = new ConcurrentHashMap<>();

    /**
     * Percentile statistics of the time to apply message.
     */
    private final StreamingPercentiles f_percentApplyTime = new StreamingPercentiles(0L, 500L);

    /**
     * Percentile statistics of the time in which a record was delayed due to backlog from the ack of the previous sent
     * record.
     */
    private final StreamingPercentiles f_percentBacklogDelayTime = new StreamingPercentiles(0L, 1000L);

    /**
     * Percentile statistics of the time from sending a message to receiving an ack.
     */
    private final StreamingPercentiles f_percentNetworkRoundTripTime = new StreamingPercentiles(0L, 1000L);

    /**
     * The {@link DestinationController}'s Destination.
     */
    private final Destination f_destination;

    /**
     * The {@link FederatedCacheControl}.
     */
    private final FederatedCacheControl f_control;

    /**
     * The {@link JournalReplicationStatus}.
     */
    private final JournalReplicationStatus f_repStatus;

    /**
     * The {@link Participant}.
     */
    private final Participant f_participant;

    /**
     * The {@link FiniteStateMachine} for this {@link DestinationController}'s {@link State}.
     */
    private final FiniteStateMachine<State> f_fsm;

    /**
     * The {@link DestinationSender} responsible for sending journal update messages.
     */
    private final DestinationSender f_sender;

    /**
     * The {@link BandwidthControl} for the current destination.
     */
    private final BandwidthControl f_bandwidthControl;

    // ----- constants ------------------------------------------------------

    /**
     * Notification emitted when a federation destination controller encounters an error
     */
    public static final String NOTIFY_ERROR_STATE = "state.error";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#INITIAL} state.
     */
    private static final String STATE_INITIAL = "INITIAL";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#IDLE} state.
     */
    private static final String STATE_IDLE = "IDLE";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#READY} state.
     */
    private static final String STATE_READY = "READY";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#SENDING} state.
     */
    private static final String STATE_SENDING = "SENDING";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#STARTING} state.
     */
    private static final String STATE_STARTING = "STARTING";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#CONNECTING} state.
     */
    private static final String STATE_CONNECTING = "CONNECTING";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#CONNECT_WAIT} state.
     */
    private static final String STATE_CONNECT_WAIT = "CONNECT_WAIT";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#STOPPED} state.
     */
    private static final String STATE_STOPPED = "STOPPED";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#PAUSED} state.
     */
    private static final String STATE_PAUSED = "PAUSED";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#ERROR} state.
     */
    private static final String STATE_ERROR = "ERROR";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#YIELDING} state.
     */
    private static final String STATE_YIELDING = "YIELDING";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#DISCONNECTED} state.
     */
    private static final String STATE_DISCONNECTED = "DISCONNECTED";

    /**
     * Constant for strict typing of the {@link DestinationController}'s {@link State#DISCONNECTING} state.
     */
    private static final String STATE_DISCONNECTING = "DISCONNECTING";

    /**
     * Constant indicating status OK.
     */
    private static final int STATUS_OK = 0;

    /**
     * Constant indicating status warning.
     */
    private static final int STATUS_WARNING = 1;

    /**
     * Constant indicating status error.
     */
    private static final int STATUS_ERROR = 2;

    /**
     * Transition to the {@link State#STARTING} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> STARTING_TRANSITION = new Instruction.TransitionTo<>(State.STARTING);

    /**
     * Transition to the {@link State#CONNECTING} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> CONNECTING_TRANSITION = new Instruction.TransitionTo<>(State.CONNECTING);

    /**
     * Transition to the {@link State#CONNECT_WAIT} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> CONNECT_WAIT_TRANSITION = new Instruction.TransitionTo<>(State.CONNECT_WAIT);

    /**
     * Transition to the {@link State#IDLE} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> IDLE_TRANSITION = new Instruction.TransitionTo<>(State.IDLE);

    /**
     * Transition to the {@link State#READY} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> READY_TRANSITION = new Instruction.TransitionTo<>(State.READY);

    /**
     * Transition to the {@link State#SENDING} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> SENDING_TRANSITION = new Instruction.TransitionTo<>(State.SENDING);

    /**
     * Transition to the {@link State#STOPPED} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> STOPPED_TRANSITION = new Instruction.TransitionTo<>(State.STOPPED);

    /**
     * Transition to the {@link State#PAUSED} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> PAUSED_TRANSITION = new Instruction.TransitionTo<>(State.PAUSED);

    /**
     * Transition to the {@link State#ERROR} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> ERROR_TRANSITION = new Instruction.TransitionTo<>(State.ERROR);

    /**
     * Transition to the {@link State#YIELDING} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> YIELDING_TRANSITION = new Instruction.TransitionTo<>(State.YIELDING);

    /**
     * Transition to the {@link State#DISCONNECTED} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> DISCONNECTED_TRANSITION = new Instruction.TransitionTo<>(State.DISCONNECTED);

    /**
     * Transition to the {@link State#DISCONNECTING} state.
     */
    @SuppressWarnings("JavadocReference")
    private static final Instruction.TransitionTo<State> DISCONNECTING_TRANSITION = new Instruction.TransitionTo<>(State.DISCONNECTING);
    }
