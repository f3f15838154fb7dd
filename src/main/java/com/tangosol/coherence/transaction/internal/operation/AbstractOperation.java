/*
 * Holds the state each operation carries between caller and storage: service name, table, keys,
 * predicate, partitions, transaction id and auto-commit flag, serialized in the same order by both
 * the ExternalizableLite and POF paths. Subclasses override getId, isMutating, isTerminal or
 * getTable; the defaults make an operation read-only, deferrable and bound to the table's keys
 * cache. Schema, table and class loader are looked up from the service name on each call, so the
 * service name must be set before any of those are used.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The common state of an operation: the service, table, keys or predicate,
 * partitions, transaction and auto-commit flag. By default an operation
 * works on the keys cache of its table and mutates nothing.
 */
public abstract class AbstractOperation
        implements Operation, PortableObject
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Zero-parameter constructor, for serialization.
     */
    public AbstractOperation()
        {
        }

    /**
     * Create an operation for a service.
     *
     * @param sServiceName  the service name
     */
    public AbstractOperation(String sServiceName)
        {
        // The table, keys, predicate, partitions and transaction stay unset here and are filled in
        // through the setters.
        m_sService = sServiceName;
        }

    // ----- Operation interface --------------------------------------------

    public void initialize(Message msg)
        {
        // Binds the message to this operation; storage components read the table, keys and
        // transaction back through msg.getOperation().
        msg.setOperation(this);
        }

    public void addKey(Object oKey)
        {
        // The keys live in a LinkedHashSet, so they keep insertion order and a key added twice is
        // held once.
        m_setKeys.add(oKey);
        }

    public void addKeys(Set setKeys)
        {
        m_setKeys.addAll(setKeys);
        }

    public Set getKeys()
        {
        return m_setKeys;
        }

    public boolean isSingleKey()
        {
        // True only for exactly one key; an operation that works by predicate and has no keys
        // gives false.
        return m_setKeys.size() == 1;
        }

    public Schema getSchema()
        {
        return ServiceContext.getContext(m_sService).getSchema();
        }

    public String getServiceName()
        {
        return m_sService;
        }

    public void setTableName(String sTableName)
        {
        m_sTable = sTableName;
        }

    public String getTableName()
        {
        return m_sTable;
        }

    public NamedCache getTable()
        {
        // Resolved on each call through the service's schema and the context class loader;
        // EntrySetOperation overrides this to return the values cache.
        return getSchema().getKeysTableByName(m_sTable, getContextClassLoader());
        }

    public void setPredicate(Filter predicate)
        {
        m_predicate = predicate;
        }

    public Filter getPredicate()
        {
        return m_predicate;
        }

    public void setPartitionSet(PartitionSet partitions)
        {
        m_partitions = partitions;
        }

    public PartitionSet getPartitionSet()
        {
        return m_partitions;
        }

    public boolean isDeferrable()
        {
        // Deferrability follows mutation, so any subclass that overrides isMutating to return true
        // becomes non-deferrable as well.
        return !isMutating();
        }

    public boolean isMutating()
        {
        return false;
        }

    public boolean isTerminal()
        {
        return false;
        }

    public void setAutoCommit(boolean fAutocommit)
        {
        m_fAutoCommit = fAutocommit;
        }

    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    public void setXid(TransactionId xid)
        {
        m_xid = xid;
        }

    public TransactionId getXid()
        {
        return m_xid;
        }

    public Id getId()
        {
        return Id.Abstract;
        }

    public boolean isA(Id id)
        {
        // Matches its own Id, or the Mutating or Terminal category when the operation has that
        // trait; a PutOperation gives true for Id.Put and Id.Mutating but false for Id.Terminal,
        // since isTerminal stays false.
        return id == getId() || id == Id.Mutating && isMutating() || id == Id.Terminal && isTerminal();
        }

    // ----- ClassLoaderAware interface -------------------------------------

    public ClassLoader getContextClassLoader()
        {
        ClassLoader loader = m_loader;
        // The loader is transient and not serialized, so after deserialization this falls back to
        // the service's context class loader until one is set.
        return loader == null ? getSchema().getService().getContextClassLoader() : loader;
        }

    public void setContextClassLoader(ClassLoader loader)
        {
        m_loader = loader;
        }

    // ----- ExternalizableLite interface -----------------------------------

    public void readExternal(DataInput in)
            throws IOException
        {
        m_sService    = (String) ExternalizableHelper.readObject(in);
        m_sTable      = (String) ExternalizableHelper.readObject(in);
        // The key set is final, so keys are read into it rather than assigned.
        ExternalizableHelper.readCollection(in, m_setKeys, null);
        m_predicate   = (Filter) ExternalizableHelper.readObject(in);
        m_partitions  = (PartitionSet) ExternalizableHelper.readObject(in);
        m_xid         = (TransactionId) ExternalizableHelper.readObject(in);
        m_fAutoCommit = in.readBoolean();
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        // Field order must match readExternal exactly, since the stream carries no field names.
        ExternalizableHelper.writeObject(out, m_sService);
        ExternalizableHelper.writeObject(out, m_sTable);
        ExternalizableHelper.writeCollection(out, m_setKeys);
        ExternalizableHelper.writeObject(out, m_predicate);
        ExternalizableHelper.writeObject(out, m_partitions);
        ExternalizableHelper.writeObject(out, m_xid);
        out.writeBoolean(m_fAutoCommit);
        }

    // ----- PortableObject interface ---------------------------------------

    public void readExternal(PofReader in)
            throws IOException
        {
        // POF indexes 1 to 7 must stay paired with writeExternal; changing one side alone misreads
        // the stream.
        m_sService    = in.readString(1);
        m_sTable      = in.readString(2);
        in.readCollection(3, m_setKeys);
        m_predicate   = (Filter) in.readObject(4);
        m_partitions  = (PartitionSet) in.readObject(5);
        m_xid         = (TransactionId) in.readObject(6);
        m_fAutoCommit = in.readBoolean(7);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeString(1, m_sService);
        out.writeString(2, m_sTable);
        out.writeCollection(3, m_setKeys);
        out.writeObject(4, m_predicate);
        out.writeObject(5, m_partitions);
        out.writeObject(6, m_xid);
        out.writeBoolean(7, m_fAutoCommit);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service name.
     */
    private String m_sService;

    /**
     * The logical table name.
     */
    private String m_sTable;

    /**
     * The keys the operation applies to.
     */
    private final Set m_setKeys = new LinkedHashSet();

    /**
     * The predicate the operation applies to.
     */
    private Filter m_predicate;

    /**
     * The partitions the operation is limited to, or null.
     */
    private PartitionSet m_partitions;

    /**
     * The transaction.
     */
    private TransactionId m_xid;

    /**
     * The auto-commit flag.
     */
    private boolean m_fAutoCommit;

    /**
     * The class loader.
     */
    private transient ClassLoader m_loader;
    }
