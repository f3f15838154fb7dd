package com.tangosol.internal.federation.service;

import com.oracle.coherence.common.base.Continuation;
import com.oracle.coherence.common.base.Disposable;
import com.oracle.coherence.common.net.exabus.EndPoint;
import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.FederationManager;
import com.tangosol.internal.federation.conflict.FederatedChangeRecord;
import com.tangosol.internal.federation.journal.AckKey;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.journal.SyncRequest;
import com.tangosol.internal.federation.journal.UnsolicitedEntryAddProcessor;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.protocol.ConnectRequest;
import com.tangosol.internal.federation.protocol.FederationMessage;
import com.tangosol.internal.federation.protocol.FederationProtocol;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.internal.federation.protocol.ReplicateMessage;
import com.tangosol.internal.federation.service.bus.BusMessageHandler;
import com.tangosol.internal.federation.service.bus.EndPointManager;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.internal.federation.service.destination.DestinationMBean;
import com.tangosol.internal.federation.service.management.Origin;
import com.tangosol.internal.federation.service.management.OriginMBean;
import com.tangosol.internal.federation.service.tracker.EnvelopeSequence;
import com.tangosol.internal.federation.service.tracker.JournalRecordGCDaemon;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.io.journal.JournalService;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Cluster;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.GuardSupport;
import com.tangosol.net.NamedCache;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.cache.TypeAssertion;
import com.tangosol.net.events.EventDispatcherRegistry;
import com.tangosol.net.events.InterceptorRegistry;
import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.net.events.federation.FederatedConnectionEvent;
import com.tangosol.net.events.federation.FederatedPartitionEvent;
import com.tangosol.net.federation.FederatedServiceLoadBalancer;
import com.tangosol.net.management.AnnotatedStandardEmitterMBean;
import com.tangosol.net.management.Registry;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;
import com.tangosol.net.messaging.Request;
import com.tangosol.net.messaging.Response;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.net.partition.SimplePartitionKey;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.SegmentedConcurrentMap;
import com.tangosol.util.TaskDaemon;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EntryFilter;
import com.tangosol.util.processor.AsynchronousProcessor;

import java.net.ConnectException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.NotCompliantMBeanException;
import javax.management.Notification;

/**
 * Coordinates federation for a FederatedCacheComponent: destination
 * controllers, message handlers, replication tracking and the related
 * management MBeans.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FederatedCacheControl
    {
    public FederatedCacheControl(FederatedCacheComponent cacheComponent)
        {
        Cluster cluster = cacheComponent.getCluster();
        String  sServiceName = cacheComponent.getServiceName();

        f_cacheComponent     = cacheComponent;
        f_backMapManager     = (FederatedBackingMapManager) cacheComponent.getBackingMapManager();
        f_svcLoadBalancer    = f_backMapManager.getLoadBalancer();
        
        // The load balancer is optional, and only a configured one is initialized.
        if (f_svcLoadBalancer != null)
            {
            f_svcLoadBalancer.init(cacheComponent);
            }

        f_protocol           = new FederationProtocol();
        f_sequence           = new EnvelopeSequence(this);
        f_replicationStatus  = new JournalReplicationStatus(this);
        f_atomicPartsArriving = new AtomicReference<>(new PartitionSet(cacheComponent.getPartitionCount()));
        f_stateChangeListener = new ParticipantStateChangeListener(this);
        f_backlogEvent       = new AtomicReference<>();
        f_pendingRecords     = new AtomicInteger();
        f_federation         = Federation.ensureFederation(CacheFactory.getCluster());
        f_sLocalParticipant  = f_federation.getLocalParticipant().getName();
        f_sClusterName       = cluster.getClusterName();
        // With elastic data, the flash journal's value size limit decides when replicated records
        // must be segmented. Otherwise there is no practical limit.
        f_nJCacheMaxValueSize = f_backMapManager.isElasticData()
            ? JournalService.ensureJournalService(cluster).ensureFlashJournalRM().getDependencies().getMaxValueSize()
            : Integer.MAX_VALUE;

        // build a DistributionFilter for each destination;
        // it will be used to filter out cache entries that
        // do not need to be sent to a given destination
        Map<String, DistributionFilter> mapDestFilters = new HashMap<>();
        // Each destination gets a distribution filter relative to the local participant. The
        // filters are keyed by destination name for the journal filter.
        for (Participant p : f_federation.getDestinations())
            {
            String sPartName = p.getName();
            f_setDestinations.add(sPartName);
            mapDestFilters.put(sPartName, new DistributionFilter(sPartName, f_sLocalParticipant));
            }

        // this filter determines the destinations of each journal record entry
        f_journalFilter = new JournalRecordEntryFilter(this, f_sLocalParticipant, mapDestFilters);
        f_daemon = new TaskDaemon(sServiceName + ":FederatedCacheControl");
        f_gcDaemon = new JournalRecordGCDaemon(this, sServiceName + ":JournalRecordGC");

        // register an event dispatcher for this service
        InterceptorRegistry registry =
                f_backMapManager.getCacheFactory().getInterceptorRegistry();
        ((EventDispatcherRegistry)registry).registerEventDispatcher(
                f_dispatcher = new FederatedCacheServiceDispatcher(f_cacheComponent));

        // register CLUSTER based message handlers; note: MessageHandlers for other types of
        // destinations are lazily registered based on destination configuration
        f_mapMessageHandler.put(Participant.Type.CLUSTER, new BusMessageHandler(this));

        // create a manager for the whole service
        f_federationMgr = new FederationManager(this);
        }

    // ----- initialization and shutdown ------------------------------------

    /**
     * Start the FederatedCacheControl daemon.
     */
    public synchronized void start()
        {
        // Starting twice has no effect. The running flag is set only after all handlers and tasks
        // are started.
        if (!m_fRunning)
            {
            f_daemon.start();

            boolean fStorageEnabled = f_cacheComponent.isLocalStorageEnabled();
            // Journal GC runs only on storage-enabled members and can be turned off by a system
            // property.
            if (fStorageEnabled && !Boolean.getBoolean("federation.gc.disabled"))
                {
                f_gcDaemon.start();
                }

            // initialize the participant state listener
            f_stateChangeListener.init();

            Map<String, StateChangeCommand> mapState = f_stateChangeListener.getParticipantStateMap();
            for (Participant participant : f_federation.getDestinations())
                {
                StateChangeCommand.Action initialAction = participant.getInitialAction();
                String participantName = participant.getName();

                // Every configured destination gets its initial state here. ensureController later
                // reads it from this map.
                mapState.put(participantName, new StateChangeCommand(initialAction));
                // Controllers are created eagerly only on storage-enabled members. Elsewhere they
                // are created on first use.
                if (fStorageEnabled)
                    {
                    ensureController(participantName);
                    }

                // At most one EventMessageHandler is registered, however many interceptor
                // participants exist.
                if (participant.getType() == Participant.Type.INTERCEPTOR
                    && !f_mapMessageHandler.containsKey(Participant.Type.INTERCEPTOR))
                    {
                    // Prepare for interceptor-based participant discovery and comms
                    f_mapMessageHandler.put(Participant.Type.INTERCEPTOR,
                            new EventMessageHandler(this, getEndPointManager()));
                    }
               }

            // start all registered MessageHandlers
            for (MessageHandler handler : f_mapMessageHandler.values())
                {
                handler.start();
                }

            // start periodic tasks
            f_daemon.executePeriodicTask(() -> {
                               for (Origin origin : f_mapOrigin.values())
                                   {
                                   origin.checkCurrentInterval();
                                   }
                               }, 5000L);
            m_fRunning = true;
            }
        }

    /**
     * Stop the FederatedCacheControl daemon and close off all destinations.
     */
    public synchronized void stop()
        {
        // Stopping has no effect unless started. Controllers are shut down and their MBeans
        // removed before the daemons and message handlers stop.
        if (m_fRunning)
            {
            // stop all local state
            for (DestinationController controller : f_mapController.values())
                {
                controller.shutdown();
                unregisterDestinationMBean(controller);
                }

            for (Origin origin : f_mapOrigin.values())
                {
                unregisterOriginMBean(origin);
                }

            f_daemon.stop(false);
            f_gcDaemon.stop();

            for (MessageHandler handler : f_mapMessageHandler.values())
                {
                handler.stop();
                }

            unregisterFederationMgrMBean();
            m_fRunning = false;
            }
        }


    // ----- selective getters ----------------------------------------------

    /**
     * Returns true if the specified target participant is in the set of local
     * destinations.
     *
     * @param sParticipant  The name of the participant
     *
     * @return true if a local destination exists using the provided name
     */
    public boolean isDestination(String sParticipant)
        {
        // A null or empty name is treated as matching any destination.
        return sParticipant == null || sParticipant.length() == 0
               || f_setDestinations.contains(sParticipant);
        }

    /**
     * Return a map of destinations and their state.
     *
     * @return a {@link Map} keyed by destination name, containing values
     *         representing the last known status of the referenced destination
     */
    public Map<String, String> getLocalState()
        {
        Map<String, String> map = new HashMap<>();

        for (DestinationController controller : f_mapController.values())
            {
            map.put(controller.getParticipant().getName(), controller.getDestination().getState());
            }

        return map;
        }

    /**
     * Return the number of incoming replication batches pending application.
     *
     * @return the number of incoming replication batches pending application
     */
    public int getPendingApplyCount()
        {
        return f_pendingRecords.get();
        }


    // ----- MessageHandler delegates ---------------------------------------

     /**
      * Connect to the specified participant. This is a synchronous blocking
      * call that must be invoked on an appropriate thread.
      *
      * @param sParticipant   The name of the participant to connect to.
      */
    public void connect(String sParticipant)
        {
        f_dispatcher.dispatchConnecting(sParticipant);

        EndPointManager manager = getEndPointManager();

        // Interceptor participants have no bus peer, so no ConnectRequest is exchanged. They are
        // connected with the placeholder end point only.
        if (getController(sParticipant).getParticipant().getType() == Participant.Type.INTERCEPTOR)
            {
            // interceptor participants have no bus end point; register a placeholder
            manager.registerEndPoint(sParticipant, EndPointManager.NULL_ENDPOINT,
                    getProtocol().getCurrentVersion());

            // set the placeholder end point so the destination is seen as connected
            manager.setEndPoint(sParticipant, EndPointManager.NULL_ENDPOINT);

            // Without a REPLICATING interceptor, nothing consumes this participant's changes, so
            // only a warning is logged.
            if (!f_dispatcher.isSubscribed(FederatedChangeEvent.Type.REPLICATING))
                {
                CacheFactory.log("There is no interceptor registered for custom participant " + sParticipant,
                                 CacheFactory.LOG_WARN);
                }
            }
        else
            {
            // 1. Create and send ConnectRequest to the remote end point
            ConnectRequest request = (ConnectRequest) manager.getMessageFactory().createMessage(
                    ConnectRequest.TYPE_ID);
            request.setCurrentVersion(f_protocol.getCurrentVersion());
            request.setSupportedVersion(f_protocol.getSupportedVersion());
            request.setClusterName(f_sClusterName);

            Participant participant = f_federation.findParticipant(sParticipant);
            // The participant is looked up by name and must be configured.
            long cMillis = participant.getConnectTimeoutMillis();
            Request.Status status = getMessageHandler(sParticipant).sendRequest(request, sParticipant);

            // heartbeat the guardian for twice the connect timeout while waiting
            GuardSupport.heartbeat(cMillis * 2);
            Response response;
            try
                {
                response = status.waitForResponse(cMillis);
                }
            catch (RequestTimeoutException e)
                {
                // Rethrow with the participant name and keep the original as cause.
                throw new RequestTimeoutException("Timeout while connecting to " + sParticipant, e);
                }
            assert response != null;

            // 2. Handle the response
            if (response.isFailure())
                {
                // A failure response is surfaced as an unchecked ConnectException carrying the
                // remote result text.
                throw Base.ensureRuntimeException(new ConnectException(response.getResult().toString()));
                }

            ConnectRequest.Result result = (ConnectRequest.Result) response.getResult();

            // check the remote cluster name
            String sCluster = result.getClusterName();
            // The remote cluster name must equal the configured participant name, otherwise the
            // connection is refused.
            if (!sParticipant.equals(sCluster))
                {
                throw new IllegalStateException(String.format("Participant configured with name "
                    + "'%s' responded with Cluster name of '%s'", sParticipant, sCluster));
                }

            // check the remote cache service name
            String sService = result.getServiceName();
            // A remote reply without a service name is accepted. Any other name must match this
            // service.
            if ((sService != null && !sService.equals(getCacheServiceName())))
                {
                throw new IllegalStateException(String.format("Participant '%s' for service "
                    + "'%s' responded with service name of '%s'", sParticipant, getCacheServiceName(), sService));
                }

            // 3. Obtain the remote EndPoint
            EndPoint endPoint = ((FederationMessage) response).getEndPoint();

            // 4. Record the remote member and register the EndPoint
            ensureController(sParticipant).getDestination().setMember(result.getMember());

            // The member is recorded before the end point is registered, so the destination
            // already reports its remote member once it counts as connected.
            manager.registerEndPoint(sParticipant, endPoint, result.getProtocolVersion());
            CacheFactory.log(String.format("%s at %s connected to Participant"
                    + " %s, Member=%s, with address %s",
                    getCacheServiceName(), manager.getLocalEndPoint(),
                    sParticipant, result.getMember(), endPoint));
            }
        }

    /**
     * Terminate a connection to the specified destination.  This is a
     * synchronous blocking call.
     *
     * @param sParticipant   The name of the destination to disconnect.
     */
    public void disconnect(String sParticipant)
        {
        getMessageHandler(sParticipant).disconnect(sParticipant);
        }

    /**
     * Send the Iterator of JournalRecordEntry instances to the specified destination.
     *
     * @param sParticipant the name of the destination to send entries to
     * @param nPid         partition number
     * @param fSync        whether we are sending to support synchronization
     * @param nEnd         the ID of the last envelope included in this replication
     *                     batch
     * @param iterator     an iterator over envelope IDs and the corresponding
     *                     {@link com.tangosol.internal.federation.journal.JournalRecord}
     *                     object to replicate
     *
     * @return the number of records sent, zero if none
     */
    public int send(String sParticipant, int nPid, boolean fSync, long nEnd,
                    Iterator<Map.Entry<PartitionAwareLong, JournalRecord>> iterator)
        {
        ReplicateMessage request = instantiateReplicateMessage(sParticipant, fSync, iterator);
        PartitionAwareLong            last       = request.getLast();
        JournalReplicationStatus      repStatus  = getReplicationStatus();
        int                           cRecs      = request.getRecordCount();

        // The stream id is present only when some entry survived, so this check also guards the
        // use of last below.
        if (cRecs > 0 && request.getPartitionStreamId() != null)
            {
            if (fSync)
                {
                dispatchFederatedPartitionEvent(FederatedPartitionEvent.Type.SYNCING, nPid, sParticipant);
                }

            long lMsgLen = getMessageHandler(sParticipant).sendMessage(request, sParticipant);

            JournalTrace.trace(JournalTrace.Event.REPLICATE_REQUEST_SENT, nPid, sParticipant,
                    () -> String.format("ids %d - %d", request.getFirst().getLong(), request.getLast().getLong()));

            // Processing moves to the end of the scanned range (nEnd). Sending moves only to the
            // last record examined.
            repStatus.advanceLastProcessed(sParticipant, nPid, nEnd);
            // We may encounter expired records and end up not sending the ones with
            // higher id than the ones that have. So we always have to record the send
            // counter to ensure no issues on retry.
            repStatus.advanceLastSent(sParticipant, nPid, last.getLong());

            DestinationController destController = ensureController(sParticipant);
            // The message size counts toward the destination's bandwidth budget as well as its
            // statistics.
            destController.getBandwidthControl().incrementCurrentUtilizedBandwidth(lMsgLen);
            destController.incrementBytesSentCount(lMsgLen);
            destController.incrementMsgsSentCount();
            destController.incrementJRecordsSentCount(cRecs);
            destController.incrementBytesSentSecs(lMsgLen);
            destController.incrementMsgsSentSecs();
            }
        else
            {
            // Nothing went out, so report zero and leave the replication status as it was.
            cRecs = 0;
            }

        return cRecs;
        }

    // ----- federated caches -----------------------------------------------
    /**
     * Is this cache federated.
     *
     * @param sCache  the name of the cache being checked
     *
     * @return true if the specified cache is federated, false otherwise
     */
    public boolean isFederated(String sCache)
        {
        return f_setFederatedCaches.contains(sCache);
        }

    /**
     * Register a new federated cache.
     *
     * @param sCache  the name of the cache to be registered
     */
    protected void addFederatedCache(String sCache)
        {
        f_setFederatedCaches.add(sCache);
        }

    /**
     * Return a read-only {@link Set} of names of cache names used by this
     * service including federated and the associated internal system caches.
     *
     * @return a set of internal cache names, never null
     */
    public Set<String> getInternalCacheNames()
        {
        return f_backMapManager.getInternalCacheNames();
        }

    /**
     * Return the name of the JournalRecord cache for this instance.
     *
     * @return the name of the JournalRecord cache
     */
    public String getJournalCacheName()
        {
        return f_backMapManager.getJournalCacheName();
        }

    /**
     * Return the name of the Envelope cache for this instance.
     *
     * @return the name of the Envelope cache
     */
    public String getEnvelopeCacheName()
        {
        return f_backMapManager.getEnvelopeCacheName();
        }

    /**
     * Return the name of the Ack cache for this instance.
     *
     * @return the name of the Ack cache
     */
    public String getAckCacheName()
        {
        return f_backMapManager.getAckCacheName();
        }

    /**
     * Return the service dispatcher for this service.
     *
     * @return the dispatcher for this service
     */
    public FederatedCacheServiceDispatcher getDispatcher()
        {
        return f_dispatcher;
        }

    /**
     * Return true if a Journal is enabled for this entry, false otherwise.
     *
     * @param binEntry  the {@link BinaryEntry} being inspected.
     *
     * @return  a True if a Journal is enabled for this entry
     */
    public boolean isJournalEnabled(BinaryEntry binEntry)
        {
        // Journaling is on for an entry when its cache has at least one active target.
        return !getActiveTargetParticipants(binEntry.getBackingMapContext().getCacheName()).isEmpty();
        }

    /**
     * Return true if this FederationManager MBean is registered.
     *
     * @return True if this FederationManager MBean is registered
     */
    public boolean isFederationMgrRegistered()
        {
        return m_fFedMgrRegistered;
        }

    /**
     * Return true if the specified partition is owned by the service.
     *
     * @param nPid partition number
     *
     * @return true if this member is the primary owner of this partition,
     *         false otherwise
     */
    public boolean isPartitionOwned(int nPid)
        {
        boolean fOwned = f_cacheComponent.isPrimaryOwner(nPid);
        // Reading ownership also clears the arriving mark. The first check that finds the
        // partition primary-owned and still marked arriving removes it from the arriving set.
        if (fOwned && f_atomicPartsArriving.get().contains(nPid))
            {
            // the partition is owned, so it is no longer considered arriving;
            // see onPartitionArriving for where it is marked as arriving
            modifyPartitionsArrivedSet(nPid, false);
            }
        return fOwned;
        }

    /**
     * Verify the arriving status of the specified partition.
     *
     * @param nPid partition number
     *
     * @return true if the specified partition is arriving in an asynchronous
     *         transfer, false otherwise.
     */
    public boolean isPartitionArriving(int nPid)
        {
        return f_atomicPartsArriving.get().contains(nPid);
        }

    /**
     * Return a {@link PartitionSet} populated with the legal partition ids
     * for this cache service.
     *
     * @return a new partition set
     */
    public PartitionSet instantiatePartitionSet()
        {
        return new PartitionSet(getCacheService().getPartitionCount());
        }

    /**
     * Create a {@link FederatedCacheControl.ContinuationProcessor} instance.
     *
     * @param processor  the EntryProcessor to wrap with a ContinuationProcessor
     * @param nPid       the partition id that the instance will be bound to
     * @param continuation       an optional Continuation that will be notified of success
     * @param continuationFail   an optional Continuation that will be notified of failure
     *
     * @return an instance of {@link FederatedCacheControl.ContinuationProcessor}
     */
    public ContinuationProcessor instantiateProcessor(InvocableMap.EntryProcessor processor, int nPid,
                                                      Continuation continuation,
                                                      Continuation continuationFail)
        {
        // The processor asserts a non-zero partition, so partition 0 is mapped to 1. Partitions 0
        // and 1 therefore share the same id.
        return new ContinuationProcessor(processor, Math.max(nPid, 1), continuation, continuationFail);
        }

    /**
     * Dispatch a {@link FederatedPartitionEvent} of the specified type,
     * for the specified partition and destination.
     *
     * @param eventType     the type of event to dispatch
     * @param nPid          the partition number that this event was associated with
     * @param sParticipant  the name of the destination that this event was associated with
     */
    public void dispatchFederatedPartitionEvent(FederatedPartitionEvent.Type eventType, int nPid,
                                                String sParticipant)
        {
        if (f_dispatcher.isSubscribed(eventType))
            {
            // local invocation
            f_dispatcher.dispatchFederatedPartitionEvent(eventType, nPid, sParticipant,
                    getLocalParticipantName());
            }
        }

    /**
     * Ensure a NamedCache for the specified cache name exists for application
     * level caching.  This cache is used to track available caches that the
     * service may replicate to.
     *
     * @param sCache  the name of the user level cache to ensure
     */
    public void ensureUserCache(String sCache)
        {
        NamedCache cache = f_mapUserCache.get(sCache);
        if (cache == null)
            {
            cache = f_backMapManager.getCacheFactory().ensureTypedCache(sCache,
                f_cacheComponent.getContextClassLoader(),
                TypeAssertion.withoutTypeChecking());
            f_mapUserCache.put(sCache, cache);
            }
        }


    // ----- Message Handling methods ---------------------------------------

    /**
     * Handle an incoming ReplicateMessage.
     *
     * @param request  the ReplicateMessage received from a peer destination
     * @param continuation     the continuation to return a response via
     */
    public void onReplicateMessage(ReplicateMessage request, Continuation<Message> continuation)
        {
        // handle item(s) being replicated to this member
        String    sSrcParticipant = request.getParticipantName();
        int nPid              = request.getFirst().getPartitionId();

        assert sSrcParticipant != null;

        JournalTrace.trace(JournalTrace.Event.REPLICATE_REQUEST_RECEIVED, nPid, sSrcParticipant,
                () -> String.format("ids %d - %d", request.getFirst().getLong(), request.getLast().getLong()));

        ReplicateMessageHandler handler = new ReplicateMessageHandler(this, request,
                continuation, nPid, sSrcParticipant);

        // Count the batch before it is queued. The backlog check then sees it while it waits on
        // the daemon, and decrementPendingRecordCount lowers the count again.
        f_pendingRecords.incrementAndGet();
        f_daemon.executeTask(handler);
        }

    /**
     * Handle incoming responses to a ReplicateMessage request.
     *
     * @param response the ReplicateMessage response received from a peer destination
     * @param continuation the continuation to complete for this message
     */
    public void onReplicateAckMessage(ReplicateAckMessage response, Continuation continuation)
        {
        // The transport continuation completes at once. All processing of the ack happens after
        // it.
        continuation.proceed(null);

        // handle the ACK resulting from replicating this assigned partition to a remote node
        String             sParticipant   = response.getParticipantName();
        PartitionAwareLong last           = response.getLast();
        int          nPid            = last.getPartitionId();
        // Read the last ack before this response is applied, so the range nLocalLastAck+1 .. last
        // covers exactly this batch. Example: last ack 10 and last id 14 mean envelopes 11..14 are
        // examined.
        long               nLocalLastAck  = getReplicationStatus().getLastAck(sParticipant, nPid);

        JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, last.getPartitionId(),
                sParticipant, response::toString);

        // Acks are acted on only by the member that currently owns the partition as primary. This
        // check also clears the partition's arriving mark.
        if (isPartitionOwned(nPid))
            {
            DestinationController      controller    = ensureController(sParticipant);
            controller.setLastAckTimestamp(Base.getLastSafeTimeMillis());

            ReplicateAckMessage.Action action        = response.getAction();
            Throwable                  t             = response.getError();
            // An error response with the RETRY action is not treated as a failure. It falls
            // through to the RETRY case of the switch.
            if (t != null && action != ReplicateAckMessage.Action.RETRY)
                {
                // report the error and acknowledge the batch
                CacheFactory.log(String.format(
                        "Participant %s reported Exception %s while performing replication: ",
                        sParticipant, t) + Base.printStackTrace(t), CacheFactory.LOG_ERR);
                getDispatcher().dispatchFederatedConnectionEvent(
                        FederatedConnectionEvent.Type.ERROR, sParticipant);
                controller.incrementErrorResponses();
                NamedCache cacheEnv = getEnvelopeCache();
                // Replicate-all bookkeeping applies when the last envelope is a sync request or
                // the controller is in replicate-all mode for the partition.
                if (SyncRequest.isSyncRequest(cacheEnv.get(last)) || controller.isReplicateAll(last.getPartitionId()))
                    {
                    controller.updateReplicateAllTime();
                    // Every sync request in the failed batch is counted as a replicate-all error
                    // and raises a notification.
                    for (long i = nLocalLastAck + 1; i <= last.getLong(); i++)
                        {
                        // Find out if the failed batch consisted of a
                        // SyncRequest and report it so that there is no
                        // expectation that it might be processed successfully
                        if (SyncRequest.isSyncRequest(
                                cacheEnv.get(new PartitionAwareLong(nPid, i))))
                            {
                            controller.incrementReplicateAllPartitionErrors();
                            String sMessage = String.format("Participant %s at %s reported Exception %s while performing replicateAll: ",
                                    sParticipant, Instant.ofEpochMilli(Base.getSafeTimeMillis()), t) + Base.printStackTrace(t);
                            controller.setReplicateAllLastException(sMessage);
                            emitNotification(NOTIFY_REPLICATE_ALL_ERROR_RESPONSE, sParticipant, sMessage);
                            }
                        }
                    }
                // The failed batch is still acked, so replication moves past it instead of
                // resending it.
                controller.addRunnable(() ->
                        getReplicationStatus().ack(sParticipant, last));
                }
            else
                {
                long cPendingMillis  = response.getBatchPendingMillis();
                long cApplyMillis    = response.getApplyDurationMillis();
                // Round trip is measured from the request's send time to the response's arrival.
                long cRoundtripMillis = response.getReceivedTimestamp() - response.getRequestSentTime();

                controller.incrementPendingMillisCount(cPendingMillis);
                controller.incrementJRcordsApplyMillisCount(cApplyMillis);
                // Apply time is subtracted, so only transit and queueing are counted. Example: 500
                // ms round trip with 120 ms apply records 380 ms.
                controller.incrementRoundTripMillisCount(cRoundtripMillis - cApplyMillis);

                switch (action)
                    {
                    case RETRY:
                        controller.addRunnable(() ->
                            {
                            JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED,
                                    nPid, sParticipant, ()->String.format(
                                            "retry requested for record ids %d - %d",
                                            response.getLastAck(), response.getLast().getLong()));

                            // Roll the partition back to its last ack, mark it pending again and
                            // hold back sending. The unacked records are then resent after a
                            // delay.
                            getReplicationStatus().resetParticipantToLastAck(sParticipant, nPid);

                            PartitionSet parts = instantiatePartitionSet();
                            parts.add(nPid);
                            controller.notifyPending(parts);
                            controller.delaySending();
                            });
                        break;

                    case ACCEPTED:
                        // count replicate-all progress and dispatch SYNCED events for the
                        // acknowledged envelopes, then ack the batch
                        f_daemon.executeTask(() ->
                            {
                            NamedCache cacheEnv = getEnvelopeCache();
                            if (SyncRequest.isSyncRequest(cacheEnv.get(last)) ||
                                    controller.isReplicateAll(last.getPartitionId()))
                                {
                                controller.updateReplicateAllTime();
                                for (long i = nLocalLastAck + 1; i <= last.getLong(); i++)
                                    {
                                    if (SyncRequest.isSyncRequest(
                                            cacheEnv.get(new PartitionAwareLong(nPid, i))))
                                        {
                                        controller.incrementReplicateAllProcessed(nPid);
                                        }
                                    }
                                }
                            if (f_dispatcher.isSubscribed(FederatedPartitionEvent.Type.SYNCED))
                                {
                                // The same envelope range is scanned again, and only when a SYNCED
                                // subscriber exists. One event goes out per sync request found.
                                for (long i = nLocalLastAck + 1; i <= last.getLong(); i++)
                                    {
                                    if (SyncRequest.isSyncRequest(
                                            cacheEnv.get(new PartitionAwareLong(nPid, i))))
                                        {
                                        dispatchFederatedPartitionEvent(FederatedPartitionEvent.Type.SYNCED,
                                                nPid, sParticipant);
                                        }
                                    }
                                }
                            controller.addRunnable(() ->
                                getReplicationStatus().ack(sParticipant, last));
                            });
                        break;

                    // The destination reports it already holds everything up to nLastAck.
                    // Processed, sent and acked all jump to that id together.
                    case SKIPPED:
                        long nLastAck = response.getLastAck();

                        controller.addRunnable(() ->
                            {
                            JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED,
                                    nPid, sParticipant, ()->
                                    String.format("skip message id = %d", nLastAck));

                            JournalReplicationStatus repStatus = getReplicationStatus();
                            repStatus.advanceLastProcessed(sParticipant, nPid, nLastAck);
                            repStatus.advanceLastSent(sParticipant, nPid, nLastAck);
                            repStatus.ack(sParticipant, new PartitionAwareLong(nPid, nLastAck));
                            });
                        break;

                    // A stale stream id is logged and the batch is acked, so this partition is not
                    // resent.
                    case STALE:
                        CacheFactory.log(String.format(
                                "partition %d|%s|stale partition stream id reported by participant %s",
                                nPid, JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, sParticipant),
                                CacheFactory.LOG_ERR);
                        controller.addRunnable(() ->
                                getReplicationStatus().ack(sParticipant, last));
                        break;

                    // A rejected batch is not acked. The controller is put into error instead.
                    case REJECTED:
                        String sErr = String.format(
                                "partition %d|%s|rejected by participant %s",
                                nPid, JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED,
                                sParticipant);
                        CacheFactory.log(sErr, CacheFactory.LOG_ERR);

                        controller.onError(sErr);
                        break;

                    default:
                        sErr = String.format("partition %d|%s|unknown action %s from participant %s",
                                nPid, JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED,
                                action, sParticipant);
                        CacheFactory.log(sErr, CacheFactory.LOG_ERR);

                        controller.onError(sErr);
                    }
                // Every non-error response is counted here, including RETRY, REJECTED and unknown
                // actions.
                controller.incrementMsgsAckedCount();
                }
            }
        else
            {
            // this ack is for a partition owned by another member,
            // or still assigned but arriving in an asynchronous transfer,
            // so ignore it
            JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_IGNORED,
                    last.getPartitionId(), sParticipant, null);
            }
        }

    /**
     * Handle a ConnectRequest from a remote destination.
     *
     * @param request the ConnectRequest received from a peer destination
     * @param continuation     the continuation to return a response via
     */
    public void onConnectRequest(ConnectRequest request, Continuation<Message> continuation)
        {
        CacheFactory.log(String.format(
                "%s at %s received a ConnectRequest from Participant"
                        + " %s, Member=%s, with address %s",
                getCacheServiceName(), getEndPointManager().getLocalEndPoint(),
                request.getClusterName(), request.getMember(), request.getEndPoint()), CacheFactory.LOG_INFO);

        f_daemon.executeTask(new ConnectRequestHandler(request, continuation,
                        getProtocol(), getEndPointManager()));
        }


    // ----- EndPointManagerListener interface delegates --------------------

    /**
     * Handle disconnecting from the specified Participant.
     *
     * @param sParticipant         the name of Participant
     */
    public void onDisconnect(String sParticipant)
        {
        JournalTrace.log(String.format("%s disconnected from Participant %s ",
                getCacheServiceName(), sParticipant), 3);
        }

    /**
     * Handle the release of a connected Participant at the specified EndPoint.
     * Only when the EndPoint is the destination's own EndPoint is the
     * corresponding DestinationController notified.
     *
     * @param sDestination          the name of the Participant for which
     *                              the release notification was received
     * @param fIsDestinationEndPoint specifies whether the endpoint for removal is
     *                              recognized as the endpoint for the destination
     * @param endPoint              the EndPoint being put into a disconnected state
     */
    public void onRelease(String sDestination, boolean fIsDestinationEndPoint,
                          EndPoint endPoint)
        {
        JournalTrace.log(String.format("participant %s released ", sDestination),
                         9);

        f_dispatcher.dispatchDisconnected(sDestination);
        // Only the destination's own end point disconnects the controller. Any release removes the
        // member from a matching origin.
        if (fIsDestinationEndPoint)
            {
            // notify the controller that its end point went away
            DestinationController controller = f_mapController.get(sDestination);
            if (controller != null)
                {
                controller.onEndpointDisconnected();
                }
            }

        Origin origin = f_mapOrigin.get(sDestination);
        if (origin != null)
            {
            origin.removeMember(endPoint);
            }
        }

    /**
     * Handle an excessive backlog of incoming replication on this member.
     * The provided handle is disposed once no records are pending.
     *
     * @param event  the handle to dispose once the backlog clears
     */
    public void onLocalBacklog(Disposable event)
        {
        f_dispatcher.dispatchBacklogExcessive(f_sLocalParticipant);

        long cPendingRecords = f_pendingRecords.get();
        JournalTrace.log("Excessive backlog of incoming replication detected. "
                + cPendingRecords + " records are pending replication.",
                9);
        // The count may already be zero, so dispose right away instead of holding a handle nobody
        // will release.
        if (cPendingRecords == 0)
            {
            event.dispose();
            }
        else
            {
            // Only one handle is kept. Storing a new one disposes the one it replaces.
            event = f_backlogEvent.getAndSet(event);
            if (event != null)
                {
                event.dispose();
                }
            // Re-check after storing. The count may have reached zero between the read above and
            // the store. In that case decrementPendingRecordCount found no handle to dispose, so
            // dispose it here.
            if (f_pendingRecords.get() == 0)
                {
                event = f_backlogEvent.getAndSet(null);
                if (event != null)
                    {
                    event.dispose();
                    }
                }
            }
        }

    /**
     * Handle a BACKLOG_EXCESSIVE notification from the given participant.
     *
     * @param sParticipant  the participant sending the notification
     */
    public void onBacklogExcessive(String sParticipant)
        {
        JournalTrace.log("BACKLOG_EXCESSIVE from participant "
                + sParticipant, 9);

        f_dispatcher.dispatchBacklogExcessive(sParticipant);
        ensureController(sParticipant).onBacklogExcessive();
        }

    /**
     * Handle the clearing of a backlog reported by the given participant.
     *
     * @param sParticipant  the participant sending the backlog normal notification
     */
    public void onBacklogNormal(String sParticipant)
        {
        f_dispatcher.dispatchBacklogNormal(sParticipant);
        ensureController(sParticipant).onBacklogNormal();
        }

    /**
     * Record that the given participant has stopped, so that it is no longer
     * an active target.
     *
     * @param sParticipant  the name of the participant that stopped
     */
    public void onStopped(String sParticipant)
        {
        // The participant must be configured. Its id selects the bit in the stopped set.
        int nId = f_federation.findParticipant(sParticipant).getId();
        BitSet setCurrent;
        BitSet setNew;

        // Copy-on-write via compare-and-set. Readers use f_stoppedDestinations.get() without
        // locking, so a published BitSet must never be changed in place. Each update builds a
        // fresh copy and retries if another thread swapped the set first.
        do
            {
            setCurrent = f_stoppedDestinations.get();
            setNew     = new BitSet();
            setNew.or(setCurrent);
            setNew.set(nId);
            }
        while (! f_stoppedDestinations.compareAndSet(setCurrent, setNew));
        }

    /**
     * Record that the given participant is resuming, so that it is an active
     * target again.
     *
     * @param sParticipant  the participant that is resuming
     */
    public void onResuming(String sParticipant)
        {
        int nId = f_federation.findParticipant(sParticipant).getId();
        BitSet setCurrent;
        BitSet setNew;

        // Same copy-on-write loop as onStopped, clearing the bit instead of setting it.
        do
            {
            setCurrent = f_stoppedDestinations.get();
            setNew     = new BitSet();
            setNew.or(setCurrent);
            setNew.clear(nId);
            }
        while (! f_stoppedDestinations.compareAndSet(setCurrent, setNew));
        }

    // ----- Partition notifications ----------------------------------------

    /**
     * Notification that a partition has departed from the local member.
     *
     * @param nPid  the id of the departed partition
     */
    public void onPartitionDeparted(int nPid)
        {
        // A departed partition is dropped from every controller's pending and replicate-all state,
        // from the trackers and from the arriving set.
        for (DestinationController controller : getControllers())
            {
            controller.removePending(nPid);
            controller.resetReplicateAll(nPid);
            }
        clearPartition(nPid);
        modifyPartitionsArrivedSet(nPid, false);
        }

    /**
     * Notification that a partition has been assigned to the local member.
     *
     * @param nPid  the id of the assigned partition
     */
    public void onPartitionAssigned(int nPid)
        {
        // A plain assignment carries no journal, envelope or ack content. Its trackers start from
        // an empty partition, and the stream id is reset.
        onPartitionArriving(nPid, Collections.emptySet(),
                            Collections.emptySet(), Collections.emptySet(), false);
        }

    /**
     * Notification that a partition has arrived to the local member. The
     * notification includes the journal records, envelope records and
     * ack records of the partition so that the replication state can be
     * rebuilt.
     *
     * @param nPid          the id of the partition that arrived
     * @param setJournal    a {@link Set} of {@link BinaryEntry}
     *                      instances pointing to {@link JournalRecord} values
     * @param setEnv        a {@link Set} of {@link BinaryEntry}
     *                      instances of the Envelope cache
     * @param setAck        a {@link Set} of {@link BinaryEntry}
     *                      instances pointing to {@link PartitionStreamId} values
     * @param fRecovery     true if this is the result of a recovery, false
     *                      if of a partition transfer
     */
    public void onPartitionArriving(int nPid, Set<BinaryEntry> setJournal,
                                    Set<BinaryEntry> setEnv, Set<BinaryEntry> setAck,
                                    boolean fRecovery)
        {
        JournalReplicationStatus repStatus = getReplicationStatus();

        // mark the partition arriving and clear its tracking state
        modifyPartitionsArrivedSet(nPid, true);

        // Tracking state is cleared first, so nothing from earlier ownership survives the rebuild.
        clearPartition(nPid);

        // recompute envelope information with current values from the
        // partition if there are any current map entries
        long               nMinEnvId = -1;
        long               nMaxEnvId = -1;
        long               nNextEnvId = 1;
        Map<PartitionAwareLong, Binary>                                                                  mapEnv         = new TreeMap<PartitionAwareLong, Binary>();
        // Envelope keys are envelope ids. The single SimplePartitionKey entry holds the next
        // envelope id.
        for (BinaryEntry binEntry : setEnv)
            {
            Object oKey = binEntry.getKey();
            if (oKey instanceof PartitionAwareLong)
                {
                PartitionAwareLong paKey = (PartitionAwareLong) oKey;
                long                         nId    = paKey.getLong();

                if (nMinEnvId == -1 || nId < nMinEnvId)
                    {
                    nMinEnvId = nId;
                    }
                if (nId > nMaxEnvId)
                    {
                    nMaxEnvId = nId;
                    }

                Object      oValue = binEntry.getValue();
                // Pending sync requests are routed to their participant only on a transfer. A
                // recovery returns before notifyPending, so routing them there would have no
                // effect.
                if (SyncRequest.isSyncRequest(oValue) && !fRecovery)
                    {
                    String sParticipant = ((SyncRequest) oValue).getParticipant();
                    // partition transfer: route the pending sync request to its participant
                    addDestinationsForJRKey(binEntry.getBinaryValue(),
                                            Collections.singleton(sParticipant));
                    }

                mapEnv.put(paKey, binEntry.getBinaryValue());
                }
            else if (oKey instanceof SimplePartitionKey)
                {
                // envelope id key
                nNextEnvId = (Long) binEntry.getValue();
                }
            }
        // Turn the scanned range into tracker bounds. The low bound becomes one below the lowest
        // envelope present, and the high bound stays the highest present. With no envelopes, both
        // fall back to one below the next envelope id. Example: envelopes 5..9 with next id 10
        // give low=4 and high=9. No envelopes with next id 10 give low=9 and high=9. If the
        // next-id entry is also absent, nNextEnvId stays 1, so both bounds are 0.
        nMinEnvId = nMinEnvId == -1 ? nNextEnvId - 1 : nMinEnvId - 1;
        nMaxEnvId = nMaxEnvId == -1 ? nNextEnvId - 1 : nMaxEnvId;

        // A recovery starts tracking at the highest envelope id. A transfer starts one below the
        // lowest, so every envelope still present counts as outstanding. With envelopes 5..9 that
        // is 9 after a recovery and 4 after a transfer.
        long nInitialId = fRecovery ? nMaxEnvId : nMinEnvId;

        String str = String.format("envelope low=%d, high=%d, next=%d,"
                        + " envelope size=%d, journal size: %d, ack size: %d, recovered=%s",
                        nMinEnvId, nMaxEnvId, nNextEnvId, setEnv.size(),
                        setJournal.size(), setAck.size(), fRecovery);
        JournalTrace.trace(JournalTrace.Event.PARTITION_ARRIVED, nPid, null,
                           () -> str);

        // The committed high-water mark, the initial envelope id and the partition tracker must
        // all be seeded from the same bounds. Seed them before the stream id and journal
        // destinations are rebuilt, because those steps assume the tracker exists.
        getEnvelopeSequence().advanceLatestCommitted(nPid, nMaxEnvId);
        getEnvelopeSequence().setInitialEnvelopeId(nPid, nInitialId);
        repStatus.initializePartitionTracker(nPid, nInitialId);

        // take the outbound PartitionStreamId from the ack entries; after a
        // partition transfer its secondary id is incremented so that
        // destinations can tell the stream has moved
        PartitionStreamId outboundStreamId = null;

        for (BinaryEntry binEntry : setAck)
            {
            // Only the outbound ack entry carries this member's stream id. The first one found is
            // used.
            AckKey key = (AckKey) binEntry.getKey();
            if (! key.isOutbound())
                {
                continue;
                }

            outboundStreamId = (PartitionStreamId) binEntry.getValue();
            // After a transfer, bump the secondary id of the stored outbound stream id.
            // Destinations can then tell this stream apart from the one the previous owner sent.
            if (! fRecovery)
                {
                outboundStreamId.incrSecondaryId();
                }
            break;
            }

        // A recovery always starts a fresh, reset stream id, even if the Ack cache held one. A
        // transfer that finds no outbound ack entry does the same.
        if (outboundStreamId == null || fRecovery)
            {
            outboundStreamId = new PartitionStreamId().reset();
            }

        // Setup the partition tracker with the new PartitionStreamId
        repStatus.setPartitionStreamId(nPid, outboundStreamId);

        // store the PartitionStreamId in the Ack cache
        PartitionStreamId partStreamId = outboundStreamId;

        // Storing the stream id needs a cache invocation, so it runs on the daemon instead of the
        // calling thread. If that write does not happen, ensureOutboundStreamId runs again before
        // the next batch is sent, because the id is only marked stored after a successful write.
        f_daemon.executeTask(() -> ensureOutboundStreamId(nPid, partStreamId));

        // restart journal GC for this partition from the lowest envelope
        f_gcDaemon.resetLastGC(nPid, nMinEnvId);

        // After a recovery, journal destinations are not rebuilt and no pending work is announced.
        if (fRecovery)
            {
            // After a recovery, only the envelope sequence and the partition
            // tracker are re-initialized.
            return;
            }

        // Segmented journal records are reassembled here. All segments of one record must come
        // consecutively in setJournal. The counter i counts segments seen so far, and the record
        // is complete once i equals the segment count. The array is sized from the first segment
        // seen, and segment 0 supplies the key used for the record.
        Binary[] aBinaries = null;
        Binary          binSegmentedKey          = null;

        // This iteration does not resend the journal records; it only rebuilds
        // the f_mapJournalDestinations map from them.

        int i = 0;
        for (BinaryEntry binEntry : setJournal)
            {
            Binary binJRKey;
            JournalRecord jrnlRecord;
            BackingMapManagerContext ctx = f_backMapManager.getContext();

            Object        jrnlKey        = binEntry.getKey();
            if (jrnlKey instanceof JournalRecord.SegmentedKey)
                {
                i++;
                JournalRecord.SegmentedKey segmentedKey = (JournalRecord.SegmentedKey) jrnlKey;

                if (aBinaries == null)
                    {
                    aBinaries = new Binary[segmentedKey.getSegmentCount()];
                    }

                if (segmentedKey.getSegmentId() == 0)
                    {
                    binSegmentedKey = binEntry.getBinaryKey();
                    }

                JournalRecord jr    = (JournalRecord) binEntry.getValue();
                // Each segment holds a single entry whose binary value is that segment's slice of
                // the full record.
                JournalRecordEntry    jrEntry = (JournalRecordEntry) jr.getEntrySet().iterator().next();
                aBinaries[segmentedKey.getSegmentId()] = jrEntry.getBinaryValue();

                if (i == segmentedKey.getSegmentCount())
                    {
                    // Join the slices in segment-id order, then convert them with the journal
                    // cache's internal converter to get the whole JournalRecord back.
                    Binary binValue = Binary.join(aBinaries);

                    jrnlRecord = (JournalRecord) binEntry.getContext()
                            .getBackingMapContext(getJournalCacheName())
                            .getManagerContext()
                            .getValueFromInternalConverter().convert(binValue);

                    binJRKey = binSegmentedKey;

                    // prepare for the next segmented record
                    i               = 0;
                    aBinaries       = null;
                    binSegmentedKey = null;
                    }
                else
                    {
                    // The record is not complete yet, so no destinations can be computed for it.
                    continue; // continue to next binEntry
                    }
                }
            else
                {
                jrnlRecord = (JournalRecord) binEntry.getValue();

                binJRKey        = binEntry.getBinaryKey();
                }

            Set<JournalRecordEntry> setJREntries = jrnlRecord.getEntrySet();
            Set<String>             setDst       = new HashSet<>();

            for (JournalRecordEntry jrEntry : setJREntries)
                {
                // Bind the entry to this service's context before the filter evaluates it.
                jrEntry.setContext(ctx);
                setDst.addAll(f_journalFilter.evaluate(jrEntry));
                }

            // Records with no destination get no entry, so notifyPending has every destination
            // skip them.
            if (!setDst.isEmpty())
                {
                addDestinationsForJRKey(binJRKey, setDst);
                }
            }

        if (!mapEnv.isEmpty())
            {
            // notify the destinations of the pending envelopes; the others skip them
            Set<PartitionAwareLong> setPAKeys = mapEnv.keySet();
            // mapEnv is a TreeMap, so its keys and values iterate in the same ascending id order.
            // The key list and the journal key list therefore stay aligned.
            notifyPending(nPid, setPAKeys, new ArrayList<Binary>(mapEnv.values()));
            }
        }

    /**
     * Rebuild the replication state of the specified partition from its
     * current content.
     *
     * @param nPid         the id of the partition
     * @param fRecovery    true if this is the result of a recovery, false
     *                     if of a partition transfer
     */
    public void onPartitionRecovered(int nPid, boolean fRecovery)
        {
        // get the current content as of the now owned partition
        // and perform the familiar methods to examine its content
        onPartitionArriving(nPid, f_cacheComponent.getAll(nPid, getJournalCacheName()),
                            f_cacheComponent.getAll(nPid, getEnvelopeCacheName()),
                            f_cacheComponent.getAll(nPid, getAckCacheName()),
                            fRecovery);
        }

    // ----- FederationService notifications --------------------------------

    /**
     * Notification that one or more values have been added to the Envelope
     * cache and should be considered for processing.
     *
     * @param setBinEntry  the collection of binary entries added to the cache
     */
    public void onEnvelopeCacheRecordInserted(Set<BinaryEntry> setBinEntry)
        {
        for (BinaryEntry binEntry : setBinEntry)
            {
            Object oKey = binEntry.getKey();
            if (oKey instanceof PartitionAwareLong)
                {
                PartitionAwareLong keyEnv  = (PartitionAwareLong) oKey;
                Binary         binJRKey = binEntry.getBinaryValue();
                int                  nPid     = keyEnv.getPartitionId();

                Object               oValue     = binEntry.getValue();
                // A sync request is bound to the one participant that asked for it, not to the
                // filter's destinations.
                if (SyncRequest.isSyncRequest(oValue))
                    {
                    String sParticipant = ((SyncRequest) oValue).getParticipant();
                    addDestinationsForJRKey(binJRKey,
                                            Collections.singleton(sParticipant));
                    }

                // Envelope committed, update the local tracker
                getEnvelopeSequence().advanceLatestCommitted(nPid, keyEnv.getLong());

                notifyPending(nPid, Collections.singleton(keyEnv),
                              Collections.singletonList(binJRKey));
                }
            }
        }

    /**
     * Notification that one or more records have been inserted into the Journal
     * cache and need to be replicated to the federation.
     *
     * @param colOOBEntry  the collection of OutOfBandEntry for JournalRecords
     *                     added to the Journal cache
     */
    public void onRecordsInsertedInPostCommit(Collection<BinaryEntry> colOOBEntry)
        {
        Map<Integer, Set<UnsolicitedEntryAddProcessor.EntryHolder>> map  = new HashMap<>();
        // Group the inserted journal records by partition, so each partition gets a single
        // invocation.
        for (BinaryEntry binEntry : colOOBEntry)
            {
            UnsolicitedEntryAddProcessor.EntryHolder holder = new UnsolicitedEntryAddProcessor.EntryHolder(binEntry);
            int                        nPid   = holder.getPartition();
            Set<UnsolicitedEntryAddProcessor.EntryHolder> setEntry;

            setEntry = map.get(nPid);
            if (setEntry == null)
                {
                map.put(nPid, setEntry = new HashSet<>());
                }

            setEntry.add(holder);
            }

        NamedCache cacheEnv = getEnvelopeCache();
        // With no envelope cache, the grouped records are not submitted.
        if (cacheEnv != null)
            {
            // one asynchronous invocation per partition; failures are logged
            for (Map.Entry<Integer, Set<UnsolicitedEntryAddProcessor.EntryHolder>>
                        mapEntry : map.entrySet())
                {
                int nPid = mapEntry.getKey();

                // The key only routes the invocation to partition nPid. Each partition gets one
                // asynchronous invocation, and a failure is only logged.
                cacheEnv.invoke(new PartitionAwareLong(nPid, 0L),
                    instantiateProcessor(
                        new UnsolicitedEntryAddProcessor(mapEntry.getValue()), nPid,
                        null, new Continuation<Throwable>()
                        {
                        public void proceed(Throwable t)
                            {
                            CacheFactory.log(Base.printStackTrace(t), CacheFactory.LOG_ERR);
                            }
                        }));
                }
            }
        }

    // ----- methods to access to local members -----------------------------

    /**
     * Record the destinations of the specified journal record key.
     *
     * @param binKey           the binary journal record key
     * @param setDestinations  the names of the destinations
     */
    public void addDestinationsForJRKey(Binary binKey, Set<String> setDestinations)
        {
        f_mapJournalDestinations.put(binKey, setDestinations);
        }

    /**
     * Return the {@link JournalRecordEntryFilter} for the service.
     *
     * @return the JournalRecordEntryFilter instance
     */
    public JournalRecordEntryFilter getJournalRecordFilter()
        {
        return f_journalFilter;
        }

    // ----- management -----------------------------------------------------

    /**
     * Register the FederationManager MBean for this service within the current
     * cluster.
     */
    public void registerFederationMgrMBean()
        {
        Registry registry = getCacheService().getCluster().getManagement();
        if (registry != null)
            {
            registry.register(registry.ensureGlobalName(makeFederationMgrMBeanName()), f_federationMgr);
            m_fFedMgrRegistered = true;
            }
        }

    /**
     * Unregister the FederationManager MBean for this service within the current
     * cluster.
     */
    protected void unregisterFederationMgrMBean()
        {
        Registry registry = getCacheService().getCluster().getManagement();
        if (registry != null)
            {
            registry.unregister(registry.ensureGlobalName(makeFederationMgrMBeanName()));
            m_fFedMgrRegistered = false;
            }
        }

    /**
     * Register the Origin MBean for this service within the current cluster.
     *
     * @param origin  the OriginMBean instance to register
     */
    protected void registerOriginMBean(Origin origin)
        {
        Cluster  cluster  = getCacheService().getCluster();
        Registry registry = cluster.getManagement();
        if (registry != null)
            {
            String sName = registry.ensureGlobalName(makeOriginMBeanName(origin.getOriginParticipant()));

            try
                {
                registry.register(sName, new AnnotatedStandardEmitterMBean(origin, OriginMBean.class));
                }
            catch (NotCompliantMBeanException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }
        }

    /**
     * Unregister the Origin MBean for this service and the specified
     * origin.
     *
     * @param origin  the OriginMBean instance to unregister
     */
    protected void unregisterOriginMBean(Origin origin)
        {
        Registry registry = getCacheService().getCluster().getManagement();
        if (registry != null)
            {
            String sName = registry.ensureGlobalName(makeOriginMBeanName(origin.getOriginParticipant()));
            registry.unregister(sName);
            }
        }

    /**
     * Register the Destination MBean for this service and the specified
     * destination.
     *
     * @param controller  the DestinationController to register
     */
    public void registerDestinationMBean(DestinationController controller)
        {
        Cluster  cluster  = getCacheService().getCluster();
        Registry registry = cluster.getManagement();
        if (registry != null)
            {
            String sName = registry.ensureGlobalName(makeDestinationMBeanName(
                    controller.getParticipant().getName()));

            try
                {
                registry.register(sName, new AnnotatedStandardEmitterMBean(
                    controller.getDestination(), DestinationMBean.class));
                }
            catch (NotCompliantMBeanException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }
        }

    /**
     * Unregister the Destination MBean for this service and the specified
     * destination.
     *
     * @param controller  the DestinationController to unregister
     */
    public void unregisterDestinationMBean(DestinationController controller)
        {
        Registry registry = getCacheService().getCluster().getManagement();
        if (registry != null)
            {
            String sName = registry.ensureGlobalName(makeDestinationMBeanName(
                    controller.getParticipant().getName()));

            registry.unregister(sName);
            }
        }

    /**
     * Calculate the name of the FederationManager MBean.
     *
     * @return the name of the FederationManager MBean
     */
    protected String makeFederationMgrMBeanName()
        {
        return new StringBuilder("type=").append("Federation")
                .append(",service=").append(getCacheServiceName())
                .append(",").append("responsibility=").append("Coordinator")
                .toString();
        }

    /**
     * Calculate the name of the Destination MBean given a destination.
     *
     * @param sDestination  the name of the destination
     *
     * @return the name of the destination MBean
     */
    protected String makeDestinationMBeanName(String sDestination)
        {
        return "type=Federation,service=" + getCacheServiceName()
                + ",subType=Destination,name=" + sDestination;
        }

    /**
     * Calculate the name of the Origin MBean given an origin.
     *
     * @param sOrigin  the name of the origin
     *
     * @return the name of the Origin MBean
     */
    protected String makeOriginMBeanName(String sOrigin)
        {
        return "type=Federation,service=" + getCacheServiceName()
                + ",subType=Origin,name=" + sOrigin;
        }

    // ----- helpers and internal logic -------------------------------------

    /**
     * Instantiate a request to send to the specified destination.
     *
     * @param sParticipant  the name of the destination to send to
     * @param fSync        {@link Boolean#TRUE} iff the message is instantiated
     *                     in a synchronization context
     * @param iter         an {@link Iterator} of {@link Map.Entry} objects that must
     *                     contain {@link PartitionAwareLong} keys
     *
     * @return the newly instantiated request instance
     */
    protected ReplicateMessage instantiateReplicateMessage(String sParticipant,
                               boolean fSync, Iterator<Map.Entry<PartitionAwareLong, JournalRecord>> iter)
        {
        DestinationController controller       = ensureController(sParticipant);
        PartitionAwareLong first            = null;
        PartitionAwareLong last             = null;
        JournalReplicationStatus status           = getReplicationStatus();
        Map<PartitionAwareLong, JournalRecord>                 map              = new LinkedHashMap<>();

        EntryFilter filterDist  = fSync
                ? AlwaysFilter.INSTANCE
                : f_journalFilter.getDistributionFilter(sParticipant);

        long ldtNow = Base.getSafeTimeMillis();
        long  cTotalPendingMillis = 0;
        int         cEntries              = 0;

        while (iter.hasNext())
            {
            Map.Entry<PartitionAwareLong, JournalRecord> recordEntry = iter.next();
            if (recordEntry.getValue() == null)
                {
                // if a JournalRecord has expired from the backing map it must
                // be ignored at this point.  it will be GC'ed from the cache
                // at a later time
                continue;
                }

            long cJournalMillis  = ldtNow - recordEntry.getValue().getCreatedTimestamp();
            cTotalPendingMillis += cJournalMillis;

            if (first == null)
                {
                first = recordEntry.getKey();
                }

            Set<JournalRecordEntry> setRecordEntries = new HashSet<>();

            for (JournalRecordEntry entry : recordEntry.getValue().getEntrySet())
                {
                long cTTL = entry.getExpiry();

                // The default-expiry marker (0) and the never-expire marker (-1) are sent as they
                // are. Any other expiry is reduced by the record's age. Example: expiry 60000 ms
                // on a record 45000 ms old leaves 15000 ms. On a record 70000 ms old it leaves
                // -10000 ms, and the entry is dropped.
                if (cTTL != 0 && cTTL != -1)
                    {
                    // This entry may have been in the cache for sufficiently long
                    // to have expired.
                    cTTL -= cJournalMillis;

                    if (cTTL  <= 0)
                        {
                        // the entry has expired; it is not sent
                        PartitionAwareLong key     = recordEntry.getKey();
                        int          nPid     = key.getPartitionId();
                        long               lLastAck = status.getLastAck(sParticipant, nPid);
                        long               lKey     = key.getLong();

                        JournalTrace.trace(JournalTrace.Event.VETOED_EXPIRED_ENTRY, nPid,
                                    sParticipant, () -> String.format("Key = %s Entry = %s",
                                        key, entry.toString()));

                        // The ack may only advance one contiguous id at a time. Example: with last
                        // ack 41, dropping record 42 acks 42. Dropping record 43 acks nothing
                        // here, and the sent counter covers it.
                        if (lLastAck == lKey - 1)
                            {
                            // No further entries will be sent, advance the
                            // ack.  The destination is ok with not seeing an
                            // expired entry so there is nothing to do if
                            // last processed is ahead of the ack as well
                            status.ack(sParticipant, key);
                            }

                        continue;
                        }

                    entry.expire(cTTL);
                    }

                FederatedCacheMetadata.ParticipantMetadata metadata = f_backMapManager
                        .ensureMetadata(entry.getSourceCacheName())
                        .getParticipantMetadata(sParticipant);

                // ensure the entry on the right context before evaluating the filter
                entry.setContext(f_backMapManager.getContext());
                // Old values are stripped when the destination is configured not to receive them.
                if (!controller.getParticipant().isSendOldValue())
                    {
                    entry.setSendOldValue(false);
                    }

                // Entries go out only when the local participant is a sender for the entry's
                // cache. A sync sends regardless, and it also uses AlwaysFilter, so no entry is
                // vetoed by distribution.
                if (metadata.isSender(f_sLocalParticipant) || fSync)
                    {
                    if (filterDist.evaluateEntry(entry))
                        {
                        String sDestCache = metadata.getDestinationCache();
                        // When the metadata names a different destination cache, the entry is
                        // retargeted to it.
                        if (sDestCache != null)
                            {
                            entry.setDestCacheName(sDestCache);
                            }

                        setRecordEntries.add(entry);
                        cEntries++;
                        }
                    else
                        {
                        PartitionAwareLong key     = recordEntry.getKey();
                        int          nPid     = key.getPartitionId();
                        long               lLastAck = status.getLastAck(sParticipant, nPid);

                        // A record vetoed by the distribution filter is acked under the same
                        // contiguity rule as an expired one. It must directly follow the last ack.
                        if (lLastAck == key.getLong() - 1)
                            {
                            status.ack(sParticipant, key);
                            }

                        JournalTrace.trace(JournalTrace.Event.DISTRIBUTION_FILTER_VETOED_ENTRY,
                                            nPid, sParticipant, ()-> String.format(
                                            "Key = %s Entry = %s", key, entry.toString()));
                        }
                    }
                }

            if (!setRecordEntries.isEmpty())
                {
                // Change events are built only when an interceptor is subscribed. An interceptor
                // may then change or drop records, so the set is rebuilt from the finalized
                // changes and may end up empty.
                if (f_dispatcher.isSubscribed(FederatedChangeEvent.Type.REPLICATING))
                    {
                    // Build a changeset with the current version of replicating entries
                    Map<String, Iterable<ChangeRecord<Object, Object>>> mapRecords =
                            generateChangeRecordMap(setRecordEntries, FederatedChangeEvent.Type.REPLICATING);

                    // let interceptors modify the change records
                    f_dispatcher.dispatchFederatedChangeEvent(
                        FederatedChangeEvent.Type.REPLICATING, sParticipant, mapRecords);

                    setRecordEntries = finalizeChanges(mapRecords);
                    }

                // A record whose entries were all dropped is left out of the message. It still
                // moves last forward below.
                if (!setRecordEntries.isEmpty())
                    {
                    map.put(recordEntry.getKey(), new JournalRecord(setRecordEntries));
                    }
                }
            // last advances for every non-null record examined, including ones that send nothing.
            // send() relies on this to move the sent counter past dropped records.
            last = recordEntry.getKey();
            }

        ReplicateMessage request = (ReplicateMessage)
                getEndPointManager().getMessageFactory(sParticipant)
                            .createMessage(ReplicateMessage.TYPE_ID);
        request.setRecords(new ArrayList<>(map.entrySet()));
        // Stream id, range and timing are set only when at least one entry survived. Otherwise the
        // message has no stream id, and send() treats it as empty.
        if (cEntries > 0)
            {
            // A batch is taken to belong to a single partition, the one of the first record
            // examined.
            int                  nPid     = first.getPartitionId();
            PartitionStreamId streamId = status.getPartitionStreamId(f_sClusterName, nPid);

            // Make sure the stream id is stored before a batch carries it. This is a no-op once
            // the id is marked stored.
            ensureOutboundStreamId(nPid, streamId);

            request.setPartitionStreamId(streamId);
            // The batch starts right after the last ack, not at the first record examined. Any gap
            // left by dropped records is then covered. Example: last ack 41 gives first id 42,
            // even if 42 and 43 were dropped.
            request.setFirst(new PartitionAwareLong(nPid, status.getLastAck(sParticipant, nPid) + 1));
            request.setLast(last);
            request.setEntryCount(cEntries);
            request.setRequestSentTimestamp(ldtNow);
            // cEntries is above zero here, so the average cannot divide by zero.
            request.setBatchPendingMillis(cTotalPendingMillis / cEntries);

            controller.incrementEntriesSentCount(cEntries);
            }

        return request;
        }

    /**
     * Construct a ChangeSet of ChangeRecords from the provided BinaryEntry set.
     *
     * @param setEntries  the set of entries to create ChangeRecords for
     * @param eventType   the type of event being processed
     *
     * @return a map of cache name to ChangeRecords
     */
    public <E extends BinaryEntry> Map<String, Iterable<ChangeRecord<Object, Object>>>
        generateChangeRecordMap(Set<E> setEntries, FederatedChangeEvent.Type eventType)
        {
        Map<String, Iterable<ChangeRecord<Object, Object>>> mapChanges = new HashMap<>();

        for (E entry : setEntries)
            {
            BackingMapContext bmCtx  = entry.getBackingMapContext();
            String            sCache = bmCtx.getCacheName();
            Set<ChangeRecord<Object, Object>> setChangedEntries
                                     = (Set) mapChanges.get(sCache);

            if (setChangedEntries == null)
                {
                mapChanges.put(sCache, setChangedEntries = new HashSet<>());
                }

            setChangedEntries.add(new FederatedChangeRecord<>(entry, entry, eventType));
            }

        return mapChanges;
        }

    /**
     * Return a set of entries ready for replication based on the ChangeSet.
     *
     * @param mapRecords   the change records to create the entries from
     *
     * @return the entries to replicate
     */
    protected Set<JournalRecordEntry> finalizeChanges(Map<String, Iterable<ChangeRecord<Object, Object>>> mapRecords)
        {
        Set<JournalRecordEntry> setEntries = new HashSet<>();
        for (Iterable<ChangeRecord<Object, Object>> itr : mapRecords.values())
            {
            for (ChangeRecord<Object, Object> changeRecord : itr)
                {
                BinaryEntry entry;
                if ((entry = (BinaryEntry) ((FederatedChangeRecord) changeRecord)
                        .finalizeChange()) != null)
                    {
                    setEntries.add((JournalRecordEntry) entry);
                    }
                }
            }
        return setEntries;
        }

    /**
     * Store and notify that there is work for a destination, given the envelopes
     * to process.
     *
     * @param nPid       partition number
     * @param setPAKeys  the partition aware key set containing key id plus partition
     * @param listKeys   the journal binary keys corresponding to the this set of
     *                   PartitionAware long keys
     */
    protected void notifyPending(int nPid, Set<PartitionAwareLong> setPAKeys, List<Binary> listKeys)
        {
        // queue up the work so that destinations process the corresponding items
        PartitionSet parts = instantiatePartitionSet();
        parts.add(nPid);

        Set<String> setDestinations = new HashSet<>();
        for (Binary binKey : listKeys)
            {
            // Each journal key's destinations are removed as they are read, so they are used once.
            // A key with no recorded destinations adds no destination, and every configured
            // destination then skips it.
            Set<String> setDst = f_mapJournalDestinations.remove(binKey);
            if (setDst != null && !setDst.isEmpty())
                {
                setDestinations.addAll(setDst);
                }
            }

        for (String sDestination : setDestinations)
            {
            ensureController(sDestination).notifyPending(parts);
            }

        // any destination not supposed to receive these items should "skip over" them
        Set<String> setSkipped = new HashSet<>(f_setDestinations);
        setSkipped.removeAll(setDestinations);
        skipProcessing(nPid, setPAKeys, setSkipped);
        }

    /**
     * Fail all destinations with the specified error description.
     *
     * @param sDesc  a String describing the error
     */
    public void notifyError(String sDesc)
        {
        for (DestinationController controller : f_mapController.values())
            {
            // Each destination is failed asynchronously on the daemon with the same reason.
            f_daemon.executeTask(()-> f_cacheComponent.updateParticipantState(
                    controller.getParticipant().getName(),
                    new StateChangeCommand(StateChangeCommand.Action.FAIL)
                    .setReason(sDesc)));
            }
        }

    /**
     * Mark the specified set of envelopes for the specified partition as having
     * been "processed" for the specified destinations such that the replication
     * controller will "skip this processing".
     *
     * @param nPid           partition number
     * @param setPAKeys      the {@link Set} of partition aware envelope ids
     * @param setParticipants  the destinations to pretend to process the given
     *                       items
     */
    protected void skipProcessing(int nPid, Set<PartitionAwareLong> setPAKeys, Set<String> setParticipants)
        {
        // record the skipped envelopes for the specified destinations
        JournalReplicationStatus repStatus = getReplicationStatus();

        for (String sParticipant : setParticipants)
            {
            JournalTrace.trace(JournalTrace.Event.SKIP_PROCESSING, nPid, sParticipant,
                    ()-> String.valueOf(setPAKeys));

            // Recording the skip lets the tracker for that participant move past these envelopes
            // without sending them.
            repStatus.recordSkipped(sParticipant, nPid, setPAKeys);
            }
        }

    /**
     * Clear all envelope & replication tracking information out of the local
     * trackers from the specified partition.
     *
     * @param nPid  partition id
     */
    protected void clearPartition(int nPid)
        {
        getEnvelopeSequence().clearPartition(nPid);
        getReplicationStatus().clearPartition(nPid);
        }

    /**
     * Atomically update the partition arriving set.
     *
     * @param nPid  partition id to be added or removed from the set
     * @param fAdd determines whether the specified partition id should be
     *              added or removed from the set
     */
    protected void modifyPartitionsArrivedSet(int nPid, boolean fAdd)
        {
        PartitionSet partsCurrent, partsNew;
        // Copy-on-write via compare-and-set, as for the stopped set. The PartitionSet held by the
        // reference is read without locking and is never changed in place.
        do
            {
            partsCurrent = f_atomicPartsArriving.get();

            // copy the current parts, add or remove the partition,
            // then swap it in (compare and set)
            partsNew = new PartitionSet(partsCurrent);

            if (fAdd)
                {
                partsNew.add(nPid);
                }
            else
                {
                partsNew.remove(nPid);
                }
            }
        while (! f_atomicPartsArriving.compareAndSet(partsCurrent, partsNew));
        }

    /**
     * Return the active target participants for this record.
     *
     * @param record  the JournalRecord to return targets for
     *
     * @return  the targets for this record
     */
    protected BitSet getActiveTargetParticipants(JournalRecord record)
        {
        BitSet setTarget = new BitSet();

        // get combined set of possible target participants for the source caches
        // of the record's entries
        for (JournalRecordEntry entry : record.getEntrySet())
            {
            setTarget.or(getFederatedCacheMetadata(entry.getSourceCacheName())
                                 .getTargetParticipants());
            }

        // remove any stopped targets
        setTarget.andNot(f_stoppedDestinations.get());

        return setTarget;
        }

    /**
     * Return the target participants for the specified cache.
     *
     * @param sCache  the name of the cache
     *
     * @return  the target participants the specified cache replicates to
     */
    protected BitSet getActiveTargetParticipants(String sCache)
        {
        BitSet setTarget = new BitSet();

        // get combined set of possible target participants for the given source cache name
        setTarget.or(getFederatedCacheMetadata(sCache).getTargetParticipants());

        // remove any stopped targets
        setTarget.andNot(f_stoppedDestinations.get());

        return setTarget;
        }

    protected FederatedCacheMetadata getFederatedCacheMetadata(String sCacheName)
        {
        return f_backMapManager.ensureMetadata(sCacheName);
        }

    // ----- accessing internals --------------------------------------------

    /**
     * Return the {@link Origin} for the specified origin participant.
     *
     * @param sOrgParticipant  name of the origin participant
     *
     * @return an Origin instance
     */
    public Origin ensureOrigin(String sOrgParticipant)
        {
        Origin origin = f_mapOrigin.get(sOrgParticipant);
        if (origin == null)
            {
            f_mapOrigin.put(sOrgParticipant, origin = new Origin(sOrgParticipant));
            registerOriginMBean(origin);
            }
        return origin;
        }

    /**
     * Return the {@link DestinationController} for the specified destination.
     * If necessary, this method will create a DestinationController for the
     * requested destination.
     *
     * @param sParticipant  the name of the destination
     *
     * @return a DestinationController instance
     *
     * @throws IllegalArgumentException if the provided destination is unknown
     *                                  by this service
     */
    public DestinationController ensureController(String sParticipant)
        {
        DestinationController controller = f_mapController.get(sParticipant);
        if (controller == null)
            {
            // use the segmented map's locking to avoid creating more than one
            // controller for a given destination
            ((SegmentedConcurrentMap) f_mapController).lock(sParticipant, -1L);

            try
                {
                controller = f_mapController.get(sParticipant);
                if (controller == null)
                    {
                    Participant participant = f_federation.findParticipant(sParticipant);
                    if (participant == null)
                        {
                        throw new IllegalArgumentException(
                            String.format("Participant %s is not known by this service",
                                          sParticipant));
                        }

                    // Publish the controller before applying its initial state. Calls made during
                    // changeState can then find it through the map.
                    f_mapController.put(sParticipant, controller = new DestinationController(this, participant));

                    // The initial state comes from the map filled for every configured destination
                    // in start().
                    StateChangeCommand initialState = (StateChangeCommand) f_stateChangeListener
                                    .getParticipantStateMap().get(sParticipant);

                    // If START, leave it be as that is the default
                    if (initialState.getAction() != StateChangeCommand.Action.START)
                        {
                        controller.changeState(initialState);
                        }

                    // queue up registration as we already own the controller lock
                    f_daemon.executeTask(()-> registerDestinationMBean(getController(sParticipant)));
                    }
                }
            finally
                {
                ((SegmentedConcurrentMap) f_mapController).unlock(sParticipant);
                }
            }
        return controller;
        }

    /**
     * Ensure the specified outbound PartitionStreamId is stored in the Ack cache.
     *
     * @param nPid      partition number
     * @param streamId  the outbound PartitionStreamId
     *
     * @return  true if the provided PartitionStreamId is either contained
     *          in the ack cache or any corresponding attempt to ensure
     *          presence of this state succeeded
     */
    protected boolean ensureOutboundStreamId(int nPid, PartitionStreamId streamId)
        {
        // Once an id is marked stored, the Ack cache is not touched again for it.
        boolean fStored = streamId.isStored();
        if (!fStored)
            {
            try
                {
                AckKey      keyAck         = new AckKey(-1, f_sClusterName, nPid);
                NamedCache  cacheAck       = getJournalRecordAckCache();
                final int   nMemberClient  = cacheAck.getCacheService()
                                                 .getCluster().getLocalMember().getId();
                // The processor runs on the member that owns the Ack entry. It writes the stream
                // id only when that member is still the one that asked. Otherwise it returns
                // false, the id is not marked stored, and a later call tries again.
                fStored = (Boolean) cacheAck.invoke(keyAck, (entry) ->
                    {
                    final int nMemberThis = ((BinaryEntry) entry).getContext()
                                                 .getCacheService().getCluster()
                                                 .getLocalMember().getId();

                    // the invocation must be cancelled if this is no longer the owner
                    if (nMemberThis == nMemberClient)
                        {
                        // Skip the write when the cache already holds an equal id.
                        if (!streamId.equals(entry.getValue()))
                            {
                            entry.setValue(streamId);
                            }

                        return true;
                        }
                    else
                        {
                        JournalTrace.log("partition " + nPid + "|Canceled storing "
                                + streamId + " in the Ack cache as the requesting member ("
                                + nMemberClient + ") is no longer the partition owner ("
                                + nMemberThis + ')', 7);
                        }

                    return false;
                    });

                if (fStored)
                    {
                    streamId.setStored();
                    }
                }
            catch (Exception ex)
                {
                CacheFactory.log(String.format("partition %d|Failed to update Ack cache "
                        + "with the latest outbound PartitionStreamId: %s",
                        nPid, ex), CacheFactory.LOG_ERR);
                }
            }

        return fStored;
        }

    /**
     * Return the member of the specified participant at the given end point,
     * falling back to the destination's last known member.
     *
     * @param sParticipant  the name of the participant
     * @param endPoint      the end point of the member
     *
     * @return the member, or "N/A" if no participant is specified
     */
    public String getMember(String sParticipant, EndPoint endPoint)
        {
        // A null participant gives "N/A". Otherwise the result may be null when neither an origin
        // nor a controller knows a member.
        if (sParticipant == null)
            {
            return "N/A";
            }

        String    member = null;

        Origin origin = f_mapOrigin.get(sParticipant);
        if (origin != null)
            {
            // Origin members are keyed by the end point's string form.
            member = (String) origin.getMapMembers().get(endPoint.toString());
            }

        if (member == null)
            {
            DestinationController controller = getController(sParticipant);
            if (controller != null)
                {
                member = controller.getDestination().getMember();
                }
            }

        return member;
        }

    /**
     * Return the name of the participant at the specified end point.
     *
     * @param endPoint  address
     *
     * @return the name of the participant
     */
    public String getParticipantName(EndPoint endPoint)
        {
        String sParticipant = getEndPointManager().getParticipantName(endPoint);

        // When the end point manager does not know the end point, origins are searched by the end
        // point's string form.
        if (sParticipant == null)
            {
            String sEndPoint = endPoint.toString();

            for (Origin origin : f_mapOrigin.values())
                {
                if (origin.getMapMembers().get(sEndPoint) != null)
                    {
                    return origin.getOriginParticipant();
                    }
                }
            }

        return sParticipant;
        }

    /**
     * Return the component's federation definition.
     *
     * @return the Federation
     */
    public Federation getFederation()
        {
        return f_federation;
        }

    /**
     * Return the name of local Participant.
     *
     * @return  the name of the local Participant
     */
    public String getLocalParticipantName()
        {
        return f_sLocalParticipant;
        }

    /**
     * Return the destination controller of the specified participant.
     *
     * @return the destination controller, or null if none exists
     */
    public DestinationController getController(String sParticipant)
        {
        return f_mapController.get(sParticipant);
        }

    /**
     * Return all destination controllers.
     *
     * @return the destination controllers
     */
    public Collection<DestinationController> getControllers()
        {
        return f_mapController.values();
        }
    /**
     * Get the ConfigurableCacheFactory from the service.
     *
     * @return the ConfigurableCacheFactory from the service
     */
    public ConfigurableCacheFactory getConfigurableCacheFactory()
        {
        return getCacheService().getBackingMapManager().getCacheFactory();
        }

    /**
     * Get the cache service name.
     *
     * @return the cache service name
     */
    public String getCacheServiceName()
        {
        return f_cacheComponent.getServiceName();
        }

    /**
     * Get the cache service to which this management is associated.
     *
     * @return the cache service to which this management is associated
     */
    public FederatedCacheComponent getCacheService()
        {
        return f_cacheComponent;
        }

    /**
     * Return the service's BackingMapManager.
     *
     * @return the service's BackingMapManager
     */
    public FederatedBackingMapManager getBackingMapManager()
        {
        return f_backMapManager;
        }

    /**
     * Return the {@link EnvelopeSequence} instance for the service.
     *
     * @return the EnvelopeSequence instance
     */
    public EnvelopeSequence getEnvelopeSequence()
        {
        return f_sequence;
        }

    /**
     * Return the {@link JournalReplicationStatus} instance for the service.
     *
     * @return the JournalReplicationStatus instance
     */
    public JournalReplicationStatus getReplicationStatus()
        {
        return f_replicationStatus;
        }

    /**
     * Return the Protocol instance for this service.
     *
     * @return the Protocol instance
     */
    public Protocol getProtocol()
        {
        return f_protocol;
        }

    /**
     * Return the MessageHandler instance for this service and the destination
     * supplied.
     *
     * @param sParticipant  the name of the Destination for which this
     *                     MessageHandler will be used
     *
     * @return the MessageHandler instance
     */
    public MessageHandler getMessageHandler(String sParticipant)
        {
        return f_mapMessageHandler.get(getController(sParticipant).getParticipant().getType());
        }

    /**
     * Return the {@link EndPointManager} instance for the cluster bus.
     *
     * @return the EndPointManager instance for the cluster bus
     */
    public EndPointManager getEndPointManager()
        {
        return f_mapMessageHandler.get(Participant.Type.CLUSTER).getEndPointManager();
        }

    /**
     * Return the Ack {@link NamedCache} instance.
     *
     * @return the Ack cache
     */
    public NamedCache getJournalRecordAckCache()
        {
        // Racing callers may each call getNamedCache. The volatile field keeps the reference
        // written last.
        NamedCache cacheAck = m_cacheAck;
        if (cacheAck == null)
            {
            m_cacheAck = cacheAck = getNamedCache(getAckCacheName());
            }
        return cacheAck;
        }

    /**
     * Return the JournalRecord {@link NamedCache} instance.
     *
     * @return the JournalRecord cache
     */
    public NamedCache getJournalRecordCache()
        {
        NamedCache cacheJR = m_cacheJR;
        if (cacheJR == null)
            {
            m_cacheJR = cacheJR = getNamedCache(getJournalCacheName());
            }
        return cacheJR;
        }

    /**
     * Return the Envelope {@link NamedCache} instance.
     *
     * @return the Envelope cache
     */
    public NamedCache getEnvelopeCache()
        {
        NamedCache cacheEnv = m_cacheEnv;
        if (cacheEnv == null)
            {
            m_cacheEnv = cacheEnv = getNamedCache(getEnvelopeCacheName());
            }
        return cacheEnv;
        }

    /**
     * Return the {@link FederatedServiceLoadBalancer} for this service,
     * or null if one is not specified.
     *
     * @return {@link FederatedServiceLoadBalancer} for this service or null
     */
    public FederatedServiceLoadBalancer getLoadBalancer()
        {
        return f_svcLoadBalancer;
        }

    /**
     * Return the version counter of the partition.
     *
     * @param nPid  partition id of the partition
     *
     * @return the version counter
     */
    public long getPartitionVersionCounter(int nPid)
        {
        return f_cacheComponent.getPartitionVersionCounter(nPid);
        }

    /**
     * Decrement the pending record count by 1.  When the count reaches zero,
     * any registered local backlog is disposed.
     */
    public void decrementPendingRecordCount()
        {
        // Only the decrement that reaches zero releases the backlog handle. getAndSet(null) makes
        // sure one handle is disposed once, even if onLocalBacklog races with this.
        if (f_pendingRecords.decrementAndGet() == 0)
            {
            Disposable disposable = f_backlogEvent.getAndSet(null);
            if (disposable != null)
                {
                JournalTrace.log("Excessive backlog of incoming replication has cleared",
                        9);
                disposable.dispose();
                }
            }
        }

    /**
     * Return a String describing the current state of this service.
     *
     * @return a String describing the current state of the service
     */
    public String getVerboseState()
        {
        String sLine = System.getProperty("line.separator");

        StringBuilder builder = new StringBuilder();
        builder.append("Service Name: ").append(f_cacheComponent.getServiceName())
            .append(sLine);
        builder.append("Backlogged (applying to this service): ").append(f_backlogEvent.get() != null)
            .append(sLine);

        builder.append("Pending batches: ").append(f_pendingRecords).append(sLine);
        builder.append("Target user caches: ").append(f_mapUserCache.keySet())
            .append(sLine).append(sLine);

        builder.append(f_sequence.getVerboseState()).append(sLine).append(sLine);
        builder.append(f_replicationStatus.getVerboseState()).append(sLine).append(sLine);

        for (DestinationController controller : f_mapController.values())
            {
            builder.append(controller.getVerboseState()).append(sLine);
            }

        builder.append(getEndPointManager().getVerboseState());

        return builder.toString();
        }

    /**
     * Return a named cache instance from the cache service.
     *
     * @param sCacheName  the name of the cache
     *
     * @return the requested cache
     */
    protected NamedCache getNamedCache(String sCacheName)
        {
        return f_cacheComponent.ensureCache(sCacheName, null);
        }

    /**
     * Return the max allowed value size for a segmentable work item.
     *
     * @return the max allowed value size for a segmentable work item
     */
    protected int getJCacheMaxValueSize()
        {
        return f_nJCacheMaxValueSize;
        }

    /**
     * Execute an async job from within the Federated service context.
     *
     * @param task the job to execute
     */
    public void executeTask(Runnable task)
        {
        f_daemon.executeTask(task);
        }

    /**
     * Return true if all ownership-enabled members of the service run a
     * version that supports splitting journal records (12.2.1.3.3 or later).
     *
     * @return true if record splitting is enabled
     */
    public boolean isRecordSplittingEnabled()
        {
        Cluster                cluster = f_cacheComponent.getCluster();
        DistributedCacheService service = (DistributedCacheService)
                cluster.getService(f_cacheComponent.getServiceName());
        // Splitting needs every ownership-enabled member to meet the minimum version.
        return f_cacheComponent.isVersionCompatible(
                service.getOwnershipEnabledMembers(), 12, 2, 1, 3, 3);
        }

    /**
     * Emits a JMX notification.
     *
     * @param sType      The type of the notification
     * @param sUserData  The participant, used as the source of the notification
     * @param sMessage   Human-readable message describing the notification
     */
    protected void emitNotification(String sType, String sUserData, String sMessage)
        {
        Registry   mgmt     = getCacheService().getCluster().getManagement();
        if (mgmt != null)
            {
            String sBean = mgmt.ensureGlobalName(
                    String.format("type=Federation,service=%s,subType=Destination,name=%s",
                    getCacheServiceName(), sUserData));
            // The notification uses sequence number 0 and comes from the participant's Destination
            // MBean name.
            Notification note = new Notification(sType, sUserData, 0, sMessage);

            mgmt.getNotificationManager().trigger(sBean, note);
            }
        }

    // ----- inner class: ContinuationProcessor -----------------------------

    /**
     * An asynchronous EntryProcessor that may be invoked with a continuation
     * to take followup action after normal completion. Note that in the event
     * of failure of this action, it is the responsibility of the client code to
     * handle appropriately.
     */
    public class ContinuationProcessor
            extends AsynchronousProcessor
        {
        // ----- constructors -----------------------------------------------

        /**
         * Construct a new AsynchronousProcessor that will adapt the provided
         * EntryProcessor by executing it asynchronously. If a  continuation is
         * supplied, it will be invoked upon successful processing in the
         * provided EntryProcessor.
         *
         * @param processor          the EntryProcessor for this
         *                           AsynchronousProcessor to delegate to.
         * @param nPid               the partition the processor is bound to
         * @param continuation       an optional Continuation that will be notified of success
         * @param continuationFail   an optional Continuation that will be notified of failure
         */
        protected ContinuationProcessor(InvocableMap.EntryProcessor processor, int nPid,
                final Continuation continuation,
                final Continuation continuationFail)
            {
            // nPid is passed to AsynchronousProcessor as its unit-of-order id, so processors for
            // one partition run in submission order.
            super(processor, nPid);
            assert nPid != 0;
            f_continuation     = continuation;
            f_continuationFail = continuationFail;
            }

        // ----- AsynchronousProcessor methods ------------------------------

        /**
         * Invoke the continuation.
         */
        @Override
        public void onComplete()
            {
            super.onComplete();

            // Nothing is scheduled when neither continuation is set.
            if (f_continuation != null || f_continuationFail != null)
                {
                // Continuations run on the control daemon, not on the thread that completed the
                // processor. At most one of them runs per completion.
                f_daemon.executeTask(()->
                    {
                    boolean fFailed = isCompletedExceptionally();

                    if (f_continuation != null && ! fFailed)
                        {
                        f_continuation.proceed(getResult());
                        }
                    else  if (f_continuationFail != null && fFailed)
                        {
                        f_continuationFail.proceed(getException());
                        }
                    });
                }
            }

        // ----- data members -----------------------------------------------

        /**
         * The continuation to invoke upon successful processing.
         */
        final private Continuation f_continuation;

        /**
         * The continuation to invoke upon failed processing.
         */
        final private Continuation f_continuationFail;
        }


    // ----- data members ---------------------------------------------------
    /**
     * A Boolean indicating that the service is started.
     */
    private volatile boolean m_fRunning;

    /**
     * The set of registered federated caches for this service.
     */
    private final Set<String> f_setFederatedCaches = new HashSet<>();

    /**
     * The Federation definition.
     */
    private final Federation f_federation;

    /**
     * The parent cache service.
     */
    private final FederatedCacheComponent f_cacheComponent;

    /**
     * The underlying backing map manager for this service.
     */
    private final FederatedBackingMapManager f_backMapManager;

    /**
     * A boolean indicating whether the FederationManager MBean has been
     * registered.
     */
    private boolean m_fFedMgrRegistered = false;

    /**
     * The wrapper around the management methods and attributes for a
     * FederatedCache service, and more importantly, the MBean provider.
     */
    private final FederationManager f_federationMgr;

    /**
     * The dispatcher for the service.
     */
    private final FederatedCacheServiceDispatcher f_dispatcher;

    /**
     * The service's FederatedServiceLoadBalancer.
     */
    private final FederatedServiceLoadBalancer f_svcLoadBalancer;

    /**
     * A Protocol instance for this service.
     */
    private final Protocol f_protocol;

    /**
     * The {@link EnvelopeSequence} instance.
     */
    private final EnvelopeSequence f_sequence;

    /**
     * The {@link JournalReplicationStatus} instance.
     */
    private final JournalReplicationStatus f_replicationStatus;

    /**
     * The partitions that have yet to arrive as a result of an
     * asynchronous transfer.
     */
    private final AtomicReference<PartitionSet> f_atomicPartsArriving;

    /**
     * The name of the local participant.
     */
    private final String f_sLocalParticipant;

    /**
     * The name of the cluster.
     */
    private final String f_sClusterName;

    /**
     * The filter for entry/destination pairs.
     */
    private final JournalRecordEntryFilter f_journalFilter;

    /**
     * All of the local destinations configured for the service.
     */
    private final Set<String> f_setDestinations = new HashSet<>();

    /**
     * The Participant state change listener.
     */
    private final ParticipantStateChangeListener f_stateChangeListener;

    /**
     * A daemon that manages control of the FederatedCache service.
     */
    private final TaskDaemon f_daemon;

    /**
     * A daemon that manages cleanup of the JournalRecords.
     */
    private final JournalRecordGCDaemon f_gcDaemon;

    /**
     * Optionally registered backlog (flow control) event, applying to the
     * local FederatedCache service.
     */
    private final AtomicReference<Disposable> f_backlogEvent;

    /**
     * The count of pending batches.  The backlogEvent will be cleared when
     * this count reaches 0, and an event is set.
     */
    private final AtomicInteger f_pendingRecords;

    /**
     * The Origin for each origin participant.
     */
    private final Map<String, Origin> f_mapOrigin = new ConcurrentHashMap<>();

    /**
     * A map of destination names and their corresponding controller.
     */
    private final Map<String, DestinationController> f_mapController = new SegmentedConcurrentMap();

    /**
     * The message handlers by participant type.
     */
    private final EnumMap<Participant.Type, MessageHandler> f_mapMessageHandler = new EnumMap<>(Participant.Type.class);

    /**
     * Bit set containing a bit for each participant that has stopped.
     * No replication to such destinations should occur.
     */
    private final AtomicReference<BitSet> f_stoppedDestinations = new AtomicReference<>(new BitSet());

    /**
     * The user NamedCache instances by cache name.
     */
    private final Map<String, NamedCache> f_mapUserCache = new ConcurrentHashMap<>();

    /**
     * A map of journal keys to the destinations they are going to.  For use in
     * redistribution and partition transfer or recovery processing
     */
    private final Map<Binary, Set<String>> f_mapJournalDestinations =
            new ConcurrentHashMap<>();

    /**
     * The lazily obtained Envelope, JournalRecord and Ack caches.
     */
    /* lazy */ private volatile NamedCache m_cacheEnv;
    /* lazy */ private volatile NamedCache m_cacheJR;
    /* lazy */ private volatile NamedCache m_cacheAck;

    /**
     * Max value size of the underlying journal cache in bytes. Used in
     * determining whether to segment an incoming ReplicationMessage.
     */
    private final int f_nJCacheMaxValueSize;

    /**
     * The type of notification raised when a SyncRequest fails at the
     * destination.
     */
    public static final String NOTIFY_REPLICATE_ALL_ERROR_RESPONSE = "replicateAll.response.error";
    }
