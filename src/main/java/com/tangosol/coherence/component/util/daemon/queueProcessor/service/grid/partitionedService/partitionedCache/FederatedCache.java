package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.oracle.coherence.common.base.SingleWaiterMultiNotifier;
import com.oracle.coherence.common.internal.net.MultiplexedSocketProvider;
import com.oracle.coherence.common.internal.net.socketbus.SocketBusDriver;
import com.oracle.coherence.common.net.InetAddresses;
import com.oracle.coherence.common.net.InetSocketAddress32;
import com.oracle.coherence.common.net.SSLSettings;
import com.oracle.coherence.common.net.SocketProvider;
import com.oracle.coherence.common.net.exabus.Depot;
import com.oracle.coherence.common.net.exabus.MessageBus;
import com.oracle.coherence.common.net.exabus.spi.Driver;
import com.oracle.coherence.common.net.exabus.util.SimpleDepot;
import com.oracle.coherence.common.util.Duration;
import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Acknowledgement;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$BusEventMessage;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigSync;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DispatchNotification;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$EventDispatcher;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Guard;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMessageReceipt;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyPollClosed;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceAnnounced;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceJoining;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyStartup;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$PingRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$PollArray;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ProtocolContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ReceiveQueue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$WrapperGuardable;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$BackupAssignment;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$CentralDistribution;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$Contention;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$ConverterKeyToBinary;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$DispatchEvent;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$DistributionPlanUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$MemberConfigListener;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$MemberConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$NotifyServiceLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$NotifyServiceQuiescence;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$NotifyShutdown;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$OwnershipResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionConfig;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionFilter;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionRecoverCleanup;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionStatsUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$SnapshotArchiveRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$TransferResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$AggregateAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$AggregateFilterRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackingMapContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupConfirmRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupListenerAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupListenerRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupLockRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupSingleRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BatchContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BinaryMap;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ClearRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ContainsAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ContainsKeyRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ContainsValueRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$Continuations;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ConverterFromBinary;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ConverterValueToBinary;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$DaemonPool;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$DistributionRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$GetAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$GetRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$IndexRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$InvocationContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$InvokeAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$InvokeFilterRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$InvokeRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$KeyIteratorRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$KeyListenerAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$KeyListenerRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$LazyLookup;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ListenerRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$LockRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$MapEvent;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$MemberWelcome;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$MemberWelcomeRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$OwnershipRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartialMapResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartialValueResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionAbandonRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionControl;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionRecoverRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionSwapRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionVersionSyncRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PersistenceControl;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PinningIterator;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PutAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PutRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$QueryRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$QueryResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$RemoveAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$RemoveRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$RequestCoordinator;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ResourceCoordinator;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ResultInfo;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ServiceConfig;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$SizeRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$SnapshotListRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$SnapshotRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$Storage;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$StorageConfirmRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$StorageIdRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$TransferControl;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$TransferRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$UnlockRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$UpdateIndexRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ViewMap;
import com.tangosol.coherence.config.Config;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.FederatedCacheInterceptor;
import com.tangosol.internal.federation.service.FederationKeyAssociator;
import com.tangosol.internal.federation.service.FederationKeyPartitioningStrategy;
import com.tangosol.internal.federation.service.bus.EndPointManager;
import com.tangosol.internal.federation.service.destination.ControllerStatus;
import com.tangosol.net.AddressProvider;
import com.tangosol.net.FederatedCacheService;
import com.tangosol.net.InetAddressHelper;
import com.tangosol.net.NameService;
import com.tangosol.net.ServiceDependencies;
import com.tangosol.net.ServiceLoadBalancer;
import com.tangosol.net.federation.FederatedServiceLoadBalancer;
import com.tangosol.net.internal.ScopedCacheReferenceStore;
import com.tangosol.net.partition.KeyAssociator;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.CopyOnWriteLongArray;
import com.tangosol.util.ListMap;
import com.tangosol.util.Listeners;
import com.tangosol.util.LiteMap;
import com.tangosol.util.ObservableHashMap;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.SafeHashMap;
import com.tangosol.util.SimpleResourceRegistry;
import com.tangosol.util.SparseArray;
import com.tangosol.util.WrapperException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class FederatedCache
        extends    PartitionedCache
        implements FederatedCacheComponent,
                   FederatedCacheService,
                   com.tangosol.net.NameService.Resolvable
    {
    // ---- Fields declarations ----
    
    /**
     * Property Depot
     *
     * The depot
     */
    private com.oracle.coherence.common.net.exabus.Depot __m_Depot;
    
    /**
     * Property EndPointAddress
     *
     * The address that should be used by peers to connect to this node.
     */
    private java.net.InetAddress __m_EndPointAddress;
    
    /**
     * Property FederatedCacheControl
     *
     * The federated cache control instance.
     */
    private com.tangosol.internal.federation.service.FederatedCacheControl __m_FederatedCacheControl;
    
    /**
     * Property FederatedCacheInterceptor
     *
     * The FederatedCacheInterceptor instance.
     */
    private com.tangosol.internal.federation.service.FederatedCacheInterceptor __m_FederatedCacheInterceptor;
    
    /**
     * Property LocalEndPoint
     *
     */
    private String __m_LocalEndPoint;
    
    /**
     * Property ParticipantStateMap
     *
     * The map of participant id's to state change commands used to defer the
     * restoration of a participant's state
     */
    private com.tangosol.util.ObservableMap __m_ParticipantStateMap;
    
    /**
     * Property ServiceLoad
     *
     * The most recent local ServiceLoad. It will get updated as the count of
     * connections changes. However, it may not be equal to the currently
     * published load if the change was not significant.
     */
    private FederatedCache$ServiceLoad __m_ServiceLoad;
    
    /**
     * Property ServiceLoadMap
     *
     * The map tracking what each member of the cluster is reporting for load.
     * This is used to update the load balancer.  It does not track remote
     * endpoints.  It is indexed by member.
     */
    private java.util.Map __m_ServiceLoadMap;
    
    /**
     * Property ServiceLoadPublished
     *
     * The local ServiceLoad at the time of the most recent publication of
     * load.
     */
    private FederatedCache$ServiceLoad __m_ServiceLoadPublished;
    
    /**
     * Property ServiceLoadTimeMillis
     *
     * The millis time for the most recent local ServiceLoad publication.
     */
    private long __m_ServiceLoadTimeMillis;
    
    /**
     * This maps child names to component classes. The names passed to instantiateMessage and
     * _newChild in this class, such as "StateChangeRequest", "ControllerStatusRequest" and
     * "ServiceLoadListener", must appear as keys here.
     */
    private static ListMap __mapChildren;
    
    // Static initializer
    static
        {
        __initStatic();
        }
    
    // Default constructor
    public FederatedCache()
        {
        this(null, null, true);
        }
    
    // Initializing constructor
    public FederatedCache(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass is built with fInit false so it does not run its own __init. This class's
        // __init then runs once, and only when fInit is true.
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }
    
    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // state initialization: public and protected properties
        try
            {
            setAcceptingClients(false);
            setAcceptingOthers(false);
            setBackupCount(0);
            setBackupCountOpt(0);
            setBinaryMapArray(new CopyOnWriteLongArray());
            setDaemonState(0);
            setDefaultGuardRecovery(0.9F);
            setDefaultGuardTimeout(60000L);
            setDistributionNextMillis(Long.MAX_VALUE);
            setDistributionRepeatMillis(2000);
            setDistributionSynchronized(true);
            setFinalizing(false);
            setLeaseGranularity(0);
            setLockingNextMillis(Long.MAX_VALUE);
            setMessageClassMap(new HashMap());
            setNotifier(new SingleWaiterMultiNotifier());
            setOldestPendingRequestSUIDCounter(new AtomicLong());
            setOwnershipEnabled(true);
            // The participant state map starts empty. Entries come from StateChangeRequest
            // handling in onParticipantStateChangeRequest.
            setParticipantStateMap(new ObservableHashMap());
            setPartitionListeners(new Listeners());
            setPendingIndexUpdate(new ConcurrentLinkedQueue());
            setProcessedEvents(new SparseArray());
            setReferencesBinaryMap(new SafeHashMap());
            setResourceRegistry(new SimpleResourceRegistry());
            setScopedCacheStore(new ScopedCacheReferenceStore());
            setSerializerMap(new WeakHashMap());
            // Member loads are tracked in this map, keyed by Member. Entries are added on join and
            // start and removed on leave.
            setServiceLoadMap(new SafeHashMap());
            setStandardLeaseMillis(0L);
            setStorageArray(new CopyOnWriteLongArray());
            setStrictPartitioning(true);
            setSuspendPollLimit(new AtomicLong());
            setTLOContext(new ThreadLocal());
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new WrapperException(e);
            }
        
        // containment initialization: children
        _addChild(new PartitionedCache$Continuations("Continuations", this, true), "Continuations");
        _addChild(new PartitionedCache$DaemonPool("DaemonPool", this, true), "DaemonPool");
        _addChild(new Grid$EventDispatcher("EventDispatcher", this, true), "EventDispatcher");
        _addChild(new FederatedCache$EventsHelper("EventsHelper", this, true), "EventsHelper");
        _addChild(new Grid$Guard("Guard", this, true), "Guard");
        _addChild(new PartitionedCache$LazyLookup("LazyLookup", this, true), "LazyLookup");
        _addChild(new PartitionedService$MemberConfigListener("MemberConfigListener", this, true), "MemberConfigListener");
        _addChild(new PartitionedService$PartitionConfig("PartitionConfig", this, true), "PartitionConfig");
        _addChild(new Grid$PollArray("PollArray", this, true), "PollArray");
        _addChild(new Grid$ReceiveQueue("ReceiveQueue", this, true), "ReceiveQueue");
        _addChild(new PartitionedCache$RequestCoordinator("RequestCoordinator", this, true), "RequestCoordinator");
        _addChild(new PartitionedCache$ResourceCoordinator("ResourceCoordinator", this, true), "ResourceCoordinator");
        _addChild(new PartitionedCache$ServiceConfig("ServiceConfig", this, true), "ServiceConfig");
        _addChild(new PartitionedCache$TransferControl("TransferControl", this, true), "TransferControl");
        
        // signal the end of the initialization
        set_Constructed(true);
        }
    
    // Private initializer
    protected void __initPrivate()
        {
        super.__initPrivate();
        }
    
    // Static initializer
    private static void __initStatic()
        {
        // register child classes
        __mapChildren = new ListMap();
        __mapChildren.put("Acknowledgement", Grid$Acknowledgement.get_CLASS());
        __mapChildren.put("AggregateAllRequest", PartitionedCache$AggregateAllRequest.get_CLASS());
        __mapChildren.put("AggregateFilterRequest", PartitionedCache$AggregateFilterRequest.get_CLASS());
        __mapChildren.put("BackingMapContext", PartitionedCache$BackingMapContext.get_CLASS());
        __mapChildren.put("BackupAllRequest", PartitionedCache$BackupAllRequest.get_CLASS());
        __mapChildren.put("BackupAssignment", PartitionedService$BackupAssignment.get_CLASS());
        __mapChildren.put("BackupConfirmRequest", PartitionedCache$BackupConfirmRequest.get_CLASS());
        __mapChildren.put("BackupListenerAllRequest", PartitionedCache$BackupListenerAllRequest.get_CLASS());
        __mapChildren.put("BackupListenerRequest", PartitionedCache$BackupListenerRequest.get_CLASS());
        __mapChildren.put("BackupLockRequest", PartitionedCache$BackupLockRequest.get_CLASS());
        __mapChildren.put("BackupSingleRequest", PartitionedCache$BackupSingleRequest.get_CLASS());
        __mapChildren.put("BatchContext", PartitionedCache$BatchContext.get_CLASS());
        __mapChildren.put("BinaryMap", PartitionedCache$BinaryMap.get_CLASS());
        __mapChildren.put("BusEventMessage", Grid$BusEventMessage.get_CLASS());
        __mapChildren.put("CentralDistribution", PartitionedService$CentralDistribution.get_CLASS());
        __mapChildren.put("ClearRequest", PartitionedCache$ClearRequest.get_CLASS());
        __mapChildren.put("ConfigRequest", Grid$ConfigRequest.get_CLASS());
        __mapChildren.put("ConfigResponse", Grid$ConfigResponse.get_CLASS());
        __mapChildren.put("ConfigSync", Grid$ConfigSync.get_CLASS());
        __mapChildren.put("ConfigUpdate", Grid$ConfigUpdate.get_CLASS());
        __mapChildren.put("ContainsAllRequest", PartitionedCache$ContainsAllRequest.get_CLASS());
        __mapChildren.put("ContainsKeyRequest", PartitionedCache$ContainsKeyRequest.get_CLASS());
        __mapChildren.put("ContainsValueRequest", PartitionedCache$ContainsValueRequest.get_CLASS());
        __mapChildren.put("Contention", PartitionedService$Contention.get_CLASS());
        __mapChildren.put("ControllerStatusRequest", FederatedCache$ControllerStatusRequest.get_CLASS());
        __mapChildren.put("ConverterFromBinary", PartitionedCache$ConverterFromBinary.get_CLASS());
        __mapChildren.put("ConverterKeyToBinary", PartitionedService$ConverterKeyToBinary.get_CLASS());
        __mapChildren.put("ConverterValueToBinary", PartitionedCache$ConverterValueToBinary.get_CLASS());
        __mapChildren.put("DispatchEvent", PartitionedService$DispatchEvent.get_CLASS());
        __mapChildren.put("DispatchNotification", Grid$DispatchNotification.get_CLASS());
        __mapChildren.put("DistributionPlanUpdate", PartitionedService$DistributionPlanUpdate.get_CLASS());
        __mapChildren.put("DistributionRequest", PartitionedCache$DistributionRequest.get_CLASS());
        __mapChildren.put("GetAllRequest", PartitionedCache$GetAllRequest.get_CLASS());
        __mapChildren.put("GetRequest", PartitionedCache$GetRequest.get_CLASS());
        __mapChildren.put("IndexRequest", PartitionedCache$IndexRequest.get_CLASS());
        __mapChildren.put("InvocationContext", PartitionedCache$InvocationContext.get_CLASS());
        __mapChildren.put("InvokeAllRequest", PartitionedCache$InvokeAllRequest.get_CLASS());
        __mapChildren.put("InvokeFilterRequest", PartitionedCache$InvokeFilterRequest.get_CLASS());
        __mapChildren.put("InvokeRequest", PartitionedCache$InvokeRequest.get_CLASS());
        __mapChildren.put("KeyIteratorRequest", PartitionedCache$KeyIteratorRequest.get_CLASS());
        __mapChildren.put("KeyListenerAllRequest", PartitionedCache$KeyListenerAllRequest.get_CLASS());
        __mapChildren.put("KeyListenerRequest", PartitionedCache$KeyListenerRequest.get_CLASS());
        __mapChildren.put("ListenerRequest", PartitionedCache$ListenerRequest.get_CLASS());
        __mapChildren.put("LockRequest", PartitionedCache$LockRequest.get_CLASS());
        __mapChildren.put("LookupCallback", FederatedCache$LookupCallback.get_CLASS());
        __mapChildren.put("MapEvent", PartitionedCache$MapEvent.get_CLASS());
        __mapChildren.put("MemberConfigUpdate", PartitionedService$MemberConfigUpdate.get_CLASS());
        __mapChildren.put("MemberJoined", Grid$MemberJoined.get_CLASS());
        __mapChildren.put("MemberWelcome", PartitionedCache$MemberWelcome.get_CLASS());
        __mapChildren.put("MemberWelcomeRequest", PartitionedCache$MemberWelcomeRequest.get_CLASS());
        __mapChildren.put("NotifyMemberJoined", Grid$NotifyMemberJoined.get_CLASS());
        __mapChildren.put("NotifyMemberLeaving", Grid$NotifyMemberLeaving.get_CLASS());
        __mapChildren.put("NotifyMemberLeft", Grid$NotifyMemberLeft.get_CLASS());
        __mapChildren.put("NotifyMessageReceipt", Grid$NotifyMessageReceipt.get_CLASS());
        __mapChildren.put("NotifyPollClosed", Grid$NotifyPollClosed.get_CLASS());
        __mapChildren.put("NotifyResponse", Grid$NotifyResponse.get_CLASS());
        __mapChildren.put("NotifyServiceAnnounced", Grid$NotifyServiceAnnounced.get_CLASS());
        __mapChildren.put("NotifyServiceJoining", Grid$NotifyServiceJoining.get_CLASS());
        __mapChildren.put("NotifyServiceLeaving", PartitionedService$NotifyServiceLeaving.get_CLASS());
        __mapChildren.put("NotifyServiceLeft", Grid$NotifyServiceLeft.get_CLASS());
        __mapChildren.put("NotifyServiceQuiescence", PartitionedService$NotifyServiceQuiescence.get_CLASS());
        __mapChildren.put("NotifyShutdown", PartitionedService$NotifyShutdown.get_CLASS());
        __mapChildren.put("NotifyStartup", Grid$NotifyStartup.get_CLASS());
        __mapChildren.put("OwnershipRequest", PartitionedCache$OwnershipRequest.get_CLASS());
        __mapChildren.put("OwnershipResponse", PartitionedService$OwnershipResponse.get_CLASS());
        __mapChildren.put("PartialMapResponse", PartitionedCache$PartialMapResponse.get_CLASS());
        __mapChildren.put("PartialValueResponse", PartitionedCache$PartialValueResponse.get_CLASS());
        __mapChildren.put("PartitionAbandonRequest", PartitionedCache$PartitionAbandonRequest.get_CLASS());
        __mapChildren.put("PartitionControl", PartitionedCache$PartitionControl.get_CLASS());
        __mapChildren.put("PartitionFilter", PartitionedService$PartitionFilter.get_CLASS());
        __mapChildren.put("PartitionRecoverCleanup", PartitionedService$PartitionRecoverCleanup.get_CLASS());
        __mapChildren.put("PartitionRecoverRequest", PartitionedCache$PartitionRecoverRequest.get_CLASS());
        __mapChildren.put("PartitionStatsUpdate", PartitionedService$PartitionStatsUpdate.get_CLASS());
        __mapChildren.put("PartitionSwapRequest", PartitionedCache$PartitionSwapRequest.get_CLASS());
        __mapChildren.put("PartitionVersionSyncRequest", PartitionedCache$PartitionVersionSyncRequest.get_CLASS());
        __mapChildren.put("PersistenceControl", PartitionedCache$PersistenceControl.get_CLASS());
        __mapChildren.put("PingRequest", Grid$PingRequest.get_CLASS());
        __mapChildren.put("PinningIterator", PartitionedCache$PinningIterator.get_CLASS());
        __mapChildren.put("ProtocolContext", Grid$ProtocolContext.get_CLASS());
        __mapChildren.put("PutAllRequest", PartitionedCache$PutAllRequest.get_CLASS());
        __mapChildren.put("PutRequest", PartitionedCache$PutRequest.get_CLASS());
        __mapChildren.put("QueryRequest", PartitionedCache$QueryRequest.get_CLASS());
        __mapChildren.put("QueryResponse", PartitionedCache$QueryResponse.get_CLASS());
        __mapChildren.put("RemoveAllRequest", PartitionedCache$RemoveAllRequest.get_CLASS());
        __mapChildren.put("RemoveRequest", PartitionedCache$RemoveRequest.get_CLASS());
        __mapChildren.put("Response", Grid$Response.get_CLASS());
        __mapChildren.put("ResultInfo", PartitionedCache$ResultInfo.get_CLASS());
        __mapChildren.put("ServiceLoad", FederatedCache$ServiceLoad.get_CLASS());
        __mapChildren.put("ServiceLoadListener", FederatedCache$ServiceLoadListener.get_CLASS());
        __mapChildren.put("SizeRequest", PartitionedCache$SizeRequest.get_CLASS());
        __mapChildren.put("SnapshotArchiveRequest", PartitionedService$SnapshotArchiveRequest.get_CLASS());
        __mapChildren.put("SnapshotListRequest", PartitionedCache$SnapshotListRequest.get_CLASS());
        __mapChildren.put("SnapshotRequest", PartitionedCache$SnapshotRequest.get_CLASS());
        __mapChildren.put("StateChangeRequest", FederatedCache$StateChangeRequest.get_CLASS());
        __mapChildren.put("Storage", PartitionedCache$Storage.get_CLASS());
        __mapChildren.put("StorageConfirmRequest", PartitionedCache$StorageConfirmRequest.get_CLASS());
        __mapChildren.put("StorageIdRequest", PartitionedCache$StorageIdRequest.get_CLASS());
        __mapChildren.put("TransferRequest", PartitionedCache$TransferRequest.get_CLASS());
        __mapChildren.put("TransferResponse", PartitionedService$TransferResponse.get_CLASS());
        __mapChildren.put("UnlockRequest", PartitionedCache$UnlockRequest.get_CLASS());
        __mapChildren.put("UpdateIndexRequest", PartitionedCache$UpdateIndexRequest.get_CLASS());
        __mapChildren.put("ViewMap", PartitionedCache$ViewMap.get_CLASS());
        __mapChildren.put("WrapperGuardable", Grid$WrapperGuardable.get_CLASS());
        }
    
    //++ getter for static property _Instance
    /**
     * Getter for property _Instance.<p>
     * Auto generated
     */
    public static Component get_Instance()
        {
        return new FederatedCache();
        }
    
    //++ getter for static property _CLASS
    /**
     * Getter for property _CLASS.<p>
    * Class of the Component.
     */
    public static Class get_CLASS()
        {
        Class clz;
        try {
            // The slash-separated name is turned into the dotted binary class name. A missing
            // class becomes a NoClassDefFoundError.
            clz = Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/partitionedCache/FederatedCache".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    //--  getter for static property _CLASS
    
    //++ getter for autogen property _Module
    /**
     * This is an auto-generated method that returns the global [design time]
     * parent component.
     */
    private final Component get_Module()
        {
        return this;
        }
    //-- getter for autogen property _Module
    
    public MessageBus createMessageBus(String sTransport)
        {
        // This single-argument overload always returns null. The bus is created only through the
        // three-argument form.
        return null;
        }
    
    /**
     * Create the MessageBus for the given transport, binding it either to the
     * cluster's acceptor port or to one of the addresses supplied by the
     * AddressProvider.
     */
    public MessageBus createMessageBus(String sTransport, SocketProvider socketProvider,
            AddressProvider addressProvider)
        {
        if (sTransport == null)
            {
            return null;
            }
    
        Cluster     cluster     = (Cluster) getCluster();
        cluster.getSocketManager();
        SSLSettings sslSettings = cluster.getDependencies().getSocketProviderFactory().getSSLSettings(socketProvider);
    
        SimpleDepot.DefaultDependencies depsDepot = new SimpleDepot.DefaultDependencies();
    
        // Duration yields nanoseconds, and dividing by 1000000 converts them to milliseconds. For
        // example, the default "60s" gives 60000 ms and the default heartbeat "0s" gives 0.
        long cAckTimeoutMillis = new Duration(Config.getProperty("coherence.federation.defaultAckTimeout", "60s"))
                .getNanos() / 1000000;
        long cHeartbeatMillis  = new Duration(Config.getProperty("coherence.federation.heartbeatInterval", "0s"))
                .getNanos() / 1000000;
    
        depsDepot.setSSLSettings(sslSettings);
    
        // replace the socket bus drivers with federation specific configuration
        Map mapDrivers = new HashMap(depsDepot.getDrivers());
        for (Iterator iterEntry = mapDrivers.entrySet().iterator(); iterEntry.hasNext(); )
            {
            Map.Entry entry  = (Map.Entry) iterEntry.next();
            Driver    driver = (Driver) entry.getValue();
            if (driver instanceof SocketBusDriver)
                {
                SocketBusDriver.DefaultDependencies depsSocket = new SocketBusDriver.DefaultDependencies(
                        ((SocketBusDriver) driver).getDependencies());
                depsSocket.setDefaultAckTimeoutMillis(cAckTimeoutMillis);
                // A heartbeat of zero or less leaves the driver's own heartbeat setting untouched.
                if (cHeartbeatMillis > 0)
                    {
                    depsSocket.setHeartbeatMillis(cHeartbeatMillis);
                    }
                depsSocket.setSocketOptions(new EndPointManager.WrapperSocketOptions(depsSocket.getSocketOptions()));
                depsSocket.setSocketReconnectLimit(-1);
                entry.setValue(new SocketBusDriver(depsSocket));
                }
            }
        depsDepot.setDrivers(mapDrivers);
    
        Depot depot = new SimpleDepot(depsDepot);
        setDepot(depot);
    
        // Without an AddressProvider the bus shares the cluster acceptor's port. The NameService's
        // local address is preferred over the member address when a NameService is registered.
        if (addressProvider == null)
            {
            // share the cluster's acceptor port
            Member      member       = cluster.getClusterService().getThisMember();
            NameService nameService  = cluster.getResourceRegistry().getResource(NameService.class);
            InetAddress endPointAddr = nameService == null ? member.getAddress() : nameService.getLocalAddress();
    
            setEndPointAddress(endPointAddr);
            // The bus listens on the acceptor channel's port at the chosen host address.
            return cluster.createMessageBus(getServiceType(), sTransport, depot, endPointAddr.getHostAddress(),
                    cluster.getSocketManager().getAcceptorChannel().getPort());
            }
    
        SocketAddress socketAddress;
        Exception     eLast = null;
        // Try each supplied address in turn. The provider is told accept() on the first success
        // and reject(e) on each failure. If the provider supplies no address at all, eLast stays
        // null and the final exception carries no cause.
        while ((socketAddress = addressProvider.getNextAddress()) != null)
            {
            try
                {
                // An InetSocketAddress32 is mapped to its transport address; any other type is
                // cast directly. A ClassCastException from an unexpected address type is a
                // RuntimeException, so it is rejected and skipped like a bind failure.
                InetSocketAddress listenAddr = socketAddress instanceof InetSocketAddress32
                        ? MultiplexedSocketProvider.getTransportAddress((InetSocketAddress32) socketAddress)
                        : (InetSocketAddress) socketAddress;
                InetAddress endPointAddr = listenAddr.getAddress();
                MessageBus  bus          = cluster.createMessageBus(getServiceType(), sTransport, depot,
                        endPointAddr.getHostAddress(), listenAddr.getPort(), false);
    
                // The endpoint address is recorded only after the bus was created on it. A failed
                // attempt never leaves a stale address behind for onMessageBusCreated.
                setEndPointAddress(endPointAddr);
                addressProvider.accept();
                return bus;
                }
            catch (RuntimeException e)
                {
                addressProvider.reject(e);
                eLast = e;
                }
            }
    
        // Reached only when every supplied address failed or none was supplied. The last failure
        // is chained as the cause.
        throw new RuntimeException("Error binding ServerSocket to any of the supplied ports.", eLast);
        }
    
    // Declared at the super level
    /**
     * Add the current participant states to the welcome requests sent to a
     * new member.
     */
    public List createWelcomeRequests(Member member)
        {
        List listRequests = super.createWelcomeRequests(member);
    
        // Participant states are forwarded only when ownership is enabled. Each participant gets
        // its own message, addressed only to the joining member, so it starts with the same
        // deferred states.
        if (isOwnershipEnabled())
            {
            Map mapStates = getParticipantStateMap();
            for (Iterator iter = mapStates.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
    
                FederatedCache$StateChangeRequest msg =
                        (FederatedCache$StateChangeRequest) instantiateMessage("StateChangeRequest");
                msg.setParticipant((String) entry.getKey());
                msg.setStateChangeCommand((StateChangeCommand) entry.getValue());
                msg.setMemberList(Collections.singletonList(member));
                listRequests.add(msg);
                }
            }
    
        return listRequests;
        }
    
    // Declared at the super level
    /**
     * Ensure the cache, along with the internal federation caches.
     */
    protected PartitionedCache$BinaryMap ensureCache(String sName)
        {
        PartitionedCache$BinaryMap map = (PartitionedCache$BinaryMap) super.ensureCache(sName);
    
        // Every ensureCache call also ensures all internal federation caches. Only the map for the
        // requested name is returned.
        for (Iterator iter = getFederatedCacheControl().getInternalCacheNames().iterator(); iter.hasNext(); )
            {
            super.ensureCache((String) iter.next());
            }
    
        return map;
        }
    
    /**
     * Register the federation manager MBean if this member is the ownership
     * senior and it has not been registered yet.
     */
    public void ensureFederationMgrMBean()
        {
        FederatedCacheControl control = getFederatedCacheControl();
        // This is a reference comparison. The MBean is registered once, and only on the ownership
        // senior.
        if (getOwnershipSenior() == getThisMember() && !control.isFederationMgrRegistered())
            {
            control.registerFederationMgrMBean();
            }
        }
    
    /**
     * Return the binary entries stored for the given partition of the named
     * cache.
     */
    public Set getAll(int nPid, String sCacheName)
        {
        Set                     setEntries = new HashSet();
        PartitionedCache$Storage storage   = getStorage(sCacheName);
    
        // An unknown cache name yields an empty set rather than null.
        if (storage != null)
            {
            // The partition set holds only nPid, so only keys of that one partition are collected.
            Set setBinaryKeys = storage.collectKeySet(instantiatePartitionSet(nPid), true);
            for (Iterator iter = setBinaryKeys.iterator(); iter.hasNext(); )
                {
                Binary binKey = (Binary) iter.next();
                setEntries.add(storage.instantiateBinaryEntry(binKey, null, true));
                }
            }
    
        return setEntries;
        }
    
    // Accessor for the property "Depot"
    /**
     * Getter for property Depot.<p>
    * The depot
     */
    public com.oracle.coherence.common.net.exabus.Depot getDepot()
        {
        return __m_Depot;
        }
    
    // Accessor for the property "EndPointAddress"
    /**
     * Getter for property EndPointAddress.<p>
    * The address that should be used by peers to connect to this node.
     */
    public java.net.InetAddress getEndPointAddress()
        {
        return __m_EndPointAddress;
        }
    
    // Accessor for the property "FederatedCacheControl"
    /**
     * Getter for property FederatedCacheControl.<p>
    * The federated cache control instance.
     */
    public com.tangosol.internal.federation.service.FederatedCacheControl getFederatedCacheControl()
        {
        return __m_FederatedCacheControl;
        }
    
    // Accessor for the property "FederatedCacheInterceptor"
    /**
     * Getter for property FederatedCacheInterceptor.<p>
    * The FederatedCacheInterceptor instance.
     */
    public com.tangosol.internal.federation.service.FederatedCacheInterceptor getFederatedCacheInterceptor()
        {
        return __m_FederatedCacheInterceptor;
        }
    
    /**
     * Return the addresses published in the given member configuration map,
     * or null if there are none.
     */
    public static Collection getListenAddresses(Map mapConfig)
        {
        if (mapConfig == null)
            {
            return null;
            }
    
        String sAddrList = (String) mapConfig.get("federation-endpoint-addresses");
        // Returns null only when the key is absent. When every listed name fails to resolve, the
        // result is an empty set instead.
        if (sAddrList == null)
            {
            return null;
            }
    
        // The list is split on plain commas with no trimming. This matches the format written by
        // onMessageBusCreated, which joins host addresses with "," and no spaces.
        String[]   saAddr  = sAddrList.split(",");
        Collection colAddr = new HashSet(saAddr.length);
        // The index is advanced inside the call argument, before getByName runs. A name that
        // throws UnknownHostException is therefore still stepped past, so the loop ends instead of
        // retrying the same entry forever. The increment must stay ahead of the call that can
        // throw.
        for (int i = 0; i < saAddr.length; )
            {
            try
                {
                colAddr.add(InetAddress.getByName(saAddr[i++]));
                }
            catch (UnknownHostException e)
                {
                // skip unresolvable addresses
                }
            }
    
        return colAddr;
        }
    
    // Accessor for the property "LocalEndPoint"
    /**
     * Getter for property LocalEndPoint.<p>
     */
    public String getLocalEndPoint()
        {
        return __m_LocalEndPoint;
        }
    
    // Accessor for the property "NameService"
    /**
     * Getter for property NameService.<p>
     */
    public com.tangosol.net.NameService getNameService()
        {
        return getCluster().getResourceRegistry().getResource(NameService.class);
        }
    
    public com.tangosol.util.ObservableMap getObservableServiceConfigMap()
        {
        return null;
        }
    
    // Accessor for the property "ParticipantStateMap"
    /**
     * Getter for property ParticipantStateMap.<p>
    * The map of participant id's to state change commands used to defer the
    * restoration of a participant's state
     */
    public com.tangosol.util.ObservableMap getParticipantStateMap()
        {
        return __m_ParticipantStateMap;
        }
    
    public long getPartitionVersionCounter(int nPart)
        {
        return getPartitionControl(nPart).getVersionCounter().get();
        }
    
    /**
    * Determine the address that will be supplied to the NameService for the
    * FederatedService with the given member
    * 
    * @param member  the Member with the service
    * @param ctx  the request context for this request
    * 
    * @return the address to publish; may be null
    */
    protected String getRoutableAddress(com.tangosol.net.Member member,
    		com.tangosol.net.NameService.RequestContext ctx)
        {
        Map mapConfig = getServiceMemberSet().getMemberConfigMap(member.getId());
        	
    	return getRoutableAddress(member, mapConfig, ctx);
        }
    
    /**
    * Determine the address that will be supplied to the NameService for a
    * FederatedService with the given member and configuration
    * 
    * @param member  the Member with the service
    * @param mapConfig  the configuration map of the member
    * @param ctx  the request context for this request
    * 
    * @return  the address to publish; may be null
    */
    public static String getRoutableAddress(com.tangosol.net.Member member,
    		Map mapConfig, com.tangosol.net.NameService.RequestContext ctx)
        {
    	// Members that have not published federation config, or have not created a message bus
    	// yet, have no "federation-endpoint" entry and produce null here.
    	if (mapConfig == null)
    		{
    		return null;
    		}
    
    	String sEndPoint = (String) mapConfig.get("federation-endpoint");
    	if (sEndPoint == null)
    		{
    		return null;
    		}
    
        // A null source address is treated as a non-local requester.
        InetAddress addrSource = ctx.getSourceAddress();
    	Collection colAddresses = InetAddressHelper.getRoutableAddresses(
    			ctx.getAcceptAddress(),
        		addrSource != null && InetAddresses.isLocalAddress(addrSource),
        		getListenAddresses(mapConfig),
        		InetAddresses.isLocalAddress(member.getAddress()));
    
        // A null or empty result means this member has no address reachable from the requester.
        // Callers then move on to the next member.
        if (colAddresses == null || colAddresses.isEmpty())
    		{
    		return null;
    		}
    
    	return sEndPoint.substring(0, sEndPoint.indexOf(':')) +
    			"://" + ((InetAddress) colAddresses.iterator().next()).getHostAddress() +
                sEndPoint.substring(sEndPoint.lastIndexOf(':'));
        }
    
    // Accessor for the property "ServiceLoad"
    /**
     * Getter for property ServiceLoad.<p>
    * The most recent local ServiceLoad. It will get updated as the count of
    * connections changes. However, it may not be equal to the currently
    * published load if the change was not significant.
     */
    public FederatedCache$ServiceLoad getServiceLoad()
        {
        // Created lazily on first access, so callers never see a null local load.
        FederatedCache$ServiceLoad sLoad = __m_ServiceLoad;
        if (sLoad == null)
        	{
        	setServiceLoad(sLoad = new FederatedCache$ServiceLoad());
        	}
        return sLoad;
        }
    
    // Accessor for the property "ServiceLoadMap"
    /**
     * Getter for property ServiceLoadMap.<p>
    * The map tracking what each member of the cluster is reporting for load.
    * This is used to update the load balancer.  It does not track remote
    * endpoints.  It is indexed by member.
     */
    public java.util.Map getServiceLoadMap()
        {
        return __m_ServiceLoadMap;
        }
    
    // Accessor for the property "ServiceLoadPublished"
    /**
     * Getter for property ServiceLoadPublished.<p>
    * The local ServiceLoad at the time of the most recent publication of
    * load.
     */
    public FederatedCache$ServiceLoad getServiceLoadPublished()
        {
        return __m_ServiceLoadPublished;
        }
    
    // Accessor for the property "ServiceLoadTimeMillis"
    /**
     * Getter for property ServiceLoadTimeMillis.<p>
    * The millis time for the most recent local ServiceLoad publication.
     */
    public long getServiceLoadTimeMillis()
        {
        return __m_ServiceLoadTimeMillis;
        }
    
    public String getServiceType()
        {
        return "FederatedCache";
        }
    
    // Declared at the super level
    /**
     * Getter for property ChildClasses.<p>
     */
    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }
    
    /**
     * Check the version compatibility of the given set of members.
     */
    public boolean isVersionCompatible(java.util.Set setMember, int nMajor, int nMinor, int nMicro, int nPatchSet, int nPatch)
        {
        // The set must be a MemberSet, or the cast throws ClassCastException.
        return isVersionCompatible((MemberSet) setMember, nMajor, nMinor, nMicro, nPatchSet, nPatch);
        }
    
    public void onConnectionEvent(String sLocalEndPoint, boolean fOpened)
        {
        FederatedCache$ServiceLoad sLoad = getServiceLoad();
    
        // Each opened connection adds one and each closed connection subtracts one from the local
        // load.
        sLoad.updateConnectionCount(fOpened ? 1 : -1);
        publishServiceLoad(sLoad);
    
        // update the load balancer with our own load
        updateLoadBalancer(getThisMember(), sLoad);
        }
    
    // Declared at the super level
    /**
     * Called by the Service thread when the service dependencies are set.
     * 
     * @param deps  the ServiceDependencies object
     */
    protected void onDependencies(com.tangosol.net.ServiceDependencies deps)
        {
        super.onDependencies(deps);
    
        // wrap the FederationKeyAssociator over whatever key associator may be
        // configured
        KeyAssociator keyAssociator = getConfiguredKeyAssociator();
        // Wrapping happens only when a key associator is configured; otherwise the default stays
        // in place. The same rule applies to the partitioning strategy below.
        if (keyAssociator != null)
            {
            setKeyAssociator(new FederationKeyAssociator(keyAssociator));
            }
    
        // wrap the FederationKeyPartitioningStrategy over whatever key
        // partitioning strategy may be configured
        com.tangosol.net.partition.KeyPartitioningStrategy keyPartitioningStrategy
                = getConfiguredKeyPartitioningStrategy();
        if (keyPartitioningStrategy != null)
            {
            setKeyPartitioningStrategy(new FederationKeyPartitioningStrategy(keyPartitioningStrategy));
            }
        }
    
    // Declared at the super level
    protected void onFinalizeStartup()
        {
        // The federation control is started before the superclass finishes startup.
        getFederatedCacheControl().start();
        super.onFinalizeStartup();
        }
    
    /**
     * Publish the local endpoint and its addresses in the member configuration
     * map and register this service with the NameService.
     */
    public void onMessageBusCreated(String sLocalEndPoint)
        {
        final String FED_ENDPOINT = "federation-endpoint";
        final String FED_ENDPOINT_ADDRS = "federation-endpoint-addresses";
    
        Map mapConfig = new LiteMap();
        setLocalEndPoint(sLocalEndPoint);
    
        mapConfig.put(FED_ENDPOINT, sLocalEndPoint);
    
        InetAddress addr = getEndPointAddress();
    
        Collection<InetAddress> colAddr;
        // A wildcard bind address is not reachable by peers, so every locally bindable address is
        // published instead.
        if (addr.isAnyLocalAddress())
            {
            colAddr = InetAddresses.getLocalBindableAddresses();
            }
        else
            {
            colAddr = Collections.singletonList(addr);
            }
        StringJoiner sjFull = new StringJoiner(",");
        for (InetAddress addrItem : colAddr)
            {
            sjFull.add(addrItem.getHostAddress());
            }
        mapConfig.put(FED_ENDPOINT_ADDRS, sjFull.toString());
    
        // Both federation keys are written to this member's config map in one putAll. Other
        // members read them through getRoutableAddress and getListenAddresses.
        getThisMemberConfigMap().putAll(mapConfig);
    
        // A NameService bind failure is only logged at level 2. Startup continues and the load is
        // still published.
        try
            {
            NameService service = getNameService();
            if (service != null)
                {
                service.bind(getServiceName(), this);
                _trace("Registered federated service " + getServiceName()
                        + " with NameService at " + sLocalEndPoint, 3);
                }
            }
        catch (Throwable e)
            {
            _trace("Failed to bind \"" + getServiceName() + "\" to the NameService: "
                    + e, 2);
            }
    
        // Publishes the initial load once the endpoint is known. With no previously published
        // snapshot, this always writes "federation-service-load".
        publishServiceLoad(getServiceLoad());
        }
    
    // Declared at the super level
    /**
     * When things are quiet, some background work is done by notify. This
     * method is called as a result; here it periodically republishes the
     * service load.
     */
    protected void onNotify()
        {
        super.onNotify();
    
        // With a period of 10000 ms and a last publication at 5000 ms, the load is offered again
        // once the safe time reaches 15000 ms. publishServiceLoad still skips the member-config
        // update if the load is unchanged.
        final long UPDATE_PERIOD = 10000L;
    
        // The periodic republish runs only while this service accepts clients.
        if (isAcceptingClients()
            && getServiceLoadTimeMillis() + UPDATE_PERIOD
                    <= Base.getLastSafeTimeMillis())
            {
            publishServiceLoad(getServiceLoad());
            }
        }
    
    // Declared at the super level
    /**
     * Event notifying Service that a new ServiceMember has joined.
     * 
     * @param memberThat  the member that joined the service
     */
    public void onNotifyServiceJoined(Member memberThat)
        {
        super.onNotifyServiceJoined(memberThat);
    
        // the load balancer will make use of the load information present in
        // the Member Config Map
        ObservableMap mapConfig = getServiceMemberSet().getMemberConfigMap(memberThat.getId());
        // The load is read from the member config map at join time. Later changes reach the
        // listener registered below.
        Map mapLoad = (Map) mapConfig.get("federation-service-load");
    
        FederatedCache$ServiceLoadListener listener = (FederatedCache$ServiceLoadListener)
		        _newChild("ServiceLoadListener");
        listener.setMember(memberThat);
    
        mapConfig.addMapListener(listener);
    
        FederatedCache$ServiceLoad sLoad =
                new FederatedCache$ServiceLoad();
        // The listener is kept on the load object so that onNotifyServiceLeft can find and remove
        // it from that member's config map.
        sLoad.setListener(listener);
        sLoad.fromMap(mapLoad);
        getServiceLoadMap().put(memberThat, sLoad);
    
        updateLoadBalancer(memberThat, sLoad);
        }
    
    // Declared at the super level
    /**
     * A Member has left the Service.
     * 
     * @param memberThat  the member that left the Service
     */
    public void onNotifyServiceLeft(Member memberThat)
        {
        super.onNotifyServiceLeft(memberThat);
    
        FederatedCache$ServiceLoad sLoad = (FederatedCache$ServiceLoad)
                getServiceLoadMap().remove(memberThat);
    
        // Only members that were tracked get their listener removed and a null update sent to the
        // balancer. A null load tells the balancer that the member left.
        if (sLoad != null)
            {
            FederatedCache$ServiceLoadListener listener = sLoad.getListener();
            if (listener != null)
                {
                getServiceMemberSet().getMemberConfigMap(memberThat.getId()).
                        removeMapListener(listener);
                }
    
            updateLoadBalancer(memberThat, null);
            }
        }
    
    // Declared at the super level
    /**
     * Called when this member becomes the ownership senior; ensures the
     * federation manager MBean is registered.
     * 
     * @param memberPrevOldest  the previous ownership senior
     */
    public void onOwnershipSeniority(Member memberPrevOldest)
        {
        super.onOwnershipSeniority(memberPrevOldest);
        // A member that becomes ownership senior later registers the MBean here if it was not
        // registered before.
        ensureFederationMgrMBean();
        }
    
    /**
     * Trigger handling of this state change.
     * 
     * @param msgStateChange  The state change
     */
    public void onParticipantStateChangeRequest(FederatedCache$StateChangeRequest msgStateChange)
        {
        Map mapParticipants = getParticipantStateMap();
        String sId = msgStateChange.getParticipant();
        StateChangeCommand command = msgStateChange.getStateChangeCommand();
    
        // Blank id is broadcast to all participants
        if (sId == null || sId.length() == 0)
            {
            // A null or empty id overwrites the command of every participant already in the map.
            // It adds no new entries, and with an empty map it has no effect.
            for (Iterator iter = mapParticipants.entrySet().iterator(); iter.hasNext();)
                {
                Map.Entry entry = (Map.Entry) iter.next();
                entry.setValue(command);
                }
            }
        else
            {
            mapParticipants.put(sId, command);
            }
        }
    
    // Declared at the super level
    /**
     * This method must be called by the Service dispatcher thread just after
     * it transitions from STATE_STARTING to STATE_JOINING.
     */
    public void onServiceStarted()
        {
        super.onServiceStarted();
    
        Member memberThis = getThisMember();
        // On start, members already in the service are processed as if they had just joined, so
        // their loads and listeners are tracked. This member is skipped because its load comes
        // from getServiceLoad rather than from its config map.
        for (Iterator iterMember = getServiceMemberSet().iterator(); iterMember.hasNext();)
            {
            Member memberThat = (Member) iterMember.next();
            if (!Base.equals(memberThat, memberThis))
                {
                onNotifyServiceJoined(memberThat);
                }
            }
    
        // This member's live load object itself is stored, so connection count changes show up in
        // the map without another put.
        getServiceLoadMap().put(memberThis, getServiceLoad());
        updateLoadBalancer(memberThis, getServiceLoad());
        }
    
    // Declared at the super level
    /**
     * This method is called by the Service thread after it reports the
     * service STATE_STARTING and before it reports STATE_JOINING.
     */
    protected void onServiceStarting()
        {
        // Created while the service is starting, before onFinalizeStartup calls start on the
        // control and before any load balancer lookups through it.
        setFederatedCacheControl(new FederatedCacheControl(this));
        setFederatedCacheInterceptor(new FederatedCacheInterceptor(this));
        }
    
    // Declared at the super level
    /**
     * This method must be called by the Service dispatcher thread just after
     * it transitions to STATE_STOPPED.
     */
    protected void onServiceStopped()
        {
        // The control is created in onServiceStarting, so it may be null if the service stops
        // before reaching that point.
        FederatedCacheControl mBean = getFederatedCacheControl();
        if (mBean != null)
            {
            mBean.stop();
            }
    
        // The NameService entry is removed only after the superclass stop handling. A failure is
        // logged at level 2 and not rethrown.
        super.onServiceStopped();
    
        NameService service = getNameService();
        if (service != null)
            {
            try
                {
                service.unbind(getServiceName());
                }
            catch (Throwable e)
                {
                _trace("Failed to unbind \"" + getServiceName() + "\" from the NameService: "
                        + e, 2);
                }
            }
        }
    
    /**
     * Publish the given load through the member configuration map if it
     * differs from the most recently published load.
     */
    public void publishServiceLoad(FederatedCache$ServiceLoad sLoad)
        {
        FederatedCache$ServiceLoad sLoadPublished = getServiceLoadPublished();
        FederatedCacheControl mBean = getFederatedCacheControl();
        // The balancer is used for comparison only when the control exists and has one.
        ServiceLoadBalancer balancer = (mBean == null ? null : mBean.getLoadBalancer());
        // Publish only the first time or when the load differs from the last published snapshot.
        // The balancer's comparison is used when one is configured; otherwise the load's own
        // compareTo is used. A balancer that treats small changes as equal suppresses those
        // publications.
        if (sLoadPublished == null || (balancer == null ? sLoad.compareTo(sLoadPublished)
                : balancer.compare(sLoad, sLoadPublished)) != 0)
            {
            Map mapLoad = sLoad.toMap();
    
            // kick off a notification through member configuration map
            getThisMemberConfigMap().put("federation-service-load", mapLoad);
    
            if (sLoadPublished == null)
                {
                // The published snapshot is a separate object filled from the map. Later calls to
                // updateConnectionCount on the live load therefore do not also change what is
                // recorded as published, and the next comparison stays meaningful.
                setServiceLoadPublished(sLoadPublished = new FederatedCache$ServiceLoad());
                }
            sLoadPublished.fromMap(mapLoad);
            }
    
        // The timestamp is refreshed even when nothing was published because the load compared
        // equal. onNotify therefore waits another full period from this call, not from the last
        // actual publication.
        setServiceLoadTimeMillis(Base.getSafeTimeMillis());
        }
    
    /**
     * @see  NameService.Resolvable#resolve(NameService.RequestContext)
     */
    public Object resolve(com.tangosol.net.NameService.RequestContext ctx)
        {
        FederatedServiceLoadBalancer loadBalancer = getFederatedCacheControl().getLoadBalancer();
        Set setOwnershipMember = getOwnershipEnabledMembers();
    
        String sEndPoint = null;
        // A missing load balancer yields a null primary list, and all ownership-enabled members
        // are then tried in random order.
        List listPrimary = loadBalancer == null
                           ? null
                           : loadBalancer.getMemberList(ctx.getMember());
        
        //
        // Iterate the members suggested by the load balancer, considering only
        // ownership enabled members, until one yields a routable address.
        //
        if (listPrimary != null)
            {
            // Balancer suggestions are honoured only for ownership-enabled members. The loop stops
            // at the first member that yields a routable address.
            for (Iterator iter = listPrimary.iterator();
                 iter.hasNext() && sEndPoint == null; )
                {
                com.tangosol.net.Member member =
                        (com.tangosol.net.Member) iter.next();
                if (setOwnershipMember.contains(member))
                    {
                    sEndPoint = getRoutableAddress(member, ctx);
                    }
                }
            }
    
        //
        // Otherwise try the remaining ownership enabled members in random
        // order.
        //
        if (sEndPoint == null)
            {
            // When the balancer supplied a list, the ownership set is copied before removeAll so
            // the set returned by getOwnershipEnabledMembers is not modified. With no list,
            // nothing is removed and the set is only read.
            Set setRemain = listPrimary == null
                    ? setOwnershipMember
                    : new HashSet(setOwnershipMember);
            if (listPrimary != null)
                {
                setRemain.removeAll(listPrimary);
                }
            // Members the balancer did not suggest are tried in random order, so repeated lookups
            // do not all land on the same fallback member.
            List listRemain = Base.randomize(setRemain);
            for (Iterator iter = listRemain.iterator(); iter.hasNext() && sEndPoint == null; )
                {
                com.tangosol.net.Member member =
                        (com.tangosol.net.Member) iter.next();
                sEndPoint = getRoutableAddress(member, ctx);
                }
            }
    
        //
        // If there's still no available EndPoint, fall back to the EndPoint
        // of this local member.
        //
        if (sEndPoint == null)
            {
            // As a last resort the local endpoint is returned unchanged, without address
            // rewriting, and the miss is logged at level 2. It may be null if no message bus has
            // been created yet.
            sEndPoint = getLocalEndPoint();
            _trace("No route could be determined from " + ctx.getMember() + " to \""
                   + getServiceName() + "\".  Returning \"" + sEndPoint + '\"', 2);
            }
    
        _trace("NameService lookup for " + getServiceName() + " returned "
               + sEndPoint, 5);
    
        return sEndPoint;
        }
    
    /**
     * Retrieve the ControllerStatus from the ownership enabled members.
     */
    public ControllerStatus retrieveControllerStatus()
        {
        // The request goes to the ownership members from getOwnershipMemberSet(false), and the
        // poll result is returned as the ControllerStatus.
        FederatedCache$ControllerStatusRequest request = (FederatedCache$ControllerStatusRequest)
                        instantiateMessage("ControllerStatusRequest");
        request.setToMemberSet(getOwnershipMemberSet(false));
    
        return (ControllerStatus) poll(request);
        }
    
    // Accessor for the property "Depot"
    /**
     * Setter for property Depot.<p>
    * The depot
     */
    public void setDepot(com.oracle.coherence.common.net.exabus.Depot depot)
        {
        __m_Depot = depot;
        }
    
    // Accessor for the property "EndPointAddress"
    /**
     * Setter for property EndPointAddress.<p>
    * The address that should be used by peers to connect to this node.
     */
    public void setEndPointAddress(java.net.InetAddress addressPoint)
        {
        __m_EndPointAddress = addressPoint;
        }
    
    // Accessor for the property "FederatedCacheControl"
    /**
     * Setter for property FederatedCacheControl.<p>
    * The federated cache control instance.
     */
    protected void setFederatedCacheControl(com.tangosol.internal.federation.service.FederatedCacheControl mBean)
        {
        __m_FederatedCacheControl = mBean;
        }
    
    // Accessor for the property "FederatedCacheInterceptor"
    /**
     * Setter for property FederatedCacheInterceptor.<p>
    * The FederatedCacheInterceptor instance.
     */
    protected void setFederatedCacheInterceptor(com.tangosol.internal.federation.service.FederatedCacheInterceptor interceptor)
        {
        __m_FederatedCacheInterceptor = interceptor;
        }
    
    // Accessor for the property "LocalEndPoint"
    /**
     * Setter for property LocalEndPoint.<p>
     */
    public void setLocalEndPoint(String sEndPoint)
        {
        __m_LocalEndPoint = sEndPoint;
        }
    
    // Accessor for the property "ParticipantStateMap"
    /**
     * Setter for property ParticipantStateMap.<p>
    * The map of participant id's to state change commands used to defer the
    * restoration of a participant's state
     */
    public void setParticipantStateMap(com.tangosol.util.ObservableMap mapStateCommand)
        {
        __m_ParticipantStateMap = mapStateCommand;
        }
    
    // Accessor for the property "ServiceLoad"
    /**
     * Setter for property ServiceLoad.<p>
    * The most recent local ServiceLoad.
     */
    public void setServiceLoad(FederatedCache$ServiceLoad sProperty)
        {
        __m_ServiceLoad = sProperty;
        }
    
    // Accessor for the property "ServiceLoadMap"
    /**
     * Setter for property ServiceLoadMap.<p>
    * The map tracking what each member of the cluster is reporting for load.
    * This is used to update the load balancer.  It does not track remote
    * endpoints.  It is indexed by member.
     */
    public void setServiceLoadMap(java.util.Map mapLoad)
        {
        __m_ServiceLoadMap = mapLoad;
        }
    
    // Accessor for the property "ServiceLoadPublished"
    /**
     * Setter for property ServiceLoadPublished.<p>
    * The local ServiceLoad at the time of the most recent publication of
    * load.
     */
    protected void setServiceLoadPublished(FederatedCache$ServiceLoad sProperty)
        {
        __m_ServiceLoadPublished = sProperty;
        }
    
    // Accessor for the property "ServiceLoadTimeMillis"
    /**
     * Setter for property ServiceLoadTimeMillis.<p>
    * The millis time for the most recent local ServiceLoad publication.
     */
    public void setServiceLoadTimeMillis(long lLoadTimeMillis)
        {
        __m_ServiceLoadTimeMillis = lLoadTimeMillis;
        }
    
    /**
     * Update the LoadBalancer based upon a ServiceLoad change
     * 
     * @param member   the member that changed loads
     * @param sLoad    the new load for that member; null if the member left
     */
    public void updateLoadBalancer(com.tangosol.net.Member member, FederatedCache$ServiceLoad sLoad)
        {
        com.tangosol.internal.federation.service.FederatedCacheControl mBean = getFederatedCacheControl();
        FederatedServiceLoadBalancer balancer;
        if (mBean != null && (balancer = mBean.getLoadBalancer()) != null)
            {
            // A null load is passed through unchanged so the balancer can drop the member.
            if (sLoad != null)
                {
                // make sure we're not passing the loadbalancer the same
                // object we're tracking locally
                FederatedCache$ServiceLoad sLoadCopy =
                        new FederatedCache$ServiceLoad();
                sLoadCopy.fromMap(sLoad.toMap());
                sLoad = sLoadCopy;
                }            
            balancer.update(member, sLoad);
            }
        }
    
    /**
     * Update the state of the identified participant.
     * 
     * @param sParticipant  The participant ID.
     * @param cmdState  The requested state of the participant.
     */
    public void updateParticipantState(String sParticipant, StateChangeCommand cmdState)
        {
        // Only ids known as destinations are accepted; any other id throws
        // IllegalArgumentException without sending anything.
        if (getFederatedCacheControl().isDestination(sParticipant))
            {
            FederatedCache$StateChangeRequest msgStateChange =
                    (FederatedCache$StateChangeRequest) instantiateMessage("StateChangeRequest");
            msgStateChange.setParticipant(sParticipant);
            msgStateChange.setStateChangeCommand(cmdState);
            // The member list is a snapshot of the service members at send time, including this
            // member, so this member's own participant state map is updated through the same
            // message path.
            msgStateChange.setMemberList(new ArrayList(getServiceMemberSet()));
            send(msgStateChange);
            return;
            }
    
        throw new IllegalArgumentException("Participant " + sParticipant + " not found");
        }
    }
