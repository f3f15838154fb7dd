/*
 * Gives a read-only Map view of a transactional cache as it is currently stored on the local
 * member. Each read method builds a fresh key, value or entry collection through getCollection.
 * That method scans every local partition's version index for the cache, reads the value stored
 * under each key's recorded transaction id, and skips keys whose read returns Storage.NIL. Writes
 * and listener registration throw UnsupportedOperationException. Of the eviction and sizing
 * settings, only high units and the unit calculator are passed through, and only to the values
 * backing map, when that map is a ConfigurableCacheMap.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.CacheService;
import com.tangosol.net.cache.CacheStatistics;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.MapListener;
import com.tangosol.util.SimpleMapEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransactionalCache
    implements ConfigurableCacheMap
    {
    /**
     * Creates a transactional cache view.
     *
     * @param sCache the name of the cache
     * @param sService the service the view belongs to
     * @param tableStats the jmx statistics for the cache
     */
    public TransactionalCache(String sCache, String sService, JmxTableStats tableStats)
        {
        m_sCache      = sCache;
        m_sService   = sService;
        m_tableStats = tableStats;

        // The values backing map is looked up once, here, under the physical values table name
        // derived from the cache name. If it is not a ConfigurableCacheMap, the field stays null
        // and the delegating methods fall back to their defaults.
        Schema            schema          = new Schema(m_sService);
        String            sValuesTable    = Schema.getPhysicalValuesTableName(m_sCache);
        CacheService      service         =
            (CacheService) schema.getService();
        BackingMapManager mgrBM           = service.getBackingMapManager();
        Map               mapBM           =
            mgrBM.getContext().getBackingMap(sValuesTable);

        if (mapBM instanceof ConfigurableCacheMap)
            {
            m_valuesBackingMap = (ConfigurableCacheMap) mapBM;
            }
        }

    // ---- Map view methods ------------------------------------------------

    @Override
    public Set keySet()
        {
        // The cast holds because getCollection returns an unmodifiable Set for KEYS and ENTRIES.
        return (Set) getCollection(CollectionType.KEYS);
        }

    @Override
    public Collection values()
        {
        return getCollection(CollectionType.VALUES);
        }

    @Override
    public Set entrySet()
        {
        return (Set) getCollection(CollectionType.ENTRIES);
        }

    @Override
    public int size()
        {
        // Each call rebuilds the full key set by scanning all local partitions, so size, isEmpty
        // and containsKey cost a complete scan every time.
        return keySet().size();
        }

    @Override
    public boolean isEmpty()
        {
        return size() == 0;
        }

    @Override
    public boolean containsKey(Object o)
        {
        return keySet().contains(o);
        }

    @Override
    public boolean containsValue(Object o)
        {
        // The values come back as a list, so this check is a linear scan using equals.
        return values().contains(o);
        }

    @Override
    public Object get(Object o)
        {
        // The lookup walks every entry and compares keys with Base.equals, which also matches a
        // null key. The result is null both when no key matches and when the matching entry's
        // value is null.
        for (Object oEnt : entrySet())
            {
            java.util.Map.Entry entry = (java.util.Map.Entry) oEnt;
            Object oKey = entry.getKey();

            if (Base.equals(o, oKey))
                {
                return entry.getValue();
                }
            }

        return null;
        }

    // ---- Unsupported modification methods --------------------------------

    @Override
    public Object put(Object oKey, Object oValue)
        {
        // The view is read-only, and every modifying call fails the same way.
        throw new UnsupportedOperationException("put is not supported.");
        }

    @Override
    public Object remove(Object o)
        {
        throw new UnsupportedOperationException("remove is not supported.");
        }

    @Override
    public void putAll(Map map)
        {
        throw new UnsupportedOperationException("putAll is not supported.");
        }

    @Override
    public void clear()
        {
        throw new UnsupportedOperationException("clear is not supported.");
        }

    // ---- CacheMap methods ------------------------------------------------

    @Override
    public Map getAll(Collection colKeys)
        {
        Map mapReturn = new HashMap();
        // Copying the keys into a set makes lookups constant time and folds duplicates. For
        // example, requesting [a, b, a] when only a is stored returns {a=value}: keys with no
        // stored value are left out rather than mapped to null.
        Set setKeys   = new HashSet(colKeys);

        for (Object o : entrySet())
            {
            java.util.Map.Entry entry = (java.util.Map.Entry) o;
            Object oKey = entry.getKey();

            if (setKeys.contains(oKey))
                {
                mapReturn.put(oKey, entry.getValue());
                }
            }

        return mapReturn;
        }

    @Override
    public Object put(Object oKey, Object oValue, long cMillis)
        {
        throw new UnsupportedOperationException("put is not supported.");
        }

    // ---- ConfigurableCacheMap methods ------------------------------------

    @Override
    public int getUnits()
        {
        // Units are not counted for this view, so -1 is reported; the same holds for low units,
        // the unit factor and the expiry delay.
        return -1;
        }

    @Override
    public int getHighUnits()
        {
        ConfigurableCacheMap mapBM = m_valuesBackingMap;

        // This reports the limit of the values backing map, or -1 when that map is not
        // configurable.
        return mapBM == null ? -1 : mapBM.getHighUnits();
        }

    @Override
    public void setHighUnits(int cMax)
        {
        ConfigurableCacheMap mapBM = m_valuesBackingMap;

        // Without a configurable values backing map, the new limit is silently dropped.
        if (mapBM != null)
            {
            mapBM.setHighUnits(cMax);
            }
        }

    @Override
    public int getLowUnits()
        {
        return -1;
        }

    @Override
    public void setLowUnits(int cUnits)
        {
        }

    @Override
    public int getUnitFactor()
        {
        return -1;
        }

    @Override
    public void setUnitFactor(int nFactor)
        {
        }

    @Override
    public void evict(Object oKey)
        {
        }

    @Override
    public void evictAll(Collection colKeys)
        {
        }

    @Override
    public void evict()
        {
        }

    @Override
    public int getExpiryDelay()
        {
        return -1;
        }

    @Override
    public void setExpiryDelay(int cMillis)
        {
        }

    @Override
    public long getNextExpiryTime()
        {
        // A value of 0 is reported, meaning no next expiry time is tracked here.
        return 0L;
        }

    @Override
    public com.tangosol.net.cache.ConfigurableCacheMap.Entry getCacheEntry(Object oKey)
        {
        // No per-key cache entries are exposed, so this always returns null.
        return null;
        }

    @Override
    public EvictionPolicy getEvictionPolicy()
        {
        return null;
        }

    @Override
    public void setEvictionPolicy(EvictionPolicy policy)
        {
        }

    @Override
    public UnitCalculator getUnitCalculator()
        {
        ConfigurableCacheMap mapBM = m_valuesBackingMap;

        // The values backing map's calculator is returned, or null when that map is not
        // configurable.
        return mapBM == null ? null : mapBM.getUnitCalculator();
        }

    @Override
    public void setUnitCalculator(UnitCalculator calculator)
        {
        ConfigurableCacheMap mapBM = m_valuesBackingMap;

        // A new calculator is applied only to the values backing map, and is ignored when there is
        // none.
        if (mapBM != null)
            {
            mapBM.setUnitCalculator(calculator);
            }
        }

    @Override
    public EvictionApprover getEvictionApprover()
        {
        // No eviction approver is kept; the setter below ignores its argument.
        return null;
        }

    @Override
    public void setEvictionApprover(EvictionApprover approver)
        {
        }

    // ---- MapListener methods ---------------------------------------------

    @Override
    public void addMapListener(MapListener listener)
        {
        // Events are not published from this view, so no listener of any kind can be registered or
        // removed.
        throw new UnsupportedOperationException("addMapListener is not supported.");
        }

    @Override
    public void removeMapListener(MapListener listener)
        {
        throw new UnsupportedOperationException("removeMapListener is not supported.");
        }

    @Override
    public void addMapListener(MapListener listener, Object oKey, boolean fLite)
        {
        throw new UnsupportedOperationException("addMapListener is not supported.");
        }

    @Override
    public void removeMapListener(MapListener listener, Object oKey)
        {
        throw new UnsupportedOperationException("removeMapListener is not supported.");
        }

    @Override
    public void addMapListener(MapListener listener, Filter filter, boolean fLite)
        {
        throw new UnsupportedOperationException("addMapListener is not supported.");
        }

    @Override
    public void removeMapListener(MapListener listener, Filter filter)
        {
        throw new UnsupportedOperationException("removeMapListener is not supported.");
        }

    // ----- CacheStatistics methods ---------------------------------------

    public CacheStatistics getCacheStatistics()
        {
        // This returns the statistics object passed to the constructor; nothing in this class
        // updates it.
        return m_tableStats;
        }

    // ----- Other methods         -------------------------------------------

    /**
     * Returns a collection of the requested type.
     *
     * @param type the requested collection type
     *
     * @return a read-only collection of the requested type
     */
    protected Collection getCollection(CollectionType type)
        {
        // values may repeat, keys and entries are kept in a set
        Collection colReturn = type == CollectionType.VALUES
                               ? new ArrayList()
                               : new HashSet();

        // Keys and entries are kept in a HashSet because synthetic keys from different partitions
        // resolve to distinct natural keys. Values go into an ArrayList because two keys may hold
        // equal values.
        String sService = m_sService;

        // Look through all the partitions
        LocalMemberState lms   = LocalMemberState.getMemberState(sService);
        // Every partition state held by the local member for this service is visited; nothing from
        // other members is included.
        Collection       colParts = lms.getAllPartitions();
        // one storage is shared by all partitions
        Storage          storage = new StorageImpl();

        int nSize = 0;
        for (Object oLps : colParts)
            {
            LocalPartitionState lps = (LocalPartitionState) oLps;
            // Every partition uses the same cache name to find its version index.
            String              sTable =  m_sCache;

            // A partition with no version index for this cache contributes nothing.
            VersionIndex vi = lps.ensureVersionIndex(sTable);

            if (vi != null)
                {
                for (Object oSynKey : vi.getAllKeys())
                    {
                    SyntheticKey  synKey = (SyntheticKey) oSynKey;
                    // Long.MAX_VALUE puts no upper limit on the version asked for. A null
                    // transaction id means the key has nothing readable and is skipped.
                    TransactionId xid    = vi.getXid(synKey, Long.MAX_VALUE);

                    if (xid != null)
                        {
                        XidSyntheticKey xidSynKey = new XidSyntheticKey(synKey, xid);
                        TableInfo       tableInfo   = new TableInfoImpl(sTable, sService);
                        // The value is read through storage under the key paired with its
                        // transaction id. No extra context is passed, hence the null third
                        // argument.
                        Object          oVal      = storage.read(tableInfo, xidSynKey, null);

                        // Storage.NIL marks a read that found no value. Calling equals on NIL
                        // rather than on oVal also copes with a null result.
                        if (!Storage.NIL.equals(oVal))
                            {
                            // The natural key is recovered from the synthetic key, so callers see
                            // the same keys they wrote.
                            Object oKey = XidManager.getNaturalKey(xidSynKey, tableInfo);

                            // ENTRIES is the last case, so it needs no break to avoid falling
                            // through.
                            switch (type)
                                {
                                case KEYS:
                                    colReturn.add(oKey);
                                    break;

                                case VALUES:
                                    colReturn.add(oVal);
                                    break;

                                case ENTRIES:
                                    colReturn.add(new SimpleMapEntry(oKey, oVal));
                                }
                            }
                        }
                    }
                }
            }

        // The result is wrapped as unmodifiable so callers cannot change it. The Set cast holds
        // because only VALUES uses an ArrayList.
        return type == CollectionType.VALUES
               ? Collections.unmodifiableCollection(colReturn)
               : Collections.unmodifiableSet((Set) colReturn);
        }

    // ----- enum: CollectionType -------------------------------------------

    /**
     * Enumeration used to specify a collection type.
     */
    private enum CollectionType {KEYS, VALUES, ENTRIES}

    // ----- data members ---------------------------------------------------

    /**
     * The name of the cache
     */
    private String m_sCache;

    /**
     * The service the cache belongs to.
     */
    private String m_sService;

    /**
     * The jmx statistics for the cache.
     */
    private JmxTableStats m_tableStats;

    /**
     * The ConfigurableCacheMap backing map.
     */
    private ConfigurableCacheMap m_valuesBackingMap;
    }
