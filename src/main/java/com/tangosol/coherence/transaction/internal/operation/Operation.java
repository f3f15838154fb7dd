package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.io.ClassLoaderAware;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.NullFilter;
import com.tangosol.util.filter.NotFilter;

import java.util.Set;

/**
 * This is a unit of transactional work on a named table, chosen by keys, by a predicate or by a
 * partition set. It is serializable through ExternalizableLite and uses a supplied class loader.
 */
public interface Operation
        extends ExternalizableLite, ClassLoaderAware
    {
    /**
     * A well-known predicate that matches all non-null values.
     */
    public static final Filter INSERT_PREDICATE = new NotFilter(new NullFilter());

    /**
     * This prepares the operation from the message it is carried in.
     */
    void initialize(Message msg);

    void addKey(Object oKey);
    void addKeys(Set setKeys);

    Set getKeys();
    /**
     * This tells whether the operation addresses exactly one key rather than a key set or
     * predicate.
     */
    boolean isSingleKey();

    Schema getSchema();
    String getServiceName();

    void setTableName(String sTableName);
    String getTableName();

    NamedCache getTable();

    void setPredicate(Filter predicate);
    Filter getPredicate();

    void setPartitionSet(PartitionSet partitions);
    PartitionSet getPartitionSet();

    // indicates if the operation should be postponed during contention
    boolean isDeferrable();

    /**
     * Indicates if the operation affects the values in the Coherence cache.
     *
     * @return true if the operation mutates the values in Coherence, false
     *              otherwise
     */
    boolean isMutating();

    /**
     * Indicates if the operation is a terminal for a transaction.  That
     * is, the operation will complete a transaction.  {@code Commits} and
     * {@code Rollbacks} are Terminal operations whereas {@code Inserts,
     * Removes, Updates, etc} are not.  This is important in the implementation
     * of autocommit since every statement execution would normally require that
     * it is committed at the end.  However, committing after a {@code Commit}
     * or {@code Rollback}, while semantically correct, is useless and
     * expensive.
     *
     * @return true if the operation completes a transaction
     */
    boolean isTerminal();


    /**
     * Per isTerminal, an operation that completes a transaction needs no further autocommit
     * commit.
     */
    void setAutoCommit(boolean fAutocommit);
    boolean isAutoCommit();

    void setXid(TransactionId xid);
    TransactionId getXid();

    Id getId();
    /**
     * This tests the operation against one of the Id values, which include general kinds such as
     * Mutating and Terminal as well as concrete operations.
     */
    boolean isA(Id id);

    /**
     * Each implementation returns one of these from getId; AggregateOperation, for example,
     * returns Aggregate.
     */
    public enum Id
        {
        Abstract,
        AddIndex,
        Aggregate,
        Commit,
        Delete,
        EntrySet,
        Fetch,
        Insert,
        InvokeFilter,
        InvokeKey,
        Invoke,
        InvokeUpdate,
        KeySet,
        Mutating,
        Null,
        Prepare,
        Put,
        PutAll,
        Query,
        Remove,
        RemoveIndex,
        Rollback,
        Size,
        Terminal,
        UpdateCommitVersion,
        Update
         }
    }
