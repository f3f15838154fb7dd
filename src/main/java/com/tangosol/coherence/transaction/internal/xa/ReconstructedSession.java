package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.EqualsFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * An implementation of Session at participant resilience.
 */
public class ReconstructedSession
        extends Session
    {
    // ----- constructors ------------------------------------------------

    /**
     * Creates a ReconstructedSession with the supplied ServiceContext.
     *
     * @param context the ServiceContext to use
     */
    public ReconstructedSession(ServiceContext context)
        {
        f_context = context;
        }

    // ----- Session methods ------------------------------------------------

    protected void recoverSyntheticKeys(TransactionId xid)
        {
        ServiceContext  context  = f_context;
        Schema          schema   = context.getSchema();
        Set<String>     setTables = schema.getLogicalTableNames();
        ClassLoader     loader   = context.getService().getContextClassLoader();

        // collect the synthetic keys written by the given transaction in each table
        for (String sTable : setTables)
            {
            NamedCache                valuesTable = schema.getValuesTableByName(sTable, loader);
            ValueExtractor            extractor   = new KeyExtractor("getXid");
            // KeyExtractor applies getXid to the cache key rather than the value, so this selects
            // the XidSyntheticKey entries that carry this transaction id.
            Set<XidSyntheticKey>      setKeys     = (Set<XidSyntheticKey>) valuesTable.keySet(new EqualsFilter(extractor, xid));

            // Tables with no matching keys are left out, so getModifiedTables lists only tables
            // that hold keys for this transaction.
            if (setKeys != null && !setKeys.isEmpty())
                {
                m_setTables.add(sTable);
                // Copied into a new HashSet so the stored keys do not share the set returned by
                // the query.
                m_mapSyntheticKeys.put(sTable, new HashSet<XidSyntheticKey>(setKeys));
                }
            }

        // Set once, after all tables are scanned, to one past the member's current write version.
        setCommitVersion(f_context.getMemberState().getCurrentWriteVersion()+1);
        }

    /**
     * Return a set of all tables modified within this session.
     *
     * @return a set of all tables modified within this session
     */
    @Override
    public Set<String> getModifiedTables()
        {
        // Returns the live set, not a copy; it stays empty until recoverSyntheticKeys has run.
        return m_setTables;
        }
    // ---- data members ----------------------------------------------------

    /**
     * The ServiceContext used to recover the session state.
     */
    private ServiceContext f_context;

    /**
     * Set of tables that have been modified in the session.
     */
    private Set<String> m_setTables = new HashSet<String>();
    }
