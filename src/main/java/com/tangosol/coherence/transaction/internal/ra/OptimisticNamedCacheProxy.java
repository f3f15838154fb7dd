/*
 * Presents a named transactional cache to application code while routing every call through the
 * owning ConnectionHandle. Each cache method first runs intercept, which delegates to the parent
 * handle so it can check that it is open and associated and set up the transaction, and only then
 * forwards the call with its arguments unchanged to the real cache. The real cache is looked up
 * lazily and remembered together with the managed connection it came from; when the parent handle
 * is now bound to a different managed connection, the cache is fetched again from that connection.
 * getCacheName is the only method that answers without going to the parent handle.
 */
package com.tangosol.coherence.transaction.internal.ra;

import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionImpl;
import com.tangosol.net.CacheService;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * The proxy keeps no transaction state of its own; the parent handle and the remembered managed
 * connection decide which cache receives each call.
 */
public class OptimisticNamedCacheProxy
        implements Proxy, OptimisticNamedCache
    {
    // ----- constructor ----------------------------------------------------

    /**
     * Create new OptimisticNamedCacheProxy.
     *
     * @param parent  the parent
     * @param sCache  the cache name
     */
    public OptimisticNamedCacheProxy(ConnectionHandle parent, String sCache) {m_parent = parent; m_sCache = sCache;}

    // ----- OptimisticNamedCache methods -----------------------------------

    @Override
    public void update(Object key, Object newValue, Filter validator)
        {
        // intercept runs before the lookup, so a closed handle throws before the cache is touched
        // and a dissociated one is re-associated first, letting getNamedCache see the new managed
        // connection.
        intercept();
        getNamedCache().update(key, newValue, validator);
        }

    @Override
    public void delete(Object key, Filter validator)
        {
        intercept();
        getNamedCache().delete(key, validator);
        }

    @Override
    public void insert(Object key, Object newValue)
        {
        // Same intercept-then-forward order as update and delete; the insert is carried out by the
        // cache belonging to the current managed connection.
        intercept();
        getNamedCache().insert(key, newValue);
        }
        
    // ----- NamedCache interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCacheName() { return m_sCache; }

    /**
     * {@inheritDoc}
     */
    @Override
    public CacheService getCacheService()
        {
        // Even read-only calls like this go through intercept, so asking for the service on a
        // closed handle throws IllegalStateException.
        intercept();
        return getNamedCache().getCacheService();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActive()
        {
        intercept();
        return getNamedCache().isActive();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDestroyed()
        {
        intercept();
        return getNamedCache().isDestroyed();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReleased()
        {
        intercept();
        return getNamedCache().isReleased();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release()
        {
        // release and destroy act on the cache of the current managed connection; the proxy keeps
        // its remembered reference afterwards.
        intercept();
        getNamedCache().release();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
        {
        intercept();
        getNamedCache().destroy();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object put(Object key, Object value, long millis)
        {
        // The expiry in milliseconds is passed through untouched.
        intercept();
        return getNamedCache().put(key, value, millis);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMapListener(MapListener mapListener)
        {
        // Listener registration goes to the cache of the managed connection that is current at
        // call time.
        intercept();
        getNamedCache().addMapListener(mapListener);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeMapListener(MapListener mapListener)
        {
        intercept();
        getNamedCache().removeMapListener(mapListener);
        }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addMapListener(MapListener mapListener, Object key, boolean lite)
        {
        intercept();
        getNamedCache().addMapListener(mapListener, key, lite);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeMapListener(MapListener mapListener, Object key)
        {
        intercept();
        getNamedCache().removeMapListener(mapListener, key);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMapListener(MapListener mapListener, Filter filter, boolean lite)
        {
        intercept();
        getNamedCache().addMapListener(mapListener, filter, lite);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeMapListener(MapListener mapListener, Filter filter)
        {
        intercept();
        getNamedCache().removeMapListener(mapListener, filter);
        }

    // ----- Map interface methods ------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public int size()
        {
        // Reads are intercepted just like writes, so each one passes the handle's open and
        // association checks first.
        intercept();
        return getNamedCache().size();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
        {
        intercept();
        return getNamedCache().isEmpty();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKey(Object key)
        {
        intercept();
        return getNamedCache().containsKey(key);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsValue(Object value)
        {
        intercept();
        return getNamedCache().containsValue(value);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(Object key)
        {
        intercept();
        return getNamedCache().get(key);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object put(Object key, Object value)
        {
        intercept();
        return getNamedCache().put(key, value);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object remove(Object key)
        {
        intercept();
        return getNamedCache().remove(key);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putAll(Map map)
        {
        intercept();
        getNamedCache().putAll(map);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
        {
        intercept();
        getNamedCache().clear();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set keySet()
        {
        // The view comes straight from the underlying cache, so calls later made on it do not go
        // through intercept.
        intercept();
        return getNamedCache().keySet();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection values()
        {
        intercept();
        return getNamedCache().values();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set entrySet()
        {
        intercept();
        return getNamedCache().entrySet();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map getAll(Collection keys)
        {
        intercept();
        return getNamedCache().getAll(keys);
        }

    // ----- ConcurrentMap interface ----------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean lock(Object key, long timeout)
        {
        // Lock calls pass through unchanged; the timeout is interpreted by the underlying cache.
        intercept();
        return getNamedCache().lock(key, timeout);
        }

        /**
     * {@inheritDoc}
     */
    @Override
    public boolean lock(Object key)
        {
        intercept();
        return getNamedCache().lock(key);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean unlock(Object key)
        {
        intercept();
        return getNamedCache().unlock(key);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set keySet(Filter filter)
        {
        intercept();
        return getNamedCache().keySet(filter);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set entrySet(Filter filter)
        {
        intercept();
        return getNamedCache().entrySet(filter);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set entrySet(Filter filter, Comparator comparator)
        {
        intercept();
        return getNamedCache().entrySet(filter, comparator);
        }

    // ----- IndexAware interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void addIndex(ValueExtractor valueExtractor, boolean ordered, Comparator comparator)
        {
        intercept();
        getNamedCache().addIndex(valueExtractor, ordered, comparator);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeIndex(ValueExtractor valueExtractor)
        {
        intercept();
        getNamedCache().removeIndex(valueExtractor);
        }

    // ----- InvocableMap interface -----------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(Object key, InvocableMap.EntryProcessor entryProcessor)
        {
        // Entry processors and aggregators are handed to the underlying cache with no extra
        // wrapping.
        intercept();
        return getNamedCache().invoke(key, entryProcessor);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map invokeAll(Collection keys, InvocableMap.EntryProcessor entryProcessor)
        {
        intercept();
        return getNamedCache().invokeAll(keys, entryProcessor);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map invokeAll(Filter filter, InvocableMap.EntryProcessor entryProcessor)
        {
        intercept();
        return getNamedCache().invokeAll(filter, entryProcessor);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object aggregate(Collection keys, InvocableMap.EntryAggregator aggregator)
        {
        intercept();
        return getNamedCache().aggregate(keys, aggregator);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object aggregate(Filter filter, InvocableMap.EntryAggregator aggregator)
        {
        intercept();
        return getNamedCache().aggregate(filter, aggregator);
        }

  
    // -- Proxy methods ----------------------------------------------------


    /**
     * {@inheritDoc}
     */
    @Override
    public void intercept() { m_parent.intercept(); }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getDelegate() { return getNamedCache(); }

    // ----- helpers --------------------------------------------------------

    private OptimisticNamedCache getNamedCache()
        {
        // The parent's managed connection is read again on every call; a reference comparison
        // detects re-association, after which the cache is fetched from the new connection.
        ManagedConnectionImpl managedConnection = m_parent.getManagedConnection();
        if (m_managedConnection != managedConnection)
            {
            m_managedConnection = managedConnection;
            // Both fields are updated together so m_cache always belongs to m_managedConnection;
            // on first use with an attached connection this branch runs because
            // m_managedConnection starts as null.
            m_cache             = managedConnection.getConnection().getNamedCache(m_sCache);
            }
        return m_cache;
        }

    // ----- data members ---------------------------------------------------

    /** The managed connection. */
    private ManagedConnectionImpl m_managedConnection = null;

    /** The cache name. */
    private String m_sCache;

    /** The parent Connection Handle. */
    private final ConnectionHandle m_parent;

    /** The underlying OptimisticNamedCache. */
    private OptimisticNamedCache m_cache;
    }
