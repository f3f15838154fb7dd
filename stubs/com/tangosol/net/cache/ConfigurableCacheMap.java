/*
 * Stand-in for the grid's core: com.tangosol.net.cache.ConfigurableCacheMap,
 * a size-limited, expiring cache. The members are those TransactionalCache
 * implements.
 */
package com.tangosol.net.cache;

import com.tangosol.util.ObservableMap;

import java.util.Collection;
import java.util.Map;

/**
 * A cache whose size, expiry and eviction can be configured.
 */
public interface ConfigurableCacheMap
        extends ObservableMap
    {
    public Map getAll(Collection colKeys);

    public Object put(Object oKey, Object oValue, long cMillis);

    public int getUnits();

    public int getHighUnits();

    public void setHighUnits(int cMax);

    public int getLowUnits();

    public void setLowUnits(int cUnits);

    public int getUnitFactor();

    public void setUnitFactor(int nFactor);

    public void evict(Object oKey);

    public void evictAll(Collection colKeys);

    public void evict();

    public int getExpiryDelay();

    public void setExpiryDelay(int cMillis);

    public long getNextExpiryTime();

    public Entry getCacheEntry(Object oKey);

    public EvictionPolicy getEvictionPolicy();

    public void setEvictionPolicy(EvictionPolicy policy);

    /**
     * In this stub UnitCalculator and EvictionApprover declare no methods, unlike Coherence, where
     * they compute an entry's units and approve each eviction.
     */
    public UnitCalculator getUnitCalculator();

    public void setUnitCalculator(UnitCalculator calculator);

    public EvictionApprover getEvictionApprover();

    public void setEvictionApprover(EvictionApprover approver);

    // ----- inner interfaces -----------------------------------------------

    /**
     * An entry of the cache.
     */
    public interface Entry
            extends Map.Entry
        {
        }

    /**
     * The policy that chooses what to evict.
     */
    public interface EvictionPolicy
        {
        /**
         * Called when an entry of the map is read or written.
         *
         * @param entry  the entry
         */
        public void entryTouched(Entry entry);

        /**
         * Called when the map is above its high units: evict down to the
         * maximum.
         *
         * @param cMaximum  the units to keep at most
         */
        public void requestEviction(int cMaximum);

        /**
         * Return the name of the policy.
         *
         * @return the name
         */
        public String getName();
        }

    /**
     * The calculator of the units of an entry.
     */
    public interface UnitCalculator
        {
        }

    /**
     * The approver of evictions.
     */
    public interface EvictionApprover
        {
        }
    }
