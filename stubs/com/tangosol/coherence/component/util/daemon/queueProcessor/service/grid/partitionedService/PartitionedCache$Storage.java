/*
 * Stand-in for the grid's core: the storage child component
 * (PartitionedCache$Storage) of the partitioned cache service, here the
 * one member's storage of a cache: its backing map of serialized keys and
 * values, its indexes and its map listeners.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;
import com.tangosol.util.MapIndex;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.filter.PartitionedFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The storage of one cache: a backing map from serialized keys to
 * serialized values, kept under the service lock.
 */
public class PartitionedCache$Storage
        implements BackingMapContext
    {
    /**
     * Construct the storage of the cache.
     *
     * @param service     the service
     * @param sCacheName  the cache name
     * @param mapBacking  the backing map that the backing map manager made
     */
    PartitionedCache$Storage(PartitionedCache service, String sCacheName, Map mapBacking)
        {
        f_service    = service;
        f_sCacheName = sCacheName;
        f_mapBacking = mapBacking;
        }

    // ----- BackingMapContext interface ------------------------------------

    public BackingMapManagerContext getManagerContext()
        {
        return f_service.getBackingMapManager().getContext();
        }

    public String getCacheName()
        {
        return f_sCacheName;
        }

    /**
     * Return the entry of the key, enlisted in the change that the calling
     * thread is making.
     *
     * @param oKey  the serialized key
     *
     * @return the entry
     *
     * @throws IllegalStateException if the thread makes no change
     */
    public InvocableMap.Entry getBackingMapEntry(Object oKey)
        {
        PartitionedCache$BatchContext batch = f_service.getCurrentBatch();
        if (batch == null)
            {
            throw new IllegalStateException("No change is in progress on this thread");
            }
        return batch.enlist(this, (Binary) oKey);
        }

    public InvocableMap.Entry getReadOnlyEntry(Object oKey)
        {
        return instantiateBinaryEntry((Binary) oKey, null, true);
        }

    // ----- storage --------------------------------------------------------

    /**
     * Return the serialized keys stored in the partitions.
     *
     * @param parts      the partitions
     * @param fSnapshot  true for a copy (the stand-in always copies)
     *
     * @return the keys
     */
    public Set collectKeySet(PartitionSet parts, boolean fSnapshot)
        {
        synchronized (f_service.getLock())
            {
            Set setKeys = new LinkedHashSet();
            for (Object oKey : f_mapBacking.keySet())
                {
                if (parts.contains(f_service.getKeyPartition((Binary) oKey)))
                    {
                    setKeys.add(oKey);
                    }
                }
            return setKeys;
            }
        }

    /**
     * Return an entry of the key that is not enlisted in any change.
     *
     * @param binKey     the serialized key
     * @param binValue   the serialized value, or null to read it
     * @param fReadOnly  true for an entry that cannot be changed
     *
     * @return the entry
     */
    public BinaryEntry instantiateBinaryEntry(Binary binKey, Binary binValue, boolean fReadOnly)
        {
        synchronized (f_service.getLock())
            {
            StorageEntry entry = new StorageEntry(binKey, fReadOnly);
            if (binValue != null)
                {
                entry.m_binValue = binValue;
                entry.m_fPresent = true;
                }
            return entry;
            }
        }

    /**
     * Return the backing map.
     *
     * @return the backing map
     */
    public Map getBackingMap()
        {
        return f_mapBacking;
        }

    /**
     * Return the indexes by extractor.
     *
     * @return the indexes
     */
    Map<ValueExtractor, SimpleMapIndex> getIndexMap()
        {
        return f_mapIndex;
        }

    /**
     * Add an index of the extractor over the stored entries.
     *
     * @param extractor  the extractor
     */
    void addIndex(ValueExtractor extractor)
        {
        if (!f_mapIndex.containsKey(extractor))
            {
            SimpleMapIndex index = new SimpleMapIndex(extractor);
            for (Object oEntry : f_mapBacking.entrySet())
                {
                Map.Entry entry = (Map.Entry) oEntry;
                index.update(f_service.fromInternal((Binary) entry.getKey()),
                             f_service.fromInternal((Binary) entry.getValue()), true);
                }
            f_mapIndex.put(extractor, index);
            }
        }

    /**
     * Store or remove the value of the key and maintain the indexes.
     *
     * @param binKey    the serialized key
     * @param binValue  the serialized value
     * @param fPresent  false to remove the entry
     */
    void store(Binary binKey, Binary binValue, boolean fPresent)
        {
        if (fPresent)
            {
            f_mapBacking.put(binKey, binValue);
            }
        else
            {
            f_mapBacking.remove(binKey);
            }
        if (!f_mapIndex.isEmpty())
            {
            Object oKey   = f_service.fromInternal(binKey);
            Object oValue = fPresent ? f_service.fromInternal(binValue) : null;
            for (SimpleMapIndex index : f_mapIndex.values())
                {
                index.update(oKey, oValue, fPresent);
                }
            }
        }

    /**
     * Return new entries of the stored keys whose partition the filter's
     * PartitionedFilter names (all if none) and whose entry it accepts.
     *
     * @param filter  the filter, or null for all
     *
     * @return the matching entries
     */
    List<StorageEntry> select(Filter filter)
        {
        PartitionSet parts = null;
        if (filter instanceof PartitionedFilter)
            {
            parts  = ((PartitionedFilter) filter).getPartitionSet();
            filter = ((PartitionedFilter) filter).getFilter();
            }

        List<StorageEntry> listEntries = new ArrayList<>();
        for (Object oKey : new ArrayList(f_mapBacking.keySet()))
            {
            Binary binKey = (Binary) oKey;
            if (parts == null || parts.contains(f_service.getKeyPartition(binKey)))
                {
                StorageEntry entry = new StorageEntry(binKey, false);
                // Each entry is run through the filter one at a time, and the indexes are not
                // used. Coherence lets an index-aware filter narrow the keys through its indexes
                // first. The result is the same, but here every stored key is deserialized and
                // tested.
                if (filter == null || InvocableMapHelper.evaluateEntry(filter, entry))
                    {
                    listEntries.add(entry);
                    }
                }
            }
        return listEntries;
        }

    // ----- map listeners --------------------------------------------------

    /**
     * Register a listener for the key, or for the filter (all if null).
     *
     * @param listener  the listener
     * @param filter    the filter
     * @param oKey      the key
     * @param fKey      true to listen to the key
     */
    void addListener(MapListener listener, Filter filter, Object oKey, boolean fKey)
        {
        f_listListeners.add(new Registration(listener, filter, oKey, fKey));
        }

    /**
     * Unregister a listener.
     *
     * @param listener  the listener
     * @param filter    the filter
     * @param oKey      the key
     * @param fKey      true if it listens to the key
     */
    void removeListener(MapListener listener, Filter filter, Object oKey, boolean fKey)
        {
        f_listListeners.remove(new Registration(listener, filter, oKey, fKey));
        }

    /**
     * Deliver the event to the listeners registered for its key, or whose
     * filter accepts it (a transforming filter transforms it).
     *
     * @param evt  the event
     */
    void dispatch(MapEvent evt)
        {
        for (Registration reg : f_listListeners)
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

    /**
     * Set the map view whose events the listeners get.
     *
     * @param view  the view
     */
    void setView(ObservableMap view)
        {
        m_view = view;
        }

    /**
     * Forget the entries, indexes and listeners.
     */
    void clear()
        {
        f_mapBacking.clear();
        f_mapIndex.clear();
        f_listListeners.clear();
        }

    // ----- inner class: StorageEntry --------------------------------------

    /**
     * An entry of the storage, present or not, as processors, aggregators
     * and interceptors see it: changes go through to the backing map at
     * once; the original value stays for the events and a rollback.
     */
    public class StorageEntry
            implements BinaryEntry
        {
        /**
         * Construct the entry of the key from the backing map.
         *
         * @param binKey     the serialized key
         * @param fReadOnly  true for an entry that cannot be changed
         */
        StorageEntry(Binary binKey, boolean fReadOnly)
            {
            m_binKey      = binKey;
            m_fReadOnly   = fReadOnly;
            m_binValue    = m_binValueOrig = (Binary) f_mapBacking.get(binKey);
            m_fPresent    = m_fPresentOrig = m_binValue != null;
            }

        // ----- InvocableMap.Entry interface -------------------------------

        public Object getKey()
            {
            if (m_oKey == null)
                {
                m_oKey = f_service.fromInternal(m_binKey);
                }
            return m_oKey;
            }

        public Object getValue()
            {
            if (!m_fValueKnown)
                {
                m_oValue      = m_fPresent ? f_service.fromInternal(m_binValue) : null;
                m_fValueKnown = true;
                }
            return m_oValue;
            }

        public Object setValue(Object oValue)
            {
            Object oValueOld = getValue();
            setValue(oValue, false);
            return oValueOld;
            }

        public void setValue(Object oValue, boolean fSynthetic)
            {
            updateBinaryValue(f_service.toInternal(oValue), fSynthetic);
            m_oValue      = oValue;
            m_fValueKnown = true;
            }

        public boolean isPresent()
            {
            return m_fPresent;
            }

        public void remove(boolean fSynthetic)
            {
            updateBinaryValue(null, fSynthetic);
            }

        public void update(ValueUpdater updater, Object oValue)
            {
            Object oTarget = getValue();
            updater.update(oTarget, oValue);
            setValue(oTarget, false);
            }

        public boolean isSynthetic()
            {
            return m_fSynthetic;
            }

        // ----- BinaryEntry interface --------------------------------------

        public Binary getBinaryKey()
            {
            return m_binKey;
            }

        public Binary getBinaryValue()
            {
            return m_binValue;
            }

        public Serializer getSerializer()
            {
            return f_service.getSerializer();
            }

        public BackingMapManagerContext getContext()
            {
            return getManagerContext();
            }

        public void updateBinaryValue(Binary binValue)
            {
            updateBinaryValue(binValue, false);
            }

        public void updateBinaryValue(Binary binValue, boolean fSynthetic)
            {
            if (m_fReadOnly)
                {
                throw new UnsupportedOperationException("The entry is read-only");
                }
            m_binValue    = binValue;
            m_fPresent    = binValue != null;
            m_fValueKnown = false;
            m_fSynthetic  = fSynthetic;
            m_fDirty      = true;
            store(m_binKey, binValue, m_fPresent);
            }

        public Object getOriginalValue()
            {
            return m_fPresentOrig ? f_service.fromInternal(m_binValueOrig) : null;
            }

        public Binary getOriginalBinaryValue()
            {
            return m_binValueOrig;
            }

        /**
         * Return the backing map if it is observable.
         *
         * @return the backing map, or null
         */
        public ObservableMap getBackingMap()
            {
            return f_mapBacking instanceof ObservableMap ? (ObservableMap) f_mapBacking : null;
            }

        public BackingMapContext getBackingMapContext()
            {
            return PartitionedCache$Storage.this;
            }

        /**
         * Set the time to live that this change gives the entry; the
         * stand-in keeps it with the change and does not expire entries.
         *
         * @param cMillis  the time to live
         */
        public void expire(long cMillis)
            {
            m_cExpiry = cMillis;
            }

        public long getExpiry()
            {
            return m_cExpiry;
            }

        public boolean isReadOnly()
            {
            return m_fReadOnly;
            }

        // ----- change -----------------------------------------------------

        /**
         * Return true if the entry was changed.
         *
         * @return true if changed
         */
        boolean isDirty()
            {
            return m_fDirty;
            }

        /**
         * Return true if the entry existed before the change.
         *
         * @return true if it existed
         */
        boolean isPresentOriginal()
            {
            return m_fPresentOrig;
            }

        /**
         * Put the original value back into the backing map.
         */
        void rollback()
            {
            if (m_fDirty)
                {
                store(m_binKey, m_binValueOrig, m_fPresentOrig);
                }
            }

        /**
         * Fire the map event of the net change from the original state, if
         * any.
         */
        void publish()
            {
            int nId = m_fPresentOrig
                      ? (m_fPresent ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_DELETED)
                      : (m_fPresent ? MapEvent.ENTRY_INSERTED : 0);
            if (m_fDirty && nId != 0 && !f_listListeners.isEmpty())
                {
                dispatch(new MapEvent(m_view, nId, getKey(), getOriginalValue(), getValue()));
                }
            }

        /**
         * Return the storage of the entry.
         *
         * @return the storage
         */
        PartitionedCache$Storage getStorage()
            {
            return PartitionedCache$Storage.this;
            }

        @Override
        public String toString()
            {
            return "StorageEntry{" + f_sCacheName + ": " + getKey() + "=" + (m_fPresent ? getValue() : "<absent>") + '}';
            }

        // ----- data members -----------------------------------------------

        /**
         * The serialized key.
         */
        private final Binary m_binKey;

        /**
         * The key, once deserialized.
         */
        private Object m_oKey;

        /**
         * The serialized value.
         */
        private Binary m_binValue;

        /**
         * The serialized value before the change.
         */
        private final Binary m_binValueOrig;

        /**
         * The value, once deserialized.
         */
        private Object m_oValue;

        /**
         * True once m_oValue matches m_binValue.
         */
        private boolean m_fValueKnown;

        /**
         * Whether the entry exists.
         */
        private boolean m_fPresent;

        /**
         * Whether the entry existed before the change.
         */
        private final boolean m_fPresentOrig;

        /**
         * True for an entry that cannot be changed.
         */
        boolean m_fReadOnly;

        /**
         * True once changed.
         */
        private boolean m_fDirty;

        /**
         * True if the last change was synthetic.
         */
        private boolean m_fSynthetic;

        /**
         * The time to live this change gives.
         */
        private long m_cExpiry;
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
    class SimpleMapIndex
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

        public Object get(Object oKey)
            {
            return m_mapForward.get(oKey instanceof Binary ? f_service.fromInternal((Binary) oKey) : oKey);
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

    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return PartitionedCache$Storage.class;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service.
     */
    private final PartitionedCache f_service;

    /**
     * The cache name.
     */
    private final String f_sCacheName;

    /**
     * The backing map: serialized keys to serialized values.
     */
    private final Map f_mapBacking;

    /**
     * The indexes by extractor.
     */
    private final Map<ValueExtractor, SimpleMapIndex> f_mapIndex = new HashMap<>();

    /**
     * The listener registrations.
     */
    private final List<Registration> f_listListeners = new CopyOnWriteArrayList<>();

    /**
     * The view that is the source of the map events.
     */
    private ObservableMap m_view;
    }
