/*
 * Stand-in for the grid's core: the partitioned cache service component
 * (com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache),
 * here the one member of this JVM owning all partitions, storing entries as
 * objects in backing maps. FederatedCache extends this component.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheService;
import com.tangosol.net.Cluster;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.ServiceDependencies;
import com.tangosol.net.ServiceInfo;
import com.tangosol.net.partition.KeyAssociator;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.net.partition.PartitionAssignmentStrategy;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;
import com.tangosol.util.MapIndex;
import com.tangosol.util.MapListener;
import com.tangosol.util.ResourceRegistry;
import com.tangosol.util.ServiceListener;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.filter.PartitionedFilter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The partitioned cache service of the single local member: it owns all
 * PARTITION_COUNT partitions (a key's partition is its hash modulo the
 * count), runs entry processors and aggregators on the stored entries under
 * one service-wide lock, keeps indexes and dispatches map events and member
 * events synchronously.
 */
public class PartitionedCache
        implements DistributedCacheService
    {
    /**
     * Construct the service.
     *
     * @param sName    the service name
     * @param cluster  the cluster that runs it
     */
    public PartitionedCache(String sName, Cluster cluster)
        {
        m_sName   = sName;
        m_cluster = cluster;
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

    public ServiceInfo getInfo()
        {
        return () -> m_sName;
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
     * Return null: the stand-in keeps entries as objects.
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

    /**
     * Return null: the stand-in has no resource registry.
     *
     * @return null
     */
    public ResourceRegistry getResourceRegistry()
        {
        return null;
        }

    /**
     * The stand-in takes no XML configuration.
     *
     * @param xml  ignored
     */
    public void configure(XmlElement xml)
        {
        }

    public void start()
        {
        m_fRunning = true;
        }

    public boolean isRunning()
        {
        return m_fRunning;
        }

    public void shutdown()
        {
        m_fRunning = false;
        }

    public void stop()
        {
        m_fRunning = false;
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

    /**
     * Return the manager whose context gives the raw backing maps and the
     * indexes of the caches.
     *
     * @return the backing map manager
     */
    public BackingMapManager getBackingMapManager()
        {
        return () -> new BackingMapManagerContext()
            {
            public Map getBackingMap(String sCacheName)
                {
                synchronized (f_lock)
                    {
                    ViewMap cache = m_mapCaches.get(sCacheName);
                    return cache == null ? null : cache.m_mapBacking;
                    }
                }

            public Map<ValueExtractor, MapIndex> getIndexMap(String sCacheName)
                {
                synchronized (f_lock)
                    {
                    ViewMap cache = m_mapCaches.get(sCacheName);
                    return cache == null ? null : Collections.unmodifiableMap(cache.m_mapIndex);
                    }
                }
            };
        }

    /**
     * The stand-in stores in its own backing maps.
     *
     * @param manager  not used
     */
    public void setBackingMapManager(BackingMapManager manager)
        {
        throw new UnsupportedOperationException("The stand-in service manages its own backing maps");
        }

    public NamedCache ensureCache(String sName, ClassLoader loader)
        {
        synchronized (f_lock)
            {
            ViewMap cache = m_mapCaches.computeIfAbsent(sName, ViewMap::new);
            cache.m_fReleased = false;
            return cache;
            }
        }

    public java.util.Enumeration getCacheNames()
        {
        synchronized (f_lock)
            {
            return Collections.enumeration(new ArrayList<>(m_mapCaches.keySet()));
            }
        }

    public void releaseCache(NamedCache cache)
        {
        ((ViewMap) cache).m_fReleased = true;
        }

    public void destroyCache(NamedCache cache)
        {
        synchronized (f_lock)
            {
            ViewMap view = (ViewMap) cache;
            m_mapCaches.remove(view.m_sName);
            view.m_mapBacking.clear();
            view.m_mapIndex.clear();
            view.m_fDestroyed = true;
            }
        }

    // ----- PartitionedService interface -----------------------------------

    public int getPartitionCount()
        {
        return PARTITION_COUNT;
        }

    /**
     * Return 0: one member keeps no backups.
     *
     * @return 0
     */
    public int getBackupCount()
        {
        return 0;
        }

    /**
     * Return null: the stand-in has no key associator.
     *
     * @return null
     */
    public KeyAssociator getKeyAssociator()
        {
        return null;
        }

    public KeyPartitioningStrategy getKeyPartitioningStrategy()
        {
        return this::getKeyPartition;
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

    public Member getKeyOwner(Object oKey)
        {
        return getLocalMember();
        }

    public Member getPartitionOwner(int nPartition)
        {
        return getLocalMember();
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
    public Member getBackupOwner(int nPartition, int nBackup)
        {
        return null;
        }

    public PartitionSet getOwnedPartitions(Member member)
        {
        PartitionSet partitions = new PartitionSet(PARTITION_COUNT);
        if (getLocalMember().equals(member))
            {
            for (int i = 0; i < PARTITION_COUNT; i++)
                {
                partitions.add(i);
                }
            }
        return partitions;
        }

    public Set getOwnershipEnabledMembers()
        {
        return Collections.singleton(getLocalMember());
        }

    public Member getOwnershipSenior()
        {
        return getLocalMember();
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

    // ----- helpers --------------------------------------------------------

    /**
     * Return the partition of the key: the one a PartitionAwareKey names,
     * else its hash modulo the partition count.
     *
     * @param oKey  the key
     *
     * @return the partition
     */
    private int getKeyPartition(Object oKey)
        {
        return oKey instanceof KeyPartitioningStrategy.PartitionAwareKey
               ? ((KeyPartitioningStrategy.PartitionAwareKey) oKey).getPartitionId()
               : oKey == null ? 0 : (oKey.hashCode() & Integer.MAX_VALUE) % PARTITION_COUNT;
        }

    /**
     * Return the local member.
     *
     * @return the local member
     */
    private Member getLocalMember()
        {
        return m_cluster.getLocalMember();
        }

    // ----- inner class: ViewMap -------------------------------------------

    /**
     * A cache of the service: its backing map, indexes and listeners.
     */
    class ViewMap
            extends AbstractMap
            implements NamedCache
        {
        /**
         * Construct the cache.
         *
         * @param sName  the cache name
         */
        ViewMap(String sName)
            {
            m_sName = sName;
            }

        // ----- NamedCache interface ---------------------------------------

        public String getCacheName()
            {
            return m_sName;
            }

        public CacheService getCacheService()
            {
            return PartitionedCache.this;
            }

        public boolean isActive()
            {
            return !m_fReleased && !m_fDestroyed;
            }

        public boolean isDestroyed()
            {
            return m_fDestroyed;
            }

        public boolean isReleased()
            {
            return m_fReleased;
            }

        public void release()
            {
            releaseCache(this);
            }

        public void destroy()
            {
            destroyCache(this);
            }

        // ----- Map interface ----------------------------------------------

        @Override
        public boolean equals(Object o)
            {
            return o == this;
            }

        @Override
        public int hashCode()
            {
            return System.identityHashCode(this);
            }

        public int size()
            {
            synchronized (f_lock)
                {
                return m_mapBacking.size();
                }
            }

        public boolean containsKey(Object oKey)
            {
            synchronized (f_lock)
                {
                return m_mapBacking.containsKey(oKey);
                }
            }

        public Object get(Object oKey)
            {
            synchronized (f_lock)
                {
                return m_mapBacking.get(oKey);
                }
            }

        public Object put(Object oKey, Object oValue)
            {
            return invoke(oKey, entry -> entry.setValue(oValue));
            }

        public Object remove(Object oKey)
            {
            return invoke(oKey, entry ->
                {
                Object oValue = entry.getValue();
                entry.remove(false);
                return oValue;
                });
            }

        public void clear()
            {
            synchronized (f_lock)
                {
                invokeAll(new ArrayList(m_mapBacking.keySet()), entry ->
                    {
                    entry.remove(false);
                    return null;
                    });
                }
            }

        /**
         * Return a snapshot of the entries.
         *
         * @return the entries
         */
        public Set entrySet()
            {
            return entrySet(null, null);
            }

        public Map getAll(Collection colKeys)
            {
            Map map = new HashMap();
            synchronized (f_lock)
                {
                for (Object oKey : colKeys)
                    {
                    if (m_mapBacking.containsKey(oKey))
                        {
                        map.put(oKey, m_mapBacking.get(oKey));
                        }
                    }
                }
            return map;
            }

        /**
         * Put the value; the stand-in does not expire entries.
         *
         * @param oKey     the key
         * @param oValue   the value
         * @param cMillis  ignored
         *
         * @return the previous value
         */
        public Object put(Object oKey, Object oValue, long cMillis)
            {
            return put(oKey, oValue);
            }

        public boolean lock(Object oKey, long cWait)
            {
            throw new UnsupportedOperationException("The stand-in service has no explicit locks");
            }

        public boolean lock(Object oKey)
            {
            return lock(oKey, 0L);
            }

        public boolean unlock(Object oKey)
            {
            throw new UnsupportedOperationException("The stand-in service has no explicit locks");
            }

        // ----- queries ----------------------------------------------------

        public Set keySet(Filter filter)
            {
            Set setKeys = new LinkedHashSet();
            for (Object oEntry : entrySet(filter, null))
                {
                setKeys.add(((Map.Entry) oEntry).getKey());
                }
            return setKeys;
            }

        public Set entrySet(Filter filter)
            {
            return entrySet(filter, null);
            }

        public Set entrySet(Filter filter, Comparator comparator)
            {
            List<Map.Entry> listEntries = new ArrayList<>();
            synchronized (f_lock)
                {
                for (StorageEntry entry : select(filter))
                    {
                    listEntries.add(new SimpleMapEntry(entry.getKey(), entry.getValue()));
                    }
                }
            if (comparator != null)
                {
                listEntries.sort((e1, e2) -> comparator.compare(e1.getValue(), e2.getValue()));
                }
            return new LinkedHashSet<>(listEntries);
            }

        public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
            {
            synchronized (f_lock)
                {
                if (!m_mapIndex.containsKey(extractor))
                    {
                    SimpleMapIndex index = new SimpleMapIndex(extractor);
                    for (Object oEntry : m_mapBacking.entrySet())
                        {
                        Map.Entry entry = (Map.Entry) oEntry;
                        index.update(entry.getKey(), entry.getValue(), true);
                        }
                    m_mapIndex.put(extractor, index);
                    }
                }
            }

        public void removeIndex(ValueExtractor extractor)
            {
            synchronized (f_lock)
                {
                m_mapIndex.remove(extractor);
                }
            }

        // ----- InvocableMap interface -------------------------------------

        public Object invoke(Object oKey, EntryProcessor agent)
            {
            synchronized (f_lock)
                {
                StorageEntry entry  = new StorageEntry(oKey, false);
                Object       oResult = agent.process(entry);
                entry.publish();
                return oResult;
                }
            }

        public Map invokeAll(Collection collKeys, EntryProcessor agent)
            {
            synchronized (f_lock)
                {
                Set setEntries = new LinkedHashSet();
                for (Object oKey : collKeys)
                    {
                    setEntries.add(new StorageEntry(oKey, false));
                    }
                return process(setEntries, agent);
                }
            }

        public Map invokeAll(Filter filter, EntryProcessor agent)
            {
            synchronized (f_lock)
                {
                return process(new LinkedHashSet(select(filter)), agent);
                }
            }

        public Object aggregate(Collection collKeys, EntryAggregator agent)
            {
            synchronized (f_lock)
                {
                Set setEntries = new LinkedHashSet();
                for (Object oKey : collKeys)
                    {
                    if (m_mapBacking.containsKey(oKey))
                        {
                        setEntries.add(new StorageEntry(oKey, true));
                        }
                    }
                return aggregateEntries(setEntries, agent);
                }
            }

        public Object aggregate(Filter filter, EntryAggregator agent)
            {
            synchronized (f_lock)
                {
                List<StorageEntry> listEntries = select(filter);
                for (StorageEntry entry : listEntries)
                    {
                    entry.m_fReadOnly = true;
                    }
                return aggregateEntries(new LinkedHashSet(listEntries), agent);
                }
            }

        // ----- ObservableMap interface ------------------------------------

        public void addMapListener(MapListener listener)
            {
            addMapListener(listener, (Filter) null, false);
            }

        public void removeMapListener(MapListener listener)
            {
            removeMapListener(listener, (Filter) null);
            }

        public void addMapListener(MapListener listener, Object oKey, boolean fLite)
            {
            m_listListeners.add(new Registration(listener, null, oKey, true));
            }

        public void removeMapListener(MapListener listener, Object oKey)
            {
            m_listListeners.remove(new Registration(listener, null, oKey, true));
            }

        public void addMapListener(MapListener listener, Filter filter, boolean fLite)
            {
            m_listListeners.add(new Registration(listener, filter, null, false));
            }

        public void removeMapListener(MapListener listener, Filter filter)
            {
            m_listListeners.remove(new Registration(listener, filter, null, false));
            }

        // ----- helpers ----------------------------------------------------

        /**
         * Return the entries the filter matches (all for null); a
         * PartitionedFilter limits them to its partitions.
         *
         * @param filter  the filter
         *
         * @return the matching entries
         */
        private List<StorageEntry> select(Filter filter)
            {
            PartitionSet partitions = null;
            if (filter instanceof PartitionedFilter)
                {
                partitions = ((PartitionedFilter) filter).getPartitionSet();
                filter     = ((PartitionedFilter) filter).getFilter();
                }

            List<StorageEntry> listEntries = new ArrayList<>();
            for (Object oKey : new ArrayList(m_mapBacking.keySet()))
                {
                if (partitions == null || partitions.contains(getKeyPartition(oKey)))
                    {
                    StorageEntry entry = new StorageEntry(oKey, false);
                    if (filter == null || InvocableMapHelper.evaluateEntry(filter, entry))
                        {
                        listEntries.add(entry);
                        }
                    }
                }
            return listEntries;
            }

        /**
         * Run the processor over the entries and publish their changes.
         *
         * @param setEntries  the entries
         * @param agent       the processor
         *
         * @return the results by key
         */
        private Map process(Set setEntries, EntryProcessor agent)
            {
            Map mapResults = agent.processAll(setEntries);
            for (Object oEntry : setEntries)
                {
                ((StorageEntry) oEntry).publish();
                }
            return mapResults == null ? new HashMap() : mapResults;
            }

        /**
         * Aggregate the entries as the local member's part: a streaming
         * aggregator accumulates a supplied part and a supplied final
         * aggregator combines its partial result; a parallel-aware one runs
         * its parallel aggregator and aggregates that result.
         *
         * @param setEntries  the entries
         * @param agent       the aggregator
         *
         * @return the result
         */
        private Object aggregateEntries(Set setEntries, EntryAggregator agent)
            {
            if (agent instanceof StreamingAggregator)
                {
                StreamingAggregator aggPart = ((StreamingAggregator) agent).supply();
                for (Object oEntry : setEntries)
                    {
                    if (!aggPart.accumulate((InvocableMap.Entry) oEntry))
                        {
                        break;
                        }
                    }
                StreamingAggregator aggFinal = ((StreamingAggregator) agent).supply();
                aggFinal.combine(aggPart.getPartialResult());
                return aggFinal.finalizeResult();
                }
            if (agent instanceof ParallelAwareAggregator)
                {
                ParallelAwareAggregator aggParallel = (ParallelAwareAggregator) agent;
                Object oPart = aggParallel.getParallelAggregator().aggregate(setEntries);
                return aggParallel.aggregateResults(Collections.singletonList(oPart));
                }
            return agent.aggregate(setEntries);
            }

        /**
         * Store or remove the value of the key and maintain the indexes.
         *
         * @param oKey      the key
         * @param oValue    the value
         * @param fPresent  false to remove the entry
         */
        private void store(Object oKey, Object oValue, boolean fPresent)
            {
            if (fPresent)
                {
                m_mapBacking.put(oKey, oValue);
                }
            else
                {
                m_mapBacking.remove(oKey);
                }
            for (SimpleMapIndex index : m_mapIndex.values())
                {
                index.update(oKey, oValue, fPresent);
                }
            }

        /**
         * Deliver the event to the listeners registered for its key, or
         * whose filter accepts it (a transforming filter transforms it).
         *
         * @param evt  the event
         */
        private void dispatch(MapEvent evt)
            {
            for (Registration reg : m_listListeners)
                {
                MapEvent evtReg = evt;
                if (reg.fKey)
                    {
                    evtReg = Base.equals(reg.oKey, evt.getKey()) ? evt : null;
                    }
                else if (reg.filter != null)
                    {
                    evtReg = reg.filter.evaluate(evt) ? evt : null;
                    if (evtReg != null && reg.filter instanceof MapEventTransformer)
                        {
                        evtReg = ((MapEventTransformer) reg.filter).transform(evt);
                        }
                    }
                if (evtReg != null)
                    {
                    evtReg.dispatch(reg.listener);
                    }
                }
            }

        // ----- inner class: StorageEntry ----------------------------------

        /**
         * An entry of the backing map, present or not, as processors and
         * aggregators see it; processor writes go through at once and
         * publish() fires the event of the net change.
         */
        class StorageEntry
                implements BinaryEntry
            {
            /**
             * Construct the entry of the key.
             *
             * @param oKey       the key
             * @param fReadOnly  true for an aggregator's entry
             */
            StorageEntry(Object oKey, boolean fReadOnly)
                {
                m_oKey        = oKey;
                m_fReadOnly   = fReadOnly;
                m_fPresent    = m_fPresentOrig = m_mapBacking.containsKey(oKey);
                m_oValue      = m_oValueOrig   = m_mapBacking.get(oKey);
                }

            public Object getKey()
                {
                return m_oKey;
                }

            public Object getValue()
                {
                return m_oValue;
                }

            public Object setValue(Object oValue)
                {
                checkWritable();
                Object oValueOld = m_oValue;
                m_oValue   = oValue;
                m_fPresent = true;
                m_fDirty   = true;
                store(m_oKey, oValue, true);
                return oValueOld;
                }

            public boolean isPresent()
                {
                return m_fPresent;
                }

            public void remove(boolean fSynthetic)
                {
                checkWritable();
                m_oValue   = null;
                m_fPresent = false;
                m_fDirty   = true;
                store(m_oKey, null, false);
                }

            public Binary getBinaryKey()
                {
                return ExternalizableHelper.toBinary(m_oKey);
                }

            /**
             * Fire the event of the change from the original state, if any.
             */
            void publish()
                {
                int nId = m_fPresentOrig
                          ? (m_fPresent ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_DELETED)
                          : (m_fPresent ? MapEvent.ENTRY_INSERTED : 0);
                if (m_fDirty && nId != 0)
                    {
                    dispatch(new MapEvent(ViewMap.this, nId, m_oKey, m_oValueOrig, m_oValue));
                    }
                }

            /**
             * Reject changes through an aggregator's entry.
             */
            private void checkWritable()
                {
                if (m_fReadOnly)
                    {
                    throw new UnsupportedOperationException("An aggregator's entry is read-only");
                    }
                }

            @Override
            public String toString()
                {
                return "StorageEntry{" + m_oKey + "=" + m_oValue + (m_fPresent ? "" : ", absent") + '}';
                }

            /**
             * The key.
             */
            private final Object m_oKey;

            /**
             * The value.
             */
            private Object m_oValue;

            /**
             * The value before processing.
             */
            private final Object m_oValueOrig;

            /**
             * Whether the entry exists.
             */
            private boolean m_fPresent;

            /**
             * Whether the entry existed before processing.
             */
            private final boolean m_fPresentOrig;

            /**
             * True for an aggregator's entry.
             */
            private boolean m_fReadOnly;

            /**
             * True once changed.
             */
            private boolean m_fDirty;
            }

        // ----- data members -----------------------------------------------

        /**
         * The cache name.
         */
        private final String m_sName;

        /**
         * The stored entries (guarded by the service lock).
         */
        private final Map m_mapBacking = new HashMap();

        /**
         * The indexes by extractor.
         */
        private final Map<ValueExtractor, SimpleMapIndex> m_mapIndex = new HashMap<>();

        /**
         * The listener registrations.
         */
        private final List<Registration> m_listListeners = new CopyOnWriteArrayList<>();

        /**
         * True once released.
         */
        private volatile boolean m_fReleased;

        /**
         * True once destroyed.
         */
        private volatile boolean m_fDestroyed;
        }

    // ----- inner class: Registration --------------------------------------

    /**
     * A listener registered for a key or a filter.
     *
     * @param listener  the listener
     * @param filter    the event filter (null for all)
     * @param oKey      the key
     * @param fKey      true if registered for the key
     */
    private record Registration(MapListener listener, Filter filter, Object oKey, boolean fKey)
        {
        }

    // ----- inner class: SimpleMapIndex ------------------------------------

    /**
     * An index from keys to the values extracted from their entries.
     */
    private static class SimpleMapIndex
            implements MapIndex
        {
        /**
         * Construct the index.
         *
         * @param extractor  the extractor
         */
        SimpleMapIndex(ValueExtractor extractor)
            {
            m_extractor = extractor;
            }

        public ValueExtractor getValueExtractor()
            {
            return m_extractor;
            }

        public Object get(Object oKey)
            {
            return m_mapForward.get(oKey instanceof Binary ? ExternalizableHelper.fromBinary((Binary) oKey) : oKey);
            }

        /**
         * Index or unindex the entry of the key.
         *
         * @param oKey      the key
         * @param oValue    the value
         * @param fPresent  false if the entry was removed
         */
        void update(Object oKey, Object oValue, boolean fPresent)
            {
            if (fPresent)
                {
                m_mapForward.put(oKey, InvocableMapHelper.extractFromEntry(m_extractor, new SimpleMapEntry(oKey, oValue)));
                }
            else
                {
                m_mapForward.remove(oKey);
                }
            }

        /**
         * The extractor.
         */
        private final ValueExtractor m_extractor;

        /**
         * The extracted values by key.
         */
        private final Map m_mapForward = new HashMap();
        }

    // ----- constants ------------------------------------------------------

    /**
     * The number of partitions.
     */
    public static final int PARTITION_COUNT = 31;

    // ----- data members ---------------------------------------------------

    /**
     * The lock under which entries are read, processed and aggregated.
     */
    private final Object f_lock = new Object();

    /**
     * The service name.
     */
    private final String m_sName;

    /**
     * The cluster.
     */
    private final Cluster m_cluster;

    /**
     * The caches by name.
     */
    private final Map<String, ViewMap> m_mapCaches = new LinkedHashMap<>();

    /**
     * The member listeners.
     */
    private final List<MemberListener> m_listMemberListeners = new CopyOnWriteArrayList<>();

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
     * True while running.
     */
    private volatile boolean m_fRunning;
    }
