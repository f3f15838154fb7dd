/*
 * Presents one logical table of a transactional service as a NamedCache, turning most calls into
 * an Operation run in the connection's current transaction. invoke stamps the operation with
 * table, xid and auto-commit flag, queues it on the session, then dispatches each pending
 * operation of the flushed transcript in order and stops at the first error; in auto-commit mode
 * it then commits or rolls back. dispatch binds the transaction's written keys and read version to
 * a message, sends it through CoherenceDispatch and records the new written keys in the session.
 * Filters go through FilterWrapper, and listeners sit on the versions cache under transformer
 * filters kept for later removal.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.internal.component.StorageRead;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.DeleteOperation;
import com.tangosol.coherence.transaction.internal.operation.EntrySetOperation;
import com.tangosol.coherence.transaction.internal.operation.FetchOperation;
import com.tangosol.coherence.transaction.internal.operation.InsertOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeFilterOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.PutOperation;
import com.tangosol.coherence.transaction.internal.operation.QueryOperation;
import com.tangosol.coherence.transaction.internal.operation.RemoveOperation;
import com.tangosol.coherence.transaction.internal.operation.SizeOperation;
import com.tangosol.coherence.transaction.internal.operation.UpdateOperation;
import com.tangosol.coherence.transaction.internal.router.CoherenceDispatch;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.util.PartitionedEntrySetWrapper;
import com.tangosol.coherence.transaction.internal.util.PartitionedKeySetWrapper;
import com.tangosol.coherence.transaction.internal.util.ValuesWrapper;
import com.tangosol.coherence.transaction.internal.xa.XAConnection;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.KeyFilter;
import com.tangosol.util.filter.MapEventTransformerFilter;
import com.tangosol.util.extractor.IdentityExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A transactional cache of a connection: each call is an operation run in
 * the connection's current transaction through {@link CoherenceDispatch},
 * committed (or rolled back on error) at once in auto-commit mode.
 */
public class OptimisticNamedCacheImpl
        implements OptimisticNamedCache
    {
    /**
     * Create the cache of a connection.
     *
     * @param connection  the connection
     * @param sTable      the logical table
     */
    public OptimisticNamedCacheImpl(XAConnection connection, String sTable)
        {
        m_connection = connection;
        m_sTable     = sTable;
        // Read once from the connection's service; the name is then used for every operation and
        // for each ServiceContext lookup.
        m_sService   = connection.getService().getInfo().getServiceName();
        }

    // ----- operations -----------------------------------------------------

    /**
     * Run an operation in the current transaction.
     *
     * @param op  the operation
     *
     * @return the message holding the results
     */
    public Message invoke(Operation op)
        {
        // The transaction is fetched on every call, so each call joins whatever transaction the
        // connection holds at that moment.
        TransactionImpl tx      = m_connection.getTransaction();
        Session         session = tx.getSession();
        // Table, xid and auto-commit flag are set before queueing, so the queued operation carries
        // them when the transcript is flushed.
        op.setTableName(m_sTable);
        op.setXid(tx.getXid());
        op.setAutoCommit(tx.isAutoCommit());
        session.queueOperation(op);

        Message msg = null;
        // The flushed transcript may hold earlier pending operations as well as this one; they run
        // in order, and msg ends as the last message dispatched.
        for (Operation opPending : session.flushPendingTranscript().getOperations())
            {
            msg = dispatch(opPending, session);
            if (msg.getResults().hasError())
                {
                // Later pending operations are not run after an error, so the returned message is
                // the failing one and its exception is what gets thrown.
                break;
                }
            }

        RuntimeException e = msg.getResults().getException();
        // In auto-commit mode every call ends its transaction here: commit on success, rollback on
        // error, before any exception leaves this method.
        if (tx.isAutoCommit())
            {
            if (e == null)
                {
                m_connection.commit();
                }
            else
                {
                m_connection.rollback();
                }
            }
        if (e != null)
            {
            // Thrown only after any auto-commit rollback, so the caller sees the storage error
            // with the transaction already ended.
            throw e;
            }
        return msg;
        }

    /**
     * @return the ServiceContext
     */
    public ServiceContext getServiceContext()
        {
        // Looked up by name on each call; the result is null if no context was ensured for this
        // service.
        return ServiceContext.getContext(m_sService);
        }

    // ----- OptimisticNamedCache interface ---------------------------------

    @Override
    public void insert(Object key, Object newValue)
        {
        invoke(new InsertOperation(m_sService, key, newValue));
        }

    @Override
    public void update(Object key, Object newValue, Filter validator)
        {
        // The validator travels with the operation; the check against it happens in storage, not
        // here.
        invoke(new UpdateOperation(m_sService, key, newValue, validator));
        }

    @Override
    public void delete(Object key, Filter validator)
        {
        invoke(new DeleteOperation(m_sService, key, validator));
        }

    // ----- NamedCache interface -------------------------------------------

    @Override
    public String getCacheName()
        {
        // The cache name is the logical table name, not the name of any backing cache.
        return m_sTable;
        }

    @Override
    public CacheService getCacheService()
        {
        return m_connection.getService();
        }

    @Override
    public boolean isActive()
        {
        // Active exactly while the connection is open.
        return !m_connection.isClosed();
        }

    @Override
    public boolean isDestroyed()
        {
        return false;
        }

    @Override
    public boolean isReleased()
        {
        return false;
        }

    @Override
    public void release()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public void destroy()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public Object get(Object oKey)
        {
        // A single get is a one-key fetch; a key with no visible value yields null.
        return getAll(Collections.singleton(oKey)).get(oKey);
        }

    @Override
    public Map getAll(Collection colKeys)
        {
        FetchOperation op = new FetchOperation(m_sService);
        // Keys are copied into a HashSet, so duplicates collapse and the caller's collection is
        // not kept.
        op.addKeys(new HashSet(colKeys));
        // Copied into a plain HashMap, so the caller gets only key-to-value results, detached from
        // the error and written keys that Results also carries.
        return new HashMap(invoke(op).getResults());
        }

    @Override
    public boolean containsKey(Object oKey)
        {
        return getAll(Collections.singleton(oKey)).containsKey(oKey);
        }

    @Override
    public boolean containsValue(Object oValue)
        {
        // Runs a full query that compares the whole value; FilterWrapper drops deleted versions,
        // so a removed value does not count.
        return !query(new EqualsFilter(IdentityExtractor.INSTANCE, oValue)).isEmpty();
        }

    @Override
    public Object put(Object oKey, Object oValue)
        {
        // The previous value is read from the results under the natural key, which is how
        // PutOperation reports it per key.
        return invoke(new PutOperation(m_sService, Collections.singletonMap(oKey, oValue))).getResults().get(oKey);
        }

    @Override
    public Object put(Object oKey, Object oValue, long cMillis)
        {
        throw new UnsupportedOperationException("expiry is not supported by transactional caches");
        }

    @Override
    public void putAll(Map map)
        {
        invoke(new PutOperation(m_sService, new HashMap(map)));
        }

    @Override
    public Object remove(Object oKey)
        {
        RemoveOperation op = new RemoveOperation(m_sService);
        op.addKey(oKey);
        return invoke(op).getResults().get(oKey);
        }

    @Override
    public void clear()
        {
        RemoveOperation op = new RemoveOperation(m_sService);
        // The keys are found by a separate invoke, so in auto-commit mode the query and the
        // removal commit as two transactions.
        op.addKeys(keySet(AlwaysFilter.INSTANCE));
        invoke(op);
        }

    @Override
    public int size()
        {
        SizeOperation op = new SizeOperation(m_sService);
        op.setPredicate(wrap(AlwaysFilter.INSTANCE));
        // Size is an aggregate whose answer sits under AGGREGATE_KEY; the predicate is the wrapped
        // AlwaysFilter, so deletes are not counted.
        return (Integer) invoke(op).getResults().get(AggregateOperation.AGGREGATE_KEY);
        }

    @Override
    public boolean isEmpty()
        {
        // Computes the full size instead of stopping at the first entry.
        return size() == 0;
        }

    @Override
    public Set keySet()
        {
        // The view keeps a query and this cache, so its content is read through the transaction
        // only when the wrapper uses it.
        return new PartitionedKeySetWrapper(newQuery(), this);
        }

    @Override
    public Set entrySet()
        {
        return new PartitionedEntrySetWrapper(newQuery(), this);
        }

    @Override
    public Collection values()
        {
        return new ValuesWrapper(newQuery(), this);
        }

    @Override
    public Set keySet(Filter filter)
        {
        // Snapshot of the keys matching at call time; later changes do not show in it.
        return new HashSet(query(filter).keySet());
        }

    @Override
    public Set entrySet(Filter filter)
        {
        return new HashSet(query(filter).entrySet());
        }

    @Override
    public Set entrySet(Filter filter, Comparator comparator)
        {
        // Sorting is by value, not key: values 3, 1, 2 under keys a, b, c give entries b, c, a.
        // With a null comparator, natural ordering applies and values must be Comparable, else
        // ClassCastException.
        List<Map.Entry> list = new ArrayList<>(query(filter).entrySet());
        Comparator      comp = comparator == null ? Comparator.naturalOrder() : comparator;
        list.sort((e1, e2) -> comp.compare(e1.getValue(), e2.getValue()));
        // LinkedHashSet keeps the sorted order while iterating.
        return new LinkedHashSet(list);
        }

    @Override
    public Object invoke(Object oKey, InvocableMap.EntryProcessor processor)
        {
        // One key runs through invokeAll, and its result is picked out of the returned map.
        return invokeAll(Collections.singleton(oKey), processor).get(oKey);
        }

    @Override
    public Map invokeAll(Collection colKeys, InvocableMap.EntryProcessor processor)
        {
        InvokeOperation op = new InvokeOperation(m_sService);
        op.addKeys(new HashSet(colKeys));
        op.setEntryProcessor(processor);
        return new HashMap(invoke(op).getResults());
        }

    @Override
    public Map invokeAll(Filter filter, InvocableMap.EntryProcessor processor)
        {
        InvokeFilterOperation op = new InvokeFilterOperation(m_sService);
        // The predicate is wrapped here; dispatch later turns it into keys before the processor
        // runs.
        op.setPredicate(wrap(filter));
        op.setEntryProcessor(processor);
        return new HashMap(invoke(op).getResults());
        }

    @Override
    public Object aggregate(Collection colKeys, InvocableMap.EntryAggregator aggregator)
        {
        // Keys become a KeyFilter so aggregation by keys takes the same path as by filter;
        // FilterWrapper evaluates it against natural keys.
        return aggregate(new KeyFilter(new HashSet(colKeys)), aggregator);
        }

    @Override
    public Object aggregate(Filter filter, InvocableMap.EntryAggregator aggregator)
        {
        AggregateOperation op = new AggregateOperation(m_sService);
        op.setPredicate(wrap(filter));
        op.setEntryAggregator(aggregator);
        return invoke(op).getResults().get(AggregateOperation.AGGREGATE_KEY);
        }

    @Override
    public boolean lock(Object oKey, long cWait)
        {
        throw new UnsupportedOperationException("explicit locking is not supported by transactional caches");
        }

    @Override
    public boolean lock(Object oKey)
        {
        // Passes on to lock(oKey, 0L), so it throws UnsupportedOperationException as well.
        return lock(oKey, 0L);
        }

    @Override
    public boolean unlock(Object oKey)
        {
        // Also calls lock(oKey, 0L), so unlock throws UnsupportedOperationException.
        return lock(oKey, 0L);
        }

    @Override
    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        throw new UnsupportedOperationException("indexes are not supported by transactional caches");
        }

    @Override
    public void removeIndex(ValueExtractor extractor)
        {
        // Goes through addIndex, so removeIndex throws UnsupportedOperationException too.
        addIndex(extractor, false, null);
        }

    @Override
    public void addMapListener(MapListener listener)
        {
        // A plain registration is identified by the listener alone, so removeMapListener(listener)
        // must be passed the same listener to find it.
        register(listener, new MapEventTransformerImpl(m_sTable, m_sService), listener);
        }

    @Override
    public void removeMapListener(MapListener listener)
        {
        unregister(listener, listener);
        }

    @Override
    public void addMapListener(MapListener listener, Object oKey, boolean fLite)
        {
        // The id is the list of listener and key; lists compare element by element, so the same
        // listener on two keys makes two registrations.
        register(listener, new MapEventTransformerImpl(m_sTable, m_sService, oKey), Arrays.asList(listener, oKey));
        }

    @Override
    public void removeMapListener(MapListener listener, Object oKey)
        {
        // Rebuilds the same list id, so it matches only the registration made with an equal
        // listener and key.
        unregister(listener, Arrays.asList(listener, oKey));
        }

    @Override
    public void addMapListener(MapListener listener, Filter filter, boolean fLite)
        {
        register(listener, new MapEventTransformerImpl(m_sTable, m_sService, filter), Arrays.asList(listener, filter));
        }

    @Override
    public void removeMapListener(MapListener listener, Filter filter)
        {
        unregister(listener, Arrays.asList(listener, filter));
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Run one operation of the transaction through the dispatch: the message
     * carries what the storage read needs (the versions the transaction
     * wrote in the table and its read version), and the versions written
     * are recorded in the session.
     *
     * @param op       the operation
     * @param session  the session
     *
     * @return the answering message
     */
    protected Message dispatch(Operation op, Session session)
        {
        // Only a filtered invoke with a predicate still set is rewritten; once its keys are filled
        // in it goes on as a key-based operation.
        if (op.isA(Operation.Id.InvokeFilter) && op.getPredicate() != null)
            {
            // the processor runs on the keys cache: find the keys first
            EntrySetOperation opQuery = new EntrySetOperation(m_sService);
            // The query shares the table and xid, so it sees what this transaction sees; it gets
            // no auto-commit flag and ends no transaction.
            opQuery.setTableName(m_sTable);
            opQuery.setXid(op.getXid());
            opQuery.setPredicate(op.getPredicate());
            Message msgQuery = dispatch(opQuery, session);
            if (msgQuery.getResults().hasError())
                {
                // A failing query is returned as is, and the processor is never run.
                return msgQuery;
                }
            op.addKeys(msgQuery.getResults().keySet());
            // The predicate is cleared so storage applies the processor to exactly the keys found,
            // not by filtering again.
            op.setPredicate(null);
            }

        Set     setWritten = session.getSyntheticKeyMap().get(m_sTable);
        Message msg        = new Message(op);
        // Taken for mutating operations as well, so a write still fixes the session's read version
        // and monotonic minimum.
        long    lVersion   = getReadVersion(session);
        op.initialize(msg);
        // The written keys are copied, so later session updates do not alter a message already
        // sent.
        msg.bind(StorageRead.WRITTEN_KEYS, setWritten == null ? Collections.emptySet() : new HashSet(setWritten));
        // a write locks its entries and validates against their latest
        // committed versions, whatever version the transaction reads at
        msg.bind(StorageRead.READ_VERSION, op.isMutating() ? Long.MAX_VALUE : lVersion);

        msg = new CoherenceDispatch(() -> m_sService).apply(msg);

        Set setNew = msg.getResults().getWrittenKeys();
        // Nothing written is recorded as null, not as an empty set.
        session.recordSyntheticKeys(m_sTable, setNew.isEmpty() ? null : new HashSet(setNew));
        return msg;
        }

    /**
     * Return the version the transaction reads at, by isolation level:
     * the latest for READ_COMMITTED, else the current write version, taken
     * once per transaction for the TX_ levels, and never lower than a
     * former read for the MONOTONIC levels.
     *
     * @param session  the session
     *
     * @return the read version
     */
    protected long getReadVersion(Session session)
        {
        Isolation isolation = m_connection.getIsolationLevel();
        // Without a consistent isolation level, every read is at Long.MAX_VALUE and nothing is
        // stored in the session.
        if (!isolation.isConsistent())
            {
            return Long.MAX_VALUE;
            }
        long lVersion = session.getReadVersion();
        // A negative session read version counts as not yet taken. Example: transaction scope,
        // read version -1, write version 40, monotonic minimum 35 gives 40; a later call reuses 40
        // even if the write version reaches 50.
        if (lVersion < 0 || !isolation.isTransactionScope())
            {
            // Without transaction scope a fresh version is taken on every read, raised to the
            // monotonic minimum: write version 50 and minimum 55 give 55.
            lVersion = Math.max(getServiceContext().getMemberState().getCurrentWriteVersion(),
                                session.getMinimumMonotonicReadVersion());
            }
        if (isolation.isTransactionScope())
            {
            session.setReadVersion(lVersion);
            }
        if (isolation.isMonotonic())
            {
            // Storing the result as the new minimum keeps later monotonic reads from going below
            // it.
            session.setMinimumMonotonicReadVersion(lVersion);
            }
        return lVersion;
        }

    /**
     * Listen to the versions cache, whose inserts (one for each committed
     * row) the transformer turns into events of the logical table.
     *
     * @param listener     the listener
     * @param transformer  the transformer
     * @param oId          what identifies the registration
     */
    protected void register(MapListener listener, MapEventTransformerImpl transformer, Object oId)
        {
        Filter filter = new MapEventTransformerFilter(null, transformer);
        // The filter is kept under the id so unregister can pass the same instance; registering
        // the same id again replaces the stored filter.
        m_mapListenerFilters.put(oId, filter);
        // Registered non-lite, so events carry values for the transformer to turn into events of
        // the logical table.
        getVersionsTable().addMapListener(new MapListenerWrapper(listener, this), filter, false);
        }

    /**
     * Stop listening to the versions cache.
     *
     * @param listener  the listener
     * @param oId       what identifies the registration
     */
    protected void unregister(MapListener listener, Object oId)
        {
        Filter filter = m_mapListenerFilters.remove(oId);
        // Nothing registered under the id means there is nothing to remove, and the call does
        // nothing.
        if (filter != null)
            {
            getVersionsTable().removeMapListener(new MapListenerWrapper(listener, this), filter);
            }
        }

    /**
     * @return the versions cache of the table
     */
    protected NamedCache getVersionsTable()
        {
        // Resolved on every call through the schema, using the service's context class loader.
        return getServiceContext().getSchema().getVersionsTableByName(m_sTable,
                m_connection.getService().getContextClassLoader());
        }

    /**
     * Read the entries the transaction sees that match a filter.
     *
     * @param filter  the filter
     *
     * @return the entries by natural key
     */
    protected Map query(Filter filter)
        {
        EntrySetOperation op = new EntrySetOperation(m_sService);
        op.setPredicate(wrap(filter));
        // Returns the Results themselves; the public callers copy them into new sets or maps.
        return invoke(op).getResults();
        }

    /**
     * @return a new QueryOperation for the set views
     */
    protected QueryOperation newQuery()
        {
        QueryOperation op = new QueryOperation(m_sService);
        // AlwaysFilter is wrapped too, so the set views still leave out deleted versions.
        op.setPredicate(wrap(AlwaysFilter.INSTANCE));
        return op;
        }

    /**
     * @param filter  a filter of the logical table
     *
     * @return the filter for the values cache
     */
    protected Filter wrap(Filter filter)
        {
        // A new FilterWrapper on each call, bound to this table and the current ServiceContext.
        return new FilterWrapper(filter, getServiceContext(), m_sTable);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The connection.
     */
    private final XAConnection m_connection;

    /**
     * The logical table.
     */
    private final String m_sTable;

    /**
     * The service name.
     */
    private final String m_sService;

    /**
     * The filters of the listener registrations on the values cache.
     */
    private final Map<Object, Filter> m_mapListenerFilters = new ConcurrentHashMap<>();
    }
