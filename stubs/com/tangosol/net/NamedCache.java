/*
 * Stand-in for the grid's core: com.tangosol.net.NamedCache, a cache of a
 * cache service. The members are those OptimisticNamedCacheProxy implements.
 */
package com.tangosol.net;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * A named, observable, queryable and invocable cache.
 */
public interface NamedCache
        extends ObservableMap, InvocableMap
    {
    public String getCacheName();

    public CacheService getCacheService();

    public boolean isActive();

    public boolean isDestroyed();

    public boolean isReleased();

    public void release();

    public void destroy();

    /**
     * Return the existing entries of the keys.
     *
     * @param colKeys  the keys
     *
     * @return the values by key
     */
    public Map getAll(Collection colKeys);

    /**
     * Put a value that expires after the given time.
     *
     * @param oKey     the key
     * @param oValue   the value
     * @param cMillis  the expiry in milliseconds (0 for the default)
     *
     * @return the previous value
     */
    public Object put(Object oKey, Object oValue, long cMillis);

    public boolean lock(Object oKey, long cWait);

    public boolean lock(Object oKey);

    public boolean unlock(Object oKey);

    /**
     * Return the keys of the entries the filter matches.
     *
     * @param filter  the filter
     *
     * @return the keys
     */
    public Set keySet(Filter filter);

    /**
     * Return the entries the filter matches.
     *
     * @param filter  the filter
     *
     * @return the entries
     */
    public Set entrySet(Filter filter);

    /**
     * Return the entries the filter matches, in the order of their values.
     *
     * @param filter      the filter
     * @param comparator  the comparator of values, or null for natural order
     *
     * @return the entries
     */
    public Set entrySet(Filter filter, Comparator comparator);

    /**
     * Add an index on the values the extractor takes.
     *
     * @param extractor   the extractor
     * @param fOrdered    true if ordered
     * @param comparator  the comparator of an ordered index
     */
    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator);

    public void removeIndex(ValueExtractor extractor);
    }
