package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.NamedCache;
import com.tangosol.net.Service;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.ExtractorFilter;
import com.tangosol.util.filter.NotFilter;
import com.tangosol.util.filter.PresentFilter;
import com.tangosol.util.processor.ConditionalPut;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import static com.tangosol.util.ExternalizableHelper.readCollection;
import static com.tangosol.util.ExternalizableHelper.readObject;
import static com.tangosol.util.ExternalizableHelper.writeCollection;
import static com.tangosol.util.ExternalizableHelper.writeObject;

/**
 * The {@link RecoveryManager} is responsible for implementing the necessary
 * recovery processes to ensure that a member that has failed releases the
 * locks it is holding and removes any ongoing transaction state. This class
 * is also reponsible for ensuring that the set of members that are responsible
 * for the recovery of a failed member is tracked so that the recovery work
 * can be taken over in the event one of these members fails before ever
 * successfully completing the recovery of any of the failed members.
 */
public class RecoveryManager
    {
    // ----- RecoveryManager member methods ---------------------------------

    /**
     * Initiate recovery for the failed member that is the subject of the
     * {@link MemberEvent} should member recovery be required.
     * 
     * @param event the {@link MemberEvent} describing the member that
     *              is no longer in the cluster.
     */
    public void initiateRecovery(MemberEvent event)
        {
        // we only need to do recovery if we are running...
        Service service = event.getService();
        
        // Events about the local member itself are ignored, as is any departure seen while the
        // cluster is no longer running. Only another member's loss is recovered here.
        if (!event.isLocal() && service.getCluster().isRunning())
            {
            String sService    = service.getInfo().getServiceName();
            // The context is looked up by service name and may be null when no transactional
            // context exists for this service. Nothing is recovered then.
            ServiceContext ctx = ServiceContext.getContext(sService);
            
            // Only storage-enabled members take part in recovery. Each of them receives the event,
            // and the ownership claim in RecoveryHandler.run lets just one proceed.
            if (ctx != null && ctx.isStorageEnabled())
                {
                CacheFactory.log(String.format(
                        "%s %s", TRACE_MSG, event.getMember().toString()),
                                 CacheFactory.LOG_INFO);

                // Recovery makes synchronous cache calls, so it is handed to the context's thread
                // pool. This listener call then returns without waiting for it.
                ctx.getThreadPool().execute(getRecoveryHandler(event, ctx));
                }
            }
        }
                    
    /**
     * This method returns the default recovery handler. Sub-classes may 
     * override this method supplying a proprietary recovery handler.
     * 
     * @param event     the MemberEvent
     * @param context   the service context for the service
     *  
     * @return the default recovery handler.
     */
    protected RecoveryHandler getRecoveryHandler(MemberEvent    event, 
                                                 ServiceContext context)
        {
        return new RecoveryHandler(event, context);
        }
    
    // ----- inner class: RecoveryHandler -----------------------------------
    
    protected class RecoveryHandler implements Runnable 
        {
        protected RecoveryHandler(MemberEvent event, ServiceContext context)
            {
            m_event   = event;
            m_context = context;
            }
            
        // ----- Runnable interface -------------------------------------
        
        public void run()
            {
            // Any exception below ends this attempt without being rethrown. The recovery-table
            // entry is removed only at the end of recoverMember, so a failed attempt leaves the
            // claim in place with this member as owner.
            try
                {
                // attempt to claim recovery ownership of this member
                if (!this.attemptToTakeOwnership())
                    {
                    // we failed to take ownership so some other cache server
                    // is handling this member...
                    return;
                    }
                
                CacheFactory.log(String.format(
                        "%s %s", 
                        "Took recovery ownership of member:", m_event.getMember().toString()),
                                 CacheFactory.LOG_INFO);
                
                // recover any member for which the failed member 
                // was responsible for recovering
                Set<Member> setMembers =
                    getMembersToRecover(m_event.getMember());
    
                // mark all of the blocks for recovery on the
                // local storage processors...
                RecoveryProcessor processor = 
                    new RecoveryProcessor(m_context.getServiceName());
                
                XidManager xidManager = m_context.getXidManager();
                // Block sets are kept per member so the second loop recovers exactly the sets that
                // were marked. A member for which the XidManager returns null is neither marked
                // nor recovered.
                Map<Member, Set> mapBlocks = new HashMap<Member, Set>();
                for (Member member : setMembers)
                    {
                    Set setBlocks = xidManager.getBlockIds(member);
                    
                    if (setBlocks != null)
                        {
                        mapBlocks.put(member, setBlocks);
                        processor.addBlocks(setBlocks);
                        }
                    }
                
                Schema schema = m_context.getSchema();
                // All blocks of all members in the set are marked on the storage members, by one
                // invocation over the partition-set keys, before the first member is recovered.
                // Keep this step ahead of the loop below.
                schema.getRecoveryTable().invokeAll(
                    schema.getPartitionSetKeys(), processor);
                
                // now, recover each member or those members whose blocks
                // are marked for recovery
                for (Member member : setMembers)
                    {
                    Set setBlocks = mapBlocks.get(member);
                    
                    if (setBlocks != null)
                        {
                        recoverMember(member, setBlocks);
                        }
                    }
                }
            catch (Exception e)
                {
                // only report the failure while the service still has
                // ownership-enabled members
                if (m_context.hasOwnershipEnabledMembers())
                    {
                    CacheFactory.log("An exception occurred during recovery: " +
                                     e, CacheFactory.LOG_WARN);
                    CacheFactory.log(e);
                    }
                }
            }
        
        // ----- RecoveryHandler methods --------------------------------
        
        /**
         * Claim recovery ownership for the failed member. A member can
         * only be recovered by one cache server however if the member
         * that is performing the recovery itself fails then it can be
         * recovered by another cache server
         * 
         * @return true if the member was successfully claimed
         */
        private boolean attemptToTakeOwnership()
            {
            try
                {
                Schema schema = m_context.getSchema();
                Member failedMember = m_event.getMember();

                // attempt to take ownership of this member...
                ConditionalPut ownershipProcessor = 
                    new ConditionalPut(new NotFilter(PresentFilter.INSTANCE),
                        schema.getLocalMember(), true);
                
                // The recovery table maps a failed member to the member recovering it.
                // ConditionalPut stores the local member only if no entry exists yet. Because its
                // return flag is true, it returns the existing value when it declines, so null
                // means this call made the claim. Two servers racing on the same event therefore
                // yield one owner.
                return schema.getRecoveryTable().invoke(
                            failedMember, ownershipProcessor) == null;
                }
            catch (Exception e)
                {
                // The failed member is named in the message. The exception reaches the catch in
                // run, which logs it and abandons recovery.
                throw new IllegalStateException(
                    String.format("%s %s : %s", 
                        "An exception occurred attempting to take recovery ownership of",
                        m_event.getMember(), e),
                    e);
                }
            }
        
        /**
         * Recover the contents of the specified failed member, Recovering
         * includes obtaining the set of {@link XidSyntheticKey} identifying
         * all locks that are not consistent with the current transaction state
         * and "complete" the transaction that is causing these invalid locks
         * to exist. After all locks have been recovered, the failed member is
         * then removed from the set of members that we are responsible for
         * recovering (as defined by the local recovery table).    
         *  
         * @param member       the member that is to be recovered
         * @param setBlocks    the block ids for which the specified member
         *                     was responsible for assigning
         */
        protected void recoverMember(Member member, Set setBlocks)
            {
            // obtain the set of keys that are in an inconsistent state
            CacheFactory.log(String.format(
                    "%s %s", "Recovering member:", member.toString()),
                                 CacheFactory.LOG_DEBUG);

            // When no table holds in-doubt locks from these blocks, the map is empty and the
            // member's entry is still removed below.
            Map<String, Map<Long, Set<XidSyntheticKey>>> mapLockedKeys =
                getXidsNeedingRecovery(setBlocks);
                
            // attempt to complete any in-flight transactions
            completeTransactions(mapLockedKeys);
            
            // at this point all the locks should be consistent
            // so reflect this by removing the member from the
            // recovery table
            m_context.getSchema().getRecoveryTable().remove(member);
            }
        
        /**
         * Returns the specified member together with the set of
         * {@link Member}s for whom it is (directly or indirectly)
         * responsible for recovering
         * 
         * @param member    the member in question
         * 
         * @return a {@link Set} of {@link Member}s that the specified member
         *         is responsible for recovering
         */
        private Set<Member> getMembersToRecover(Member member)
            {
            Set<Member> setMembers = new HashSet<Member>();
            
            setMembers.add(member);
            
            // The recursion collects the whole chain. Suppose A had claimed B's recovery and A now
            // fails: the table holds B -> A, so recovering A returns {A, B}. Any member that B had
            // claimed is added the same way.
            Set<Member> setLocalMembers = getRecoveryOwnership(member);
                
            for (Member m : setLocalMembers)
                {
                setMembers.addAll(getMembersToRecover(m));
                }
            
            return setMembers;
            }
        
        /**
         * Returns the set of {@link Member}s for which the recovery for the
         * specified member is being handled.
         * 
         * @param member    the {@link Member} in question
         * 
         * @return the {@link Set} of {@link Member}s for which the specified
         *         {@link Member}s recovery is being handled
         */
        private Set<Member> getRecoveryOwnership(Member member)
            {
            // IdentityExtractor reads the entry value, which is the owning member. The result is
            // therefore the keys (failed members) whose recovery was claimed by the given member.
            return m_context.getSchema().getRecoveryTable().keySet(
                new EqualsFilter(IdentityExtractor.INSTANCE, member));
            }

        /**
         * Returns, per table, the locked keys grouped by the id of the
         * transaction that is in-doubt.
         * 
         * @param setBlocks    the block ids for which the failed member
         *                     was responsible for assigning
         * 
         * @return the locked keys per table and in-doubt transaction id
         */
        private Map<String, Map<Long, Set<XidSyntheticKey>>> getXidsNeedingRecovery(Set setBlocks)
            {
            Service service = m_event.getService();
            String  sService = service.getInfo().getServiceName();
            
            // Aggregate over the values table of each logical table to obtain
            // the locked XidSyntheticKeys, grouped by transaction id, whose
            // transaction was assigned from one of the specified blocks
            XidManager xidManager = m_context.getXidManager();
            Schema schema         = m_context.getSchema();
            
            Set<String>   setTables = schema.getLogicalTableNames();
            Map<String, Map<Long, Set<XidSyntheticKey>>> mapLockedKeys 
                = new HashMap();
            
            for (String sTable : setTables)
                {
                // Each logical table is scanned separately, with its own aggregator applied to its
                // own values table.
                TableInfo tableInfo = new TableInfoImpl(sTable, sService);
                
                InvocableMap.EntryAggregator aggregator = 
                    xidManager.getLockedXidsAggregator(tableInfo);
                
                NamedCache cache = schema.getValuesTableByName(
                    sTable, service.getContextClassLoader());                   
                
                // The filter keeps only keys whose transaction came from one of the given blocks
                // and is still in doubt on the storage member evaluating it.
                Filter filter = new RecoveryFilter(sService, setBlocks);
                
                Map<Long, Set<XidSyntheticKey>> mapKeys = 
                    (Map)cache.aggregate(filter, aggregator);
                
                // Tables without such keys are left out, so the result may be empty but never
                // holds an empty inner map.
                if (mapKeys != null && !mapKeys.isEmpty())
                    {
                    mapLockedKeys.put(sTable, mapKeys);
                    }
                }
            
            return mapLockedKeys;
            }
        
        /**
         * Completes the set of in-doubt transactions identified by the 
         * specified keys.
         * 
         * @param mapTableKeys    the keys for a specific table for which 
         *                        a transaction is in-doubt
         */
        private void completeTransactions(Map<String, Map<Long, Set<XidSyntheticKey>>> mapTableKeys)
            {
            Service service  = m_event.getService();
            String  sService = service.getInfo().getServiceName();
                    
            // A transaction that locked keys in several tables appears once per table and is
            // completed separately for each. The recovered count therefore grows once per table
            // and transaction.
            for (Entry<String, Map<Long, Set<XidSyntheticKey>>> entry : mapTableKeys.entrySet())
                {
                Map<Long, Set<XidSyntheticKey>> mapKeys = entry.getValue();
                String sTable = entry.getKey();
     
                for (Entry<Long, Set<XidSyntheticKey>> keysEntry : mapKeys.entrySet())
                    {
                    completeTransaction(sService, sTable, keysEntry);
                    }
                }
            }
        
        
        /**
         * Completes a single transaction
         * 
         * @param sService   the service name for which this transaction 
         *                   is in-doubt
         * @param sTable     the table for which the this transaction 
         *                   is in-doubt
         * @param entry      an {@link Entry} holding the transaction id and
         *                   the keys it has locked
         */
        private void completeTransaction(String                  sService,
                                         String                  sTable,
                                         Entry<Long, Set<XidSyntheticKey>> entry)
            {
            long lXid = entry.getKey();
            Set<XidSyntheticKey> setKeys = entry.getValue();

            // create an internal transaction and register a resource 
            // for each key
            SimpleXid xid = new SimpleXid(lXid);
            // The end state is decided from this table's versions table alone: any entry written
            // under this transaction id means commit.
            Set<Entry<XidSyntheticKey, Long>> setResults = 
                determineEndState(sService, sTable, lXid);           
            
            Session session = new Session();
            // The session holds only the locked keys found for this table and transaction, so the
            // internal transaction covers exactly those locks.
            session.recordSyntheticKeys(sTable, setKeys);
            
            Transaction tx = new TransactionImpl(xid, session, true, true, m_context);

            // if any resource has been committed then we commit everything
            if ( setResults != null && !setResults.isEmpty())
                {
                // any matching entry carries the commit version
                Entry<XidSyntheticKey, Long> resultEntry = 
                                        setResults.iterator().next();

                // Keep setCommitVersion ahead of commit(). The version comes from the versions
                // entry already written under this id.
                tx.setCommitVersion(resultEntry.getValue());
                tx.commit();
                }
            else
                {
                // no resource has been committed
                tx.rollback();
                }

            // update the statistics
            LocalMemberState.getMemberState(sService).getJmxStats().incrementRecoveredCount();
            }
        
        /**
         * Determine the end state of a single transaction.  The end state is
         * commit if any entry of the Versions table is keyed by an
         * XidSyntheticKey using the same Xid; rollback in all other cases.
         * 
         * @param sService   the service name
         * @param sTable     the table name
         * @param lXid       the transaction id
         *
         * @return the Versions table entries written by the transaction
         */
        private Set<Entry<XidSyntheticKey, Long>> determineEndState(String sService,
                                          String sTable, long lXid)
            {
            // The context is fetched again by service name. It is the same name that m_context was
            // looked up with, since both come from the event's service.
            ServiceContext ctx = ServiceContext.getContext(sService);
            Schema schema = ctx.getSchema();
            NamedCache versionTable = 
                schema.getVersionsTableByName(sTable, 
                                             ctx.getService().getContextClassLoader());
            
            // Matches versions entries whose key is an XidSyntheticKey carrying lXid. lXid is
            // boxed to Long, the same type XidExtractor returns. Keys of any other type extract to
            // null and never match.
            return (Set<Entry<XidSyntheticKey, Long>>) 
                versionTable.entrySet(
                    new EqualsFilter(
                        new KeyExtractor(new XidExtractor()), lXid));
            }
        
        // ----- data members -------------------------------------------

        private volatile MemberEvent     m_event;
        private volatile ServiceContext  m_context;
        }
    
    // ----- inner class: RecoveryProcessor ---------------------------------
    
    /**
     * A RecoveryProcessor is responsible for signaling each LocalMemberState
     * instance about member recovery activity.
     */
    public static class RecoveryProcessor implements InvocableMap.EntryProcessor, 
                                                     ExternalizableLite, 
                                                     PortableObject
        {
        // ----- constructors ---------------------------------------------
        
        /**
         * Default constructor (necessary for ExternalizableLite).
         */
        public RecoveryProcessor()
            {
            }
        
        /**
         * The service name selects which LocalMemberState is marked on the member running the
         * processor.
         */
        public RecoveryProcessor(String sService)
            {
            m_sService = sService;
            }
        
        /**
         * Add the specified set of block ids to the blocks that will be
         * marked for recovery.
         * @param setBlocks the set of block ids
         */
        public void addBlocks(Set setBlocks)
            {
            // All blocks must be added before the processor is invoked, since the set is
            // serialized with it.
            m_setBlocks.addAll(setBlocks);
            }

        // ----- EntryProcessor interface ---------------------------------
        
        public Object process(InvocableMap.Entry entry)
            {
            // The entry is ignored. Each call passes the whole block set to the local member state
            // of the member running it.
            process();
            return null;
            }

        /**
         * Marking happens once per call, whatever number of entries is received, and no result map
         * is returned.
         */
        public Map processAll(Set setEntries)
            {
            process();
            return null;
            }
        
        /**
         * Helper method from process() and processAll().
         */
        private void process()
            {
            LocalMemberState.getMemberState(m_sService).markForRecovery(m_setBlocks);
            }
        
        // ----- ExternalizableLite interface -----------------------------
        
        public void readExternal(DataInput in)
            throws IOException
            {
            // Fields are read in the order writeExternal writes them. The collection is read into
            // the set created with the object, which is empty after the default constructor.
            m_sService = (String) ExternalizableHelper.readObject(in);
            ExternalizableHelper.readCollection(in, m_setBlocks, null);
            }
        
        public void writeExternal(DataOutput out)
            throws IOException
            {
            ExternalizableHelper.writeObject(out, m_sService);
            ExternalizableHelper.writeCollection(out, m_setBlocks);
            }
        
        // ----- PortableObject interface ---------------------------------
        
        public void readExternal(PofReader in)
            throws IOException
            {
            // POF indices must match those used in writeExternal(PofWriter).
            m_sService = (String) in.readObject(POF_SERVICE);
            in.readCollection(POF_BLOCKS, m_setBlocks);
            }
        
        public void writeExternal(PofWriter out)
            throws IOException
            {
            out.writeObject(POF_SERVICE, m_sService);
            out.writeCollection(POF_BLOCKS, m_setBlocks);
            }

        // ----- constants ------------------------------------------------
        
        private final static int POF_SERVICE      = 1;
        private final static int POF_BLOCKS       = 2;
        
        // ----- data members ---------------------------------------------
        
        private String m_sService;
        
        /**
         * A set of block ids for which are no longer valid and need to be
         * recovered.
         */
        private Set m_setBlocks = new HashSet();
        }

    // ----- inner class: XidExtractor --------------------------------------
    
    /**
     * A XidExtractor is responsible for extracting the TransactionId from
     * an XidSyntheticKey
     */
    public static class XidExtractor
        implements ValueExtractor, ExternalizableLite, PortableObject
        {
        // ----- ValueExtractor interface --------------------------
        
        public Object extract(Object o)
            {
            // Yields the transaction id as a Long. It is null when the object is not an
            // XidSyntheticKey or carries no transaction id.
            TransactionId xid = null;
            
            if (o instanceof XidSyntheticKey)
                {
                xid = ((XidSyntheticKey) o).getXid();
                }
            
            return xid == null ? null: xid.getId();
            }

        // ----- ExternalizableLite interface ----------------------
        
        public void readExternal(DataInput in)
            throws IOException
            {
            }

        /**
         * The extractor has no state, so nothing is written or read and any two instances behave
         * alike.
         */
        public void writeExternal(DataOutput out)
            throws IOException
            {
            }
        
        // ----- PortableObject interface --------------------------

        public void readExternal(PofReader in)
            throws IOException
            {
            }

        public void writeExternal(PofWriter out)
            throws IOException
            {
            }
        }
    
    // ----- inner class: RecoveryFilter ---------------------------------

    /**
     * A RecoveryFilter performs the aggregation of XidSyntheticKeys in
     * support of recovery.
     */
    public static class RecoveryFilter
        extends ExtractorFilter
        {
        /**
        * Default constructor (necessary for the ExternalizableLite interface)
        */
        public RecoveryFilter()
            {
            // The set must exist before readExternal fills it.
            m_setBlocks = new HashSet();
            }
        
        
        /**
        * Construct a RecoveryFilter.
        *
        * @param sService    the service name for which the recovery is 
        *                    being invoked
        * @param setBlocks   the block ids for which the specified wrapped 
        *                    identifier requires recovery
        */
        public RecoveryFilter(String sService, Set setBlocks)
            {
            // The extractor yields the entry key itself, so evaluateExtracted receives each
            // entry's key rather than its value.
            super(new KeyExtractor(IdentityExtractor.INSTANCE));
            m_sService = sService;
            
            // The set is copied so that later changes to the caller's set do not alter this
            // filter.
            m_setBlocks = new HashSet(setBlocks);
            }
        
        // ----- Filter interface ---------------------------------------
        public boolean evaluateExtracted(Object oKey)
            {
            // Every key evaluated must be an XidSyntheticKey holding a SimpleXid. Any other key
            // type fails with ClassCastException.
            XidSyntheticKey key = (XidSyntheticKey) oKey;
            SimpleXid xid       = (SimpleXid) key.getXid();         

            // The block check runs first and skips the dependency lookup for transactions from
            // blocks outside the set.
            if (!m_setBlocks.contains(xid.getBlockId()))
                {
                return false;
                }
            else
                {
                // ensure that we only return entries where this 
                // transaction is still in-doubt as the latter 
                // transaction may have completed
                SyntheticKey synKey = new SyntheticKey(key.getKey());
                
                // This is evaluated on the member holding the entry. The partition comes from the
                // key, and that partition's local dependency manager tells whether the transaction
                // is still recorded there.
                return LocalMemberState.getMemberState(m_sService)
                        .getLocalPartitionState(
                            synKey.getPartition()).getDependencyManager()
                        .containsDependency(xid);
                }
            }

        // ---- ExternalizableLite interface ----------------------------

        public void writeExternal(DataOutput out)
                throws IOException
            {
            // Superclass state is written first, so readExternal must read it first.
            super.writeExternal(out);
            writeObject(out, m_sService);
            writeCollection(out, m_setBlocks);
            }

        public void readExternal(DataInput in)
                throws IOException
            {
            super.readExternal(in);
            m_sService = (String) readObject(in);
            readCollection(in, m_setBlocks, null);
            }
        
        // ---- PortableObject interface --------------------------

        public void writeExternal(PofWriter out)
                throws IOException
            {
            // Indices 1 and 2 must not clash with any index written by super.writeExternal.
            super.writeExternal(out);
            out.writeString(POF_SERVICE, m_sService);
            out.writeCollection(POF_BLOCKS, m_setBlocks);
            }

        public void readExternal(PofReader in)
                throws IOException
            {
            super.readExternal(in);
            m_sService = in.readString(POF_SERVICE);
            in.readCollection(POF_BLOCKS, m_setBlocks);
            }
        
        // ----- constants ------------------------------------------------
        
        private final static int POF_SERVICE      = 1;
        private final static int POF_BLOCKS       = 2;
        
        // ---- data members --------------------------------------------
        
        /**
         * The set of block ids for which the specified wrapped identifier 
         * requires recovery.
         */
        private Collection m_setBlocks;
        
        /**
         * The service name.
         */
        private String m_sService;
        }
    
    // ----- constants ------------------------------------------------------
    
    private final static String TRACE_MSG    = "RecoveryManager - Member Left:";
    }
