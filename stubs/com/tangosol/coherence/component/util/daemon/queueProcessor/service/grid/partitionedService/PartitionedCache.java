/*
 * Stand-in for the grid's core: the partitioned cache service component
 * (com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache),
 * here the one member of this JVM owning all partitions, storing serialized
 * entries in the backing maps its BackingMapManager makes. FederatedCache
 * extends this component.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.ServiceMemberSet;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.Cluster;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.Guardian;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.ServiceDependencies;
import com.tangosol.net.ServiceInfo;
import com.tangosol.net.events.EventDispatcherRegistry;
import com.tangosol.net.events.partition.cache.EntryEvent;
import com.tangosol.net.internal.ScopedCacheReferenceStore;
import com.tangosol.net.partition.DefaultKeyPartitioningStrategy;
import com.tangosol.net.partition.KeyAssociator;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.net.partition.PartitionAssignmentStrategy;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.Listeners;
import com.tangosol.util.LongArray;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ResourceRegistry;
import com.tangosol.util.ServiceListener;
import com.tangosol.util.SimpleResourceRegistry;
import com.tangosol.util.SparseArray;
import com.tangosol.util.processor.AsynchronousProcessor;

import com.oracle.coherence.common.base.SingleWaiterMultiNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * The partitioned cache service of the single local member: it owns all
 * partitions, runs entry processors and aggregators on the stored entries
 * under one service-wide lock (each invocation one change of the storage,
 * rolled back if the processor fails), keeps indexes and dispatches map
 * events and member events synchronously.
 */
public class PartitionedCache
        extends Component
        implements DistributedCacheService, Guardian
    {
    /**
     * Construct the service of a cluster.
     *
     * @param sName    the service name
     * @param cluster  the cluster that runs it
     */
    public PartitionedCache(String sName, Cluster cluster)
        {
        this(sName, null, true);
        setCluster(cluster);
        }

    /**
     * Construct the service component.
     *
     * @param sName       the service name
     * @param compParent  the parent component
     * @param fInit       true to initialize it now
     */
    public PartitionedCache(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        m_sServiceName = sName;
        if (fInit)
            {
            __init();
            }
        }

    /**
     * Initialize the service: its events helper.
     */
    public void __init()
        {
        __initPrivate();
        _addChild(new PartitionedCache$EventsHelper("EventsHelper", this, true), "EventsHelper");
        set_Constructed(true);
        }

    // ----- member events --------------------------------------------------

    /**
     * Deliver a member event to the member listeners of this service (the
     * stand-in's way to report that a member joined or left).
     *
     * @param evt  the event; its source should be this service
     */
    public void dispatchMemberEvent(MemberEvent evt)
        {
        for (MemberListener listener : m_listMemberListeners)
            {
            evt.dispatch(listener);
            }
        }

    // ----- Service interface ----------------------------------------------

    public Cluster getCluster()
        {
        return m_cluster;
        }

    /**
     * Set the cluster that runs the service.
     *
     * @param cluster  the cluster
     */
    public void setCluster(Cluster cluster)
        {
        m_cluster = cluster;
        }

    public ServiceInfo getInfo()
        {
        return new ServiceInfo()
            {
            public String getServiceName()
                {
                return PartitionedCache.this.getServiceName();
                }

            public String getServiceType()
                {
                return PartitionedCache.this.getServiceType();
                }
            };
        }

    public void addMemberListener(MemberListener listener)
        {
        m_listMemberListeners.add(listener);
        }

    public void removeMemberListener(MemberListener listener)
        {
        m_listMemberListeners.remove(listener);
        }

    public Object getUserContext()
        {
        return m_oUserContext;
        }

    public void setUserContext(Object oCtx)
        {
        m_oUserContext = oCtx;
        }

    /**
     * Return null: the stand-in serializes with ExternalizableHelper.
     *
     * @return null
     */
    public Serializer getSerializer()
        {
        return null;
        }

    /**
     * The stand-in fires no service events.
     *
     * @param listener  ignored
     */
    public void addServiceListener(ServiceListener listener)
        {
        }

    public void removeServiceListener(ServiceListener listener)
        {
        }

    public ServiceDependencies getDependencies()
        {
        return m_deps;
        }

    public void setDependencies(ServiceDependencies deps)
        {
        m_deps = deps;
        }

    public ResourceRegistry getResourceRegistry()
        {
        return m_registry;
        }

    /**
     * Set the registry of the service's resources.
     *
     * @param registry  the registry
     */
    public void setResourceRegistry(ResourceRegistry registry)
        {
        m_registry = registry;
        }

    /**
     * The stand-in takes no XML configuration.
     *
     * @param xml  ignored
     */
    public void configure(XmlElement xml)
        {
        }

    /**
     * Start the service: its dependencies, its start-up hooks in the order
     * the real service calls them, its event dispatchers (registered with
     * the cache factory's interceptor registry), the assignment of every
     * partition to this member, then it accepts clients.
     */
    public void start()
        {
        synchronized (f_lock)
            {
            if (m_fRunning)
                {
                return;
                }
            onDependencies(m_deps);
            onServiceStarting();
            getBackingMapManager().init(f_context);

            ConfigurableCacheFactory ccf = getBackingMapManager().getCacheFactory();
            if (ccf != null && ccf.getInterceptorRegistry() instanceof EventDispatcherRegistry)
                {
                getEventsHelper().registerDispatchers((EventDispatcherRegistry) ccf.getInterceptorRegistry());
                }

            m_fRunning = true;
            onServiceStarted();
            if (isOwnershipEnabled())
                {
                for (int i = 0; i < PARTITION_COUNT; i++)
                    {
                    getEventsHelper().onPartitionAssigned(i);
                    }
                }
            onFinalizeStartup();
            setAcceptingClients(true);
            }
        }

    public boolean isRunning()
        {
        return m_fRunning;
        }

    public void shutdown()
        {
        stop();
        }

    public void stop()
        {
        synchronized (f_lock)
            {
            if (m_fRunning)
                {
                m_fRunning = false;
                setAcceptingClients(false);
                onServiceStopped();
                }
            }
        }

    public ClassLoader getContextClassLoader()
        {
        return m_loader;
        }

    public void setContextClassLoader(ClassLoader loader)
        {
        m_loader = loader;
        }

    // ----- CacheService interface -----------------------------------------

    public BackingMapManager getBackingMapManager()
        {
        return m_manager;
        }

    /**
     * Set the manager of the backing maps; it must be set before the
     * service starts.
     *
     * @param manager  the manager
     */
    public void setBackingMapManager(BackingMapManager manager)
        {
        if (m_fRunning)
            {
            throw new IllegalStateException("The service is running");
            }
        m_manager = manager;
        }

    public NamedCache ensureCache(String sName, ClassLoader loader)
        {
        synchronized (f_lock)
            {
            PartitionedCache$ViewMap view = m_mapViews.get(sName);
            if (view == null)
                {
                view = new PartitionedCache$ViewMap(this, ensureCache(sName));
                m_mapViews.put(sName, view);
                }
            view.setReleased(false);
            return view;
            }
        }

    public Enumeration getCacheNames()
        {
        synchronized (f_lock)
            {
            return Collections.enumeration(new ArrayList<>(m_mapStorage.keySet()));
            }
        }

    public void releaseCache(NamedCache cache)
        {
        ((PartitionedCache$ViewMap) cache).setReleased(true);
        }

    public void destroyCache(NamedCache cache)
        {
        synchronized (f_lock)
            {
            PartitionedCache$ViewMap view    = (PartitionedCache$ViewMap) cache;
            PartitionedCache$Storage storage = view.getStorage();
            m_mapViews.remove(storage.getCacheName());
            m_mapStorage.remove(storage.getCacheName());
            getBackingMapManager().releaseBackingMap(storage.getCacheName(), storage.getBackingMap());
            storage.clear();
            view.setDestroyed();
            }
        }

    // ----- PartitionedService interface -----------------------------------

    public int getPartitionCount()
        {
        return PARTITION_COUNT;
        }

    public int getBackupCount()
        {
        return m_cBackups;
        }

    public KeyAssociator getKeyAssociator()
        {
        return m_associator;
        }

    /**
     * Set the key associator that the service uses.
     *
     * @param associator  the key associator
     */
    public void setKeyAssociator(KeyAssociator associator)
        {
        associator.init(this);
        m_associator = associator;
        }

    public KeyPartitioningStrategy getKeyPartitioningStrategy()
        {
        return m_strategy;
        }

    /**
     * Set the key partitioning strategy that the service uses.
     *
     * @param strategy  the strategy
     */
    public void setKeyPartitioningStrategy(KeyPartitioningStrategy strategy)
        {
        strategy.init(this);
        m_strategy = strategy;
        }

    /**
     * Return null: one member needs no assignment strategy.
     *
     * @return null
     */
    public PartitionAssignmentStrategy getPartitionAssignmentStrategy()
        {
        return null;
        }

    public com.tangosol.net.Member getKeyOwner(Object oKey)
        {
        return getThisMember();
        }

    public com.tangosol.net.Member getPartitionOwner(int nPartition)
        {
        return getThisMember();
        }

    /**
     * Return 0: the ownership of a partition never changes.
     *
     * @param nPartition  the partition
     *
     * @return 0
     */
    public int getOwnershipVersion(int nPartition)
        {
        return 0;
        }

    /**
     * Return null: there are no backups.
     *
     * @param nPartition  the partition
     * @param nBackup     the backup number
     *
     * @return null
     */
    public com.tangosol.net.Member getBackupOwner(int nPartition, int nBackup)
        {
        return null;
        }

    public PartitionSet getOwnedPartitions(com.tangosol.net.Member member)
        {
        PartitionSet parts = new PartitionSet(PARTITION_COUNT);
        if (getThisMember().equals(member))
            {
            for (int i = 0; i < PARTITION_COUNT; i++)
                {
                parts.add(i);
                }
            }
        return parts;
        }

    public Set getOwnershipEnabledMembers()
        {
        return getOwnershipMemberSet(false);
        }

    public com.tangosol.net.Member getOwnershipSenior()
        {
        return getThisMember();
        }

    /**
     * Partitions never move in the stand-in: no partition events.
     *
     * @param listener  ignored
     */
    public void addPartitionListener(PartitionListener listener)
        {
        }

    public void removePartitionListener(PartitionListener listener)
        {
        }

    // ----- grid service ---------------------------------------------------

    /**
     * Return the service name.
     *
     * @return the name
     */
    public String getServiceName()
        {
        return m_sServiceName;
        }

    /**
     * Return the service type.
     *
     * @return "DistributedCache"
     */
    public String getServiceType()
        {
        return "DistributedCache";
        }

    /**
     * Return the local member.
     *
     * @return the local member
     */
    public Member getThisMember()
        {
        return (Member) m_cluster.getLocalMember();
        }

    /**
     * Return the members running the service: this one.
     *
     * @return the service's members
     */
    public ServiceMemberSet getServiceMemberSet()
        {
        if (f_setServiceMember.isEmpty())
            {
            f_setServiceMember.add(getThisMember());
            }
        return f_setServiceMember;
        }

    /**
     * Return the configuration map that this member publishes to the
     * service's members.
     *
     * @return the local member's configuration map
     */
    public ObservableMap getThisMemberConfigMap()
        {
        return getServiceMemberSet().getMemberConfigMap(getThisMember().getId());
        }

    /**
     * Return the members that own partitions: this one, if ownership is
     * enabled.
     *
     * @param fIncludeLeaving  true to include members that leave (none do)
     *
     * @return the ownership-enabled members
     */
    public MemberSet getOwnershipMemberSet(boolean fIncludeLeaving)
        {
        MemberSet setMember = new MemberSet();
        if (isOwnershipEnabled())
            {
            setMember.add(getThisMember());
            }
        return setMember;
        }

    /**
     * Return true if all the members run at least the version: the members
     * of the stand-in cluster run its version, 14.1.1.0.0.
     *
     * @param setMember  the members
     * @param nMajor     the major version
     * @param nMinor     the minor version
     * @param nMicro     the micro version
     * @param nPatchSet  the patch set
     * @param nPatch     the patch
     *
     * @return true if compatible
     */
    public boolean isVersionCompatible(MemberSet setMember, int nMajor, int nMinor, int nMicro, int nPatchSet, int nPatch)
        {
        int[] anRequired = {nMajor, nMinor, nMicro, nPatchSet, nPatch};
        for (int i = 0; i < anRequired.length; i++)
            {
            if (VERSION[i] != anRequired[i])
                {
                return VERSION[i] > anRequired[i];
                }
            }
        return true;
        }

    /**
     * Return true if this member stores data.
     *
     * @return true
     */
    public boolean isLocalStorageEnabled()
        {
        return isOwnershipEnabled();
        }

    /**
     * Return true if this member is the primary owner of the partition.
     *
     * @param nPartition  the partition
     *
     * @return true if this member stores data
     */
    public boolean isPrimaryOwner(int nPartition)
        {
        return isOwnershipEnabled();
        }

    /**
     * Return the key associator configured for the service.
     *
     * @return null: none is configured
     */
    public KeyAssociator getConfiguredKeyAssociator()
        {
        return null;
        }

    /**
     * Return the key partitioning strategy configured for the service.
     *
     * @return the default strategy
     */
    public KeyPartitioningStrategy getConfiguredKeyPartitioningStrategy()
        {
        return f_strategyConfigured;
        }

    /**
     * Return a new partition set of the partition.
     *
     * @param nPartition  the partition
     *
     * @return the partition set
     */
    public PartitionSet instantiatePartitionSet(int nPartition)
        {
        PartitionSet parts = new PartitionSet(PARTITION_COUNT);
        parts.add(nPartition);
        return parts;
        }

    /**
     * Return the control of the partition.
     *
     * @param nPartition  the partition
     *
     * @return the partition control
     */
    public PartitionedCache$PartitionControl getPartitionControl(int nPartition)
        {
        return f_aPartitionControl[nPartition];
        }

    /**
     * Return the storage of the cache.
     *
     * @param sCacheName  the cache name
     *
     * @return the storage, or null if the cache does not exist
     */
    public PartitionedCache$Storage getStorage(String sCacheName)
        {
        synchronized (f_lock)
            {
            return m_mapStorage.get(sCacheName);
            }
        }

    /**
     * Ensure the storage of the cache and return its binary map.
     *
     * @param sName  the cache name
     *
     * @return the binary map
     */
    protected PartitionedCache$BinaryMap ensureCache(String sName)
        {
        synchronized (f_lock)
            {
            PartitionedCache$Storage storage = m_mapStorage.get(sName);
            if (storage == null)
                {
                storage = new PartitionedCache$Storage(this, sName, getBackingMapManager().instantiateBackingMap(sName));
                m_mapStorage.put(sName, storage);
                }
            return new PartitionedCache$BinaryMap(storage);
            }
        }

    // ----- messages -------------------------------------------------------

    /**
     * Make the message of the name (a child class of the service).
     *
     * @param sName  the message name
     *
     * @return the message
     */
    public Message instantiateMessage(String sName)
        {
        return (Message) _newChild(sName);
        }

    /**
     * Send the message to its recipients: every member of the service is
     * this one, so it is received here, on the caller's thread.
     *
     * @param msg  the message
     */
    public void send(Message msg)
        {
        if (msg.getToMemberSet() == null || msg.getToMemberSet().contains(getThisMember()))
            {
            msg.onReceived();
            }
        }

    /**
     * Send the request to its recipients and return the result they gave.
     *
     * @param msg  the request
     *
     * @return the result
     */
    public Object poll(RequestMessage msg)
        {
        send(msg);
        return msg.getResult();
        }

    /**
     * Return the welcome requests that tell a joining member this member's
     * state: none besides those of subclasses.
     *
     * @param member  the joining member
     *
     * @return the requests
     */
    public List createWelcomeRequests(com.tangosol.net.Member member)
        {
        return new ArrayList();
        }

    // ----- life-cycle hooks -----------------------------------------------

    /**
     * Called before start with the dependencies: the configured key
     * associator and partitioning strategy become the service's.
     *
     * @param deps  the dependencies
     */
    protected void onDependencies(ServiceDependencies deps)
        {
        KeyAssociator associator = getConfiguredKeyAssociator();
        if (associator != null)
            {
            setKeyAssociator(associator);
            }
        setKeyPartitioningStrategy(getConfiguredKeyPartitioningStrategy());
        }

    /**
     * Called as the service starts, before its storage is made.
     */
    protected void onServiceStarting()
        {
        }

    /**
     * Called once the service runs: the service's members joined.
     */
    public void onServiceStarted()
        {
        for (Object oMember : getServiceMemberSet())
            {
            if (oMember != getThisMember())
                {
                onNotifyServiceJoined((Member) oMember);
                }
            }
        onOwnershipSeniority(null);
        }

    /**
     * Called at the end of the start.
     */
    protected void onFinalizeStartup()
        {
        }

    /**
     * Called after the service stopped.
     */
    protected void onServiceStopped()
        {
        }

    /**
     * Called on the service's background turn.
     */
    protected void onNotify()
        {
        }

    /**
     * Called when a member joined the service.
     *
     * @param member  the member
     */
    public void onNotifyServiceJoined(Member member)
        {
        }

    /**
     * Called when a member left the service.
     *
     * @param member  the member
     */
    public void onNotifyServiceLeft(Member member)
        {
        }

    /**
     * Called when this member became the ownership senior.
     *
     * @param memberPrevOldest  the previous senior, or null
     */
    public void onOwnershipSeniority(Member memberPrevOldest)
        {
        }

    // ----- properties -----------------------------------------------------

    /**
     * Return true once the service accepts clients.
     *
     * @return true if accepting clients
     */
    public boolean isAcceptingClients()
        {
        return m_fAcceptingClients;
        }

    /**
     * Set whether the service accepts clients.
     *
     * @param fAccepting  true to accept clients
     */
    public void setAcceptingClients(boolean fAccepting)
        {
        m_fAcceptingClients = fAccepting;
        }

    /**
     * Return true if this member owns partitions.
     *
     * @return true if ownership is enabled
     */
    public boolean isOwnershipEnabled()
        {
        return m_fOwnershipEnabled;
        }

    /**
     * Set whether this member owns partitions.
     *
     * @param fEnabled  true to own partitions
     */
    public void setOwnershipEnabled(boolean fEnabled)
        {
        m_fOwnershipEnabled = fEnabled;
        }

    /**
     * Set the backup count.
     *
     * @param cBackups  the backup count
     */
    public void setBackupCount(int cBackups)
        {
        m_cBackups = cBackups;
        }

    // ----- properties of the real service that one member does not use ---

    /**
     * Not used: there is no other member to accept.
     *
     * @param fAccepting  ignored
     */
    public void setAcceptingOthers(boolean fAccepting)
        {
        }

    /**
     * Not used: one member keeps no backups.
     *
     * @param cBackups  ignored
     */
    public void setBackupCountOpt(int cBackups)
        {
        }

    /**
     * Not used: the stand-in keeps its caches by name.
     *
     * @param la  ignored
     */
    public void setBinaryMapArray(LongArray la)
        {
        }

    /**
     * Not used: the stand-in has no daemon thread.
     *
     * @param nState  ignored
     */
    public void setDaemonState(int nState)
        {
        }

    /**
     * Not used: the stand-in has no guardian.
     *
     * @param flRecovery  ignored
     */
    public void setDefaultGuardRecovery(float flRecovery)
        {
        }

    /**
     * Not used: the stand-in has no guardian.
     *
     * @param cMillis  ignored
     */
    public void setDefaultGuardTimeout(long cMillis)
        {
        }

    /**
     * Not used: partitions are never distributed.
     *
     * @param ldt  ignored
     */
    public void setDistributionNextMillis(long ldt)
        {
        }

    /**
     * Not used: partitions are never distributed.
     *
     * @param cMillis  ignored
     */
    public void setDistributionRepeatMillis(int cMillis)
        {
        }

    /**
     * Not used: partitions are never distributed.
     *
     * @param fSynchronized  ignored
     */
    public void setDistributionSynchronized(boolean fSynchronized)
        {
        }

    /**
     * Not used: the stand-in has no finalizing phase.
     *
     * @param fFinalizing  ignored
     */
    public void setFinalizing(boolean fFinalizing)
        {
        }

    /**
     * Not used: the stand-in has no leases.
     *
     * @param nGranularity  ignored
     */
    public void setLeaseGranularity(int nGranularity)
        {
        }

    /**
     * Not used: the stand-in has no leases.
     *
     * @param ldt  ignored
     */
    public void setLockingNextMillis(long ldt)
        {
        }

    /**
     * Not used: the stand-in makes messages from its child classes.
     *
     * @param map  ignored
     */
    public void setMessageClassMap(Map map)
        {
        }

    /**
     * Not used: the stand-in has no daemon thread to notify.
     *
     * @param notifier  ignored
     */
    public void setNotifier(SingleWaiterMultiNotifier notifier)
        {
        }

    /**
     * Not used: requests are answered at once.
     *
     * @param atomicCounter  ignored
     */
    public void setOldestPendingRequestSUIDCounter(AtomicLong atomicCounter)
        {
        }

    /**
     * Not used: partitions never move, so there are no partition events.
     *
     * @param listeners  ignored
     */
    public void setPartitionListeners(Listeners listeners)
        {
        }

    /**
     * Not used: indexes are updated at once.
     *
     * @param queue  ignored
     */
    public void setPendingIndexUpdate(Queue queue)
        {
        }

    /**
     * Not used: events are processed at once.
     *
     * @param la  ignored
     */
    public void setProcessedEvents(SparseArray la)
        {
        }

    /**
     * Not used: the stand-in keeps its caches by name.
     *
     * @param map  ignored
     */
    public void setReferencesBinaryMap(Map map)
        {
        }

    /**
     * Not used: the stand-in keeps its caches by name.
     *
     * @param store  ignored
     */
    public void setScopedCacheStore(ScopedCacheReferenceStore store)
        {
        }

    /**
     * Not used: the stand-in serializes with ExternalizableHelper.
     *
     * @param map  ignored
     */
    public void setSerializerMap(Map map)
        {
        }

    /**
     * Not used: the stand-in has no leases.
     *
     * @param cMillis  ignored
     */
    public void setStandardLeaseMillis(long cMillis)
        {
        }

    /**
     * Not used: the stand-in keeps its storage by cache name.
     *
     * @param la  ignored
     */
    public void setStorageArray(LongArray la)
        {
        }

    /**
     * Not used: one member owns every partition.
     *
     * @param fStrict  ignored
     */
    public void setStrictPartitioning(boolean fStrict)
        {
        }

    /**
     * Not used: requests are answered at once.
     *
     * @param atomicLimit  ignored
     */
    public void setSuspendPollLimit(AtomicLong atomicLimit)
        {
        }

    /**
     * Not used: the stand-in keeps no thread-local context.
     *
     * @param tlo  ignored
     */
    public void setTLOContext(ThreadLocal tlo)
        {
        }

    // ----- storage --------------------------------------------------------

    /**
     * Run the processor over the entries that the function enlists in a new
     * change, then commit the change (or roll it back if the processor
     * fails). An AsynchronousProcessor is told its results or its failure,
     * then that it completed.
     *
     * @param view        the view of the cache
     * @param agent       the processor
     * @param fnEntries   the function that enlists the entries
     *
     * @return the results by key
     */
    Map process(PartitionedCache$ViewMap view, InvocableMap.EntryProcessor agent,
            Function<PartitionedCache$BatchContext, Set> fnEntries)
        {
        synchronized (f_lock)
            {
            PartitionedCache$BatchContext batchOuter = m_batchCurrent;
            PartitionedCache$BatchContext batch      = new PartitionedCache$BatchContext();
            m_batchCurrent = batch;
            AsynchronousProcessor agentAsync = agent instanceof AsynchronousProcessor ? (AsynchronousProcessor) agent : null;
            try
                {
                Map mapResults = agent.processAll(fnEntries.apply(batch));
                commit(batch);
                if (agentAsync != null)
                    {
                    agentAsync.onResults(mapResults);
                    }
                return mapResults == null ? new HashMap() : mapResults;
                }
            catch (RuntimeException e)
                {
                batch.rollback();
                if (agentAsync == null)
                    {
                    throw e;
                    }
                agentAsync.onException(e);
                return new HashMap();
                }
            finally
                {
                m_batchCurrent = batchOuter;
                if (agentAsync != null)
                    {
                    agentAsync.onComplete();
                    }
                }
            }
        }

    /**
     * Commit the change: raise its COMMITTING event (whose interceptors may
     * change more entries), advance the versions of the partitions it
     * changed, fire the map events of its entries and raise the entry
     * events of each cache.
     *
     * @param batch  the change
     */
    protected void commit(PartitionedCache$BatchContext batch)
        {
        List<PartitionedCache$Storage.StorageEntry> listChanged = batch.getChangedEntries();
        if (listChanged.isEmpty())
            {
            return;
            }

        PartitionedCache$EventsHelper helper = getEventsHelper();
        helper.onTransactionCommitting(new LinkedHashSet<>(listChanged));

        Map<String, Map<EntryEvent.Type, Set<BinaryEntry>>> mapEvents = new LinkedHashMap<>();
        for (PartitionedCache$Storage.StorageEntry entry : batch.getChangedEntries())
            {
            getPartitionControl(getKeyPartition(entry.getBinaryKey())).getVersionCounter().incrementAndGet();
            entry.publish();

            EntryEvent.Type type = entry.isPresentOriginal()
                                   ? (entry.isPresent() ? EntryEvent.Type.UPDATED : EntryEvent.Type.REMOVED)
                                   : (entry.isPresent() ? EntryEvent.Type.INSERTED : null);
            if (type != null)
                {
                mapEvents.computeIfAbsent(entry.getStorage().getCacheName(), s -> new LinkedHashMap<>())
                         .computeIfAbsent(type, t -> new LinkedHashSet<>()).add(entry);
                }
            }

        for (Map.Entry<String, Map<EntryEvent.Type, Set<BinaryEntry>>> entryCache : mapEvents.entrySet())
            {
            for (Map.Entry<EntryEvent.Type, Set<BinaryEntry>> entryType : entryCache.getValue().entrySet())
                {
                helper.onEntries(entryCache.getKey(), entryType.getKey(), entryType.getValue());
                }
            }
        }

    /**
     * Return the child that raises the storage's events.
     *
     * @return the events helper
     */
    public PartitionedCache$EventsHelper getEventsHelper()
        {
        return (PartitionedCache$EventsHelper) _findChild("EventsHelper");
        }

    /**
     * Return the change that the calling thread makes, if any.
     *
     * @return the current change, or null
     */
    PartitionedCache$BatchContext getCurrentBatch()
        {
        synchronized (f_lock)
            {
            return m_batchCurrent;
            }
        }

    /**
     * Return the partition of the serialized key.
     *
     * @param binKey  the serialized key
     *
     * @return the partition
     */
    int getKeyPartition(Binary binKey)
        {
        return getKeyPartitioningStrategy().getKeyPartition(fromInternal(binKey));
        }

    /**
     * Return the keys of the cache in the partition.
     *
     * @param sCacheName  the cache name
     * @param nPartition  the partition
     *
     * @return the serialized keys
     */
    Set getPartitionKeys(String sCacheName, int nPartition)
        {
        PartitionedCache$Storage storage = getStorage(sCacheName);
        return storage == null ? Collections.emptySet() : storage.collectKeySet(instantiatePartitionSet(nPartition), true);
        }

    /**
     * Return the serialized form of the object.
     *
     * @param o  the object
     *
     * @return the serialized form
     */
    Binary toInternal(Object o)
        {
        return ExternalizableHelper.toBinary(o);
        }

    /**
     * Return the object of the serialized form, resolving its classes
     * through the service's context ClassLoader.
     *
     * @param bin  the serialized form
     *
     * @return the object
     */
    Object fromInternal(Binary bin)
        {
        return ExternalizableHelper.fromBinary(bin, getContextClassLoader());
        }

    /**
     * Return the lock under which the storage is read and changed.
     *
     * @return the lock
     */
    Object getLock()
        {
        return f_lock;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The number of partitions.
     */
    public static final int PARTITION_COUNT = 31;

    /**
     * The version that the stand-in's members run.
     */
    private static final int[] VERSION = {14, 1, 1, 0, 0};

    // ----- data members ---------------------------------------------------

    /**
     * The lock under which entries are read, processed and aggregated.
     */
    private final Object f_lock = new Object();

    /**
     * The service name.
     */
    private String m_sServiceName;

    /**
     * The cluster.
     */
    private Cluster m_cluster;

    /**
     * The storage of the caches by name.
     */
    private final Map<String, PartitionedCache$Storage> m_mapStorage = new LinkedHashMap<>();

    /**
     * The views of the caches by name.
     */
    private final Map<String, PartitionedCache$ViewMap> m_mapViews = new HashMap<>();

    /**
     * The controls of the partitions.
     */
    private final PartitionedCache$PartitionControl[] f_aPartitionControl = new PartitionedCache$PartitionControl[PARTITION_COUNT];
    {
    for (int i = 0; i < PARTITION_COUNT; i++)
        {
        f_aPartitionControl[i] = new PartitionedCache$PartitionControl();
        }
    }

    /**
     * The change that the thread holding the lock makes.
     */
    private PartitionedCache$BatchContext m_batchCurrent;

    /**
     * The service's members: this one.
     */
    private final ServiceMemberSet f_setServiceMember = new ServiceMemberSet();

    /**
     * The storage context of the service.
     */
    private final BackingMapManagerContext f_context = new PartitionedCache$BackingMapContext(this);

    /**
     * The manager of the backing maps.
     */
    private BackingMapManager m_manager = new SimpleBackingMapManager();

    /**
     * The configured key partitioning strategy.
     */
    private final KeyPartitioningStrategy f_strategyConfigured = new DefaultKeyPartitioningStrategy();

    /**
     * The key partitioning strategy in use.
     */
    private KeyPartitioningStrategy m_strategy = f_strategyConfigured;
    {
    f_strategyConfigured.init(this);
    }

    /**
     * The key associator in use, if any.
     */
    private KeyAssociator m_associator;

    /**
     * The member listeners.
     */
    private final List<MemberListener> m_listMemberListeners = new CopyOnWriteArrayList<>();

    /**
     * The service's resources.
     */
    private ResourceRegistry m_registry = new SimpleResourceRegistry();

    /**
     * The context ClassLoader.
     */
    private volatile ClassLoader m_loader = PartitionedCache.class.getClassLoader();

    /**
     * The user context.
     */
    private volatile Object m_oUserContext;

    /**
     * The dependencies.
     */
    private volatile ServiceDependencies m_deps;

    /**
     * The backup count.
     */
    private int m_cBackups;

    /**
     * True while running.
     */
    private volatile boolean m_fRunning;

    /**
     * True while the service accepts clients.
     */
    private volatile boolean m_fAcceptingClients;

    /**
     * True if this member owns partitions.
     */
    private volatile boolean m_fOwnershipEnabled = true;

    // ----- inner class: SimpleBackingMapManager ---------------------------

    /**
     * The backing map manager of a service that is given none: plain hash
     * maps.
     */
    private static class SimpleBackingMapManager
            implements BackingMapManager
        {
        public BackingMapManagerContext getContext()
            {
            return m_context;
            }

        public void init(BackingMapManagerContext context)
            {
            m_context = context;
            }

        public Map instantiateBackingMap(String sName)
            {
            return new HashMap();
            }

        public void releaseBackingMap(String sName, Map map)
            {
            }

        /**
         * Return null: no cache factory configured this manager.
         *
         * @return null
         */
        public ConfigurableCacheFactory getCacheFactory()
            {
            return null;
            }

        /**
         * The context.
         */
        private BackingMapManagerContext m_context;
        }
    }
