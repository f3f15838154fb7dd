package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.KeyIndex;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapIndex;
import com.tangosol.util.aggregator.AbstractAggregator;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
* The XidManager is responsible for allocating Xid identifiers for a member.
* Each member of the cluster is assigned a set of blocks for it's use. <br><br/>
*
* Currently the block id space is assumed to be at most 32k blocks, each block
* holding 2^48 identifiers. Given there will only be one Xid per transaction,
* there is not much of a concern with recycling so this should be sufficient.
*/
public class XidManager
    {
    public XidManager(String sService)
        {
        m_sService = sService;
        }

    /**
     * Return the next xid for this member.
     *
     * @return the next sequential, unique xid for this member.
     */
    public TransactionId nextXid()
        {
        return new SimpleXid(next());
        }

    /**
     * Obtain an {@link InvocableMap.EntryAggregator} that gathers all of the locked Xids found in the
     * PartitionSet.
     *
     * @param tableInfo the table for which we are looking for locked xids
     *
     * @return the {@link InvocableMap.EntryAggregator} that searches for locked Xids
     */
    public InvocableMap.EntryAggregator getLockedXidsAggregator(TableInfo tableInfo)
        {
        return new LockedXids(tableInfo);
        }
    /**
     * Return the set of Xid blocks that are written by the specified member.
     * The block ids themselves can be used by the senior member to cleanup
     * all transaction records, for the tx values cache, stored by the xid
     * as the key component.
     *
     * @param member the member for which we want to obtain the IDs
     *
     * @return the list of block identifiers for the specified member
     */
    public Set getBlockIds(Member member)
        {
        Collection collBlocks = (Collection) getXidBlocksCache().get(member);
        // Returns null, not an empty set, when the member has never registered a block. Otherwise
        // it returns an immutable copy, so callers cannot change the cached collection.
        return collBlocks == null ? null : new ImmutableArrayList(collBlocks);
        }
    /**
     * Extracts the block id from the Xid.
     *
     * @param xid the long based Xid.
     *
     * @return  the block id portion of the xid, as an integer
     */
    public static Integer extractBlockId(TransactionId xid)
        {
        // get the long backing the transaction id
        long lXid = xid.getId();
        // use the mask and shift operations to extract the block id
        return (int) ((lXid & BLOCKID_MASK) >> BLOCK_SIZE_BITS);
        }

    /**
     * Return if the associated transaction has access to the key represented
     * by the XidSyntheticKey. The key is visible if the {@link XidSyntheticKey#getXid()}
     * is the transaction xid, <br/>
     * OR <br/>
     * The key is visible if the xid of the committed version is the transaction xid. <br/>
     *
     * @param xidSynKey      the {@link XidSyntheticKey} for the entry
     * @param xid            the transaction id in which to find the version
     * @param setXidSynKeys  the {@link XidSyntheticKey Active Synthetic Keys} references by the transaction
     * @param lVersion       the version of the entry
     * @param tableInfo      the table containing the entry
     *
     * @return whether the transaction xid has access to the specified key
     */
    public static boolean isKeyVisibleByTx(XidSyntheticKey xidSynKey,
                                           TransactionId xid,
                                           Set setXidSynKeys,
                                           long lVersion,
                                           TableInfo tableInfo)
        {
        // extract synthetic key
        SyntheticKey synKey = new SyntheticKey(xidSynKey.getKey());
        // The rules are checked in order. A direct xid match wins before the newer-version check,
        // and only when both fail is the version index consulted.
        if (xid.equals(xidSynKey.getXid()))
            {
            // rule 1: the key is visible by the transaction, this should be the case most of the time
            return true;
            }
        else if (setXidSynKeys.contains(new XidSyntheticKey(synKey, xid)))
            {
            // rule 2: the transaction has a more recent version of the key
            return false;
            }
        else
            {
            // rule 3: the transaction has no recent modifications for the key, validate the version number
            LocalPartitionState lps = LocalMemberState.getMemberState(tableInfo.getServiceName()).
                    getLocalPartitionState(synKey.getPartition());
            // make sure the version index exists and do a look-up into the index

            // lookup the xid of the transaction that wrote the version and validate with the xid synthetic key
            TransactionId versionXid = lps.ensureVersionIndex(tableInfo.getTableName()).getXid(synKey, lVersion);
            // No xid recorded for this version means no writer can be matched, so the key is
            // treated as not visible.
            return versionXid != null && versionXid.equals(xidSynKey.getXid());
            }
        }

    /**
     * Obtain the XidSyntheticKey for the tx values entry. The XidSyntheticKey used as key in the
     * values cache can be retrieved directly or by looking into the values cache key index.
     *
     * @param entry the transactional values cache entry that contains or points to the key
     * @param table the table information cache
     *
     * @return the XidSyntheticKey that is the key of the entry in the tx values cache
     */
    public static XidSyntheticKey getXidSynKeyFromEntry(BinaryEntry entry, TableInfo table)
        {
        XidSyntheticKey xidSynKey = null;
        MapIndex index = ValuesKeyExtractor.getIndex(table);
        // With no index, xidSynKey stays null and the fallback below extracts the key from the
        // entry itself.
        if (index != null)
            {
            // by default we get the key from the index
            xidSynKey = (XidSyntheticKey) index.get(entry.getBinaryKey());
            }

        if (xidSynKey == null)
            {
            String sLogMsg = null;
            // the index was either empty or the index was null
            if (index == null)
                {
                sLogMsg = "Transactional values cache key index is missing.";
                }
            else
                {
                sLogMsg = "Transactional values cache key missing from index.";
                }
            // leave a trace that we are working incorrectly
            CacheFactory.log(sLogMsg, CacheFactory.LOG_WARN);

            // some entry processors will be using an Binary based key, extract the proper XidSyntheticKey
            Object oKey = entry.getKey();
            // Binary keys must be deserialized through the key extractor. Any other key is taken
            // to already be the XidSyntheticKey.
            xidSynKey = oKey instanceof Binary
                        ? (XidSyntheticKey) entry.extract(KEY_EXTRACTOR)
                        : (XidSyntheticKey) oKey;
            }
        return xidSynKey;
        }

    /**
    * Return the original key for the value stored at the XidSyntheticKey, looked up
     * in the key index of the local partition.
     *
    * @param xidSynKey the Xid Synthetic key that represents data in the store
    * @param tableInfo the TableInfo with version specific information
    *
    * @return the natural key for data represented by the Xid Synthetic key
     */
    public static Object getNaturalKey(XidSyntheticKey xidSynKey, TableInfo tableInfo)
        {
        // lookup the local partition... all entries we are running this on, will be local
        long lKey = xidSynKey.getKey();
        // The partition is taken to be owned locally; the lookup goes straight to this member's
        // partition state.
        LocalPartitionState lps = LocalMemberState.getMemberState(tableInfo.getServiceName()).
                    getLocalPartitionState(SyntheticKey.getPartition(lKey));
        KeyIndex keyIndex =  lps.getKeyIndex(tableInfo.getTableName());
        // The index portion of the synthetic key selects the natural key within the table's key
        // index.
        return keyIndex.getNaturalKey(SyntheticKey.getIndex(lKey));
        }


    //---------------- local methods ---------------

    /**
     * Return the next sequential identifier.
     *
     * @return the next sequential identifier in flight
     */
    private synchronized long next()
        {
        // m_lRemaining starts at 0, so the first call always takes a block. Holding the lock
        // across the check, compose and decrement keeps concurrent callers from getting the same
        // xid.
        if (m_lRemaining == 0)
            {
            // we've used up the block IDs for this node, so take the next one
            takeNextBlock();
            }
        // construct the identifier
        long lXid = (((long) m_block) << BLOCK_SIZE_BITS) | (BLOCK_SIZE - m_lRemaining);
        --m_lRemaining;
        return lXid;
        }

    /**
     * Get the next block for this member and registers it for the member.
     */
    private void takeNextBlock()
        {
        // get the block for the member
        Integer block = (Integer) getXidRootCache().invoke(ROOT_KEY, new XidManager.TakeBlockProcessor());
        Base.azzert(block != null);
        // The block must be stored before m_lRemaining is reset, so no xid is composed from the
        // old block with a refilled count.
        m_block = block;
        // register the new block, for the local member
        getXidBlocksCache().invoke(getContext().getSchema().getLocalMember(),
                                   new XidManager.RegisterBlockProcessor(block));
        // This is set only after the block is taken and registered. If registration throws,
        // m_lRemaining stays 0, and the next call takes a fresh block instead of using an
        // unregistered one.
        m_lRemaining = BLOCK_SIZE;
        }

    /**
     * Return the xid root cache, which contains the last assigned block id
     * mapped to a well-known static key.
     *
     * @return the xid root cache
     */
    private NamedCache getXidRootCache()
        {
        // Lazily resolved. Concurrent callers may both perform the lookup; the volatile field
        // makes the assigned reference visible to other threads.
        if (m_cacheXidRoot == null)
            {
            m_cacheXidRoot = getContext().getSchema().getXidBlockTable();
            }
        return m_cacheXidRoot;
        }

    /**
     * Return the xid blocks cache, which contains blockIds mapped to Member.
     *
     * @return the xid blocks cache
     */
    private NamedCache getXidBlocksCache()
        {
        // Lazily resolved, in the same way as the root cache.
        if (m_cacheXidBlocks == null)
            {
            m_cacheXidBlocks = getContext().getSchema().getXidMemberTable();
            }
        return m_cacheXidBlocks;
        }

    /**
     * Return the transaction service context.
     *
     * @return the ServiceContext, in which we will find information specific to the service
     */
    private ServiceContext getContext()
        {
        // Lazily resolved per service name on first use.
        if (m_context == null)
            {
            m_context = ServiceContext.getContext(m_sService);
            }
        return m_context;
        }


    //---------------- inner class: LockedXids ---------

    /**
    * An aggregator intended to summarize XidSyntheticKeys per the actual Xid.
     */
    public static class LockedXids
        extends AbstractAggregator
        implements ExternalizableLite, PortableObject
        {
        public LockedXids()
            {
            }

        public LockedXids(TableInfo tableInfo)
            {
            // The extractor yields each entry's key, so the aggregator collects XidSyntheticKeys
            // rather than values.
            super(KEY_EXTRACTOR);
            m_tableInfo = tableInfo;
            }

        public InvocableMap.StreamingAggregator supply()
            {
            // Each parallel partial aggregation gets its own fresh instance that shares only the
            // table info.
            return new LockedXids(m_tableInfo);
            }

        @Override
        public int characteristics()
            {
            // this aggregator will only work if it can be parallel, concurrent and accumulate results from multiple partitions
            return InvocableMap.StreamingAggregator.PARALLEL | InvocableMap.StreamingAggregator.CONCURRENT;
            }

        @Override
        protected void init(boolean fFinal)
            {
            // The final pass only groups results and the partial pass only collects keys, so each
            // builds just the structure it uses.
            if (fFinal)
                {
                // create the map only on the coordinating member
                m_mapResults = new HashMap<>();
                }
            else
                {
                // create the set to accumulate the locked XidSyntheticKeys for the partitions this
                // aggregator is running on
                m_setKeys = new HashSet<>();
                }
            }

        @Override
        protected void process(Object o, boolean fFinal)
            {
            // In the final pass, each object is a partial result: the key set returned by
            // finalizeResult(false) on some member.
            if (fFinal)
                {
                // this result has been aggregated on the member level so we will need to represent the full
                // result in our mapResults
                Collection<XidSyntheticKey> cacheResults = (Collection) o;
                for (XidSyntheticKey key : cacheResults)
                    {
                    Long xid = key.getXid().getId();
                    // Keys are grouped by the numeric xid. Duplicate keys from different partials
                    // collapse within each set.
                    Set<XidSyntheticKey> xidHits = m_mapResults.computeIfAbsent(xid, k -> new HashSet<>());
                    xidHits.add(key);
                    }
                }
            else
                {
                m_setKeys.add((XidSyntheticKey) o);
                }
            }

        @Override
        protected Object finalizeResult(boolean fFinal)
            {
            // return the map of keys per xid if final, otherwise the set with XidSyntheticKeys
            return fFinal ? m_mapResults : m_setKeys;
            }

        @Override
        public void readExternal(DataInput in) throws IOException
            {
            super.readExternal(in);
            // The order of reads must mirror writeExternal. The set is filled in place, relying on
            // the field initializer having created it.
            readCollection(in, m_setKeys, null);
            m_tableInfo = (TableInfo) readObject(in);
            }

        @Override
        public void writeExternal(DataOutput out) throws IOException
            {
            super.writeExternal(out);
            writeCollection(out, m_setKeys);
            writeObject(out, m_tableInfo);
            }

        @Override
        public void readExternal(PofReader in) throws IOException
            {
            super.readExternal(in);
            // The POF indexes must match writeExternal(PofWriter). Keep P_SET_KEYS and
            // P_TABLE_INFO unchanged for compatibility.
            in.readCollection(P_SET_KEYS, m_setKeys);
            m_tableInfo = (TableInfo) in.readObject(P_TABLE_INFO);
            }

        @Override
        public void writeExternal(PofWriter out) throws IOException
            {
            super.writeExternal(out);
            out.writeCollection(P_SET_KEYS, m_setKeys);
            out.writeObject(P_TABLE_INFO, m_tableInfo);
            }

        // the collection of keys this aggregator is handling
        private Set<XidSyntheticKey> m_setKeys = new HashSet<>();
        // the map of lock xids to the XidSyntheticKeys found for them
        private Map<Long, Set<XidSyntheticKey>> m_mapResults;
        // the table being searched
        private TableInfo m_tableInfo;

        /**
         * These indexes are part of the serialized form; changing them breaks readers of existing
         * streams.
         */
        private static final int P_SET_KEYS = 2;
        private static final int P_TABLE_INFO = 3;
        }

    //---------------- inner class: RegisterBlockProcessor ---------

    public static class RegisterBlockProcessor
            extends AbstractProcessor
            implements ExternalizableLite, PortableObject
        {
        public RegisterBlockProcessor()
            {
            }
        public RegisterBlockProcessor(Integer block)
            {
            super();
            m_block = block;
            }

        public Object process(InvocableMap.Entry entry)
            {
            // get the entry, which is the set of block identifiers
            Collection<Integer> collBlockIds = (Collection) entry.getValue();
            // A member with no registered blocks has no entry yet, so the first registration
            // creates the set.
            if (collBlockIds == null)
                {
                // create the entry as the block entry does not exist
                collBlockIds = new HashSet<>();
                }
            // add the new block to the register, if the block id is already registered we are ok
            collBlockIds.add(m_block);
            // The value is set back so the entry records the updated collection. Adding a block
            // that is already present leaves the set unchanged, so re-registering is harmless.
            entry.setValue(collBlockIds);
            return null;
            }

        /**
         * {@inheritDoc}
         */
        public void readExternal(DataInput in) throws IOException
            {
            m_block = in.readInt();
            }

        /**
         * {@inheritDoc}
         */
        public void writeExternal(DataOutput out) throws IOException
            {
            out.writeInt(m_block);
            }

        /**
         * {@inheritDoc}
         */
        public void readExternal(PofReader in) throws IOException
            {
            // POF index 1 carries the block id in both read and write.
            m_block = in.readInt(1);
            }

        /**
         * {@inheritDoc}
         */
        public void writeExternal(PofWriter out) throws IOException
            {
            out.writeInt(1, m_block);
            }
        private Integer m_block;
        }

    //---------------- inner class: TakeBlockProcessor ---------

    /**
     * Represents an executable atomic unit that can be applied to an Entry.
    *
    * This Processor should be invoked on the ROOT_KEY for the XidBlock Root Cache.
    *
    * This Processor will fetch block values in a progressive order.
     */
    public static class TakeBlockProcessor
        extends AbstractProcessor
        implements ExternalizableLite, PortableObject
        {
        /**
        * Process the Entry and return a result.
        *
        * Returns the next available block for assignment.
        *
        * @param entry  the Entry to process; the Entry may not exist in the
        *               case of a "put" operation
        * @return the next block id.
        */
        public Object process(InvocableMap.Entry entry)
            {
            // The root entry is processed atomically for its key, so concurrent members taking
            // blocks each get a distinct, increasing id.
            Integer currentVal = (Integer) entry.getValue();
            // A missing root entry means no block has been handed out yet, so the first caller
            // gets block 0.
            Integer newVal = currentVal == null ? 0 : currentVal + 1;
            // Block ids stay below Short.MAX_VALUE (32767), so at most 0..32766. They fit the 15
            // bits of BLOCKID_MASK and never set bit 63, which keeps every xid a positive long.
            Base.azzert(newVal < NUM_BLOCKS);
            entry.setValue(newVal);

            return newVal;
            }

        // ----- ExternalizableLite methods ---------------------------------

        public void readExternal(DataInput in) throws IOException
            {
            }

        /**
         * The processor carries no state, so nothing is written or read.
         */
        public void writeExternal(DataOutput out) throws IOException
            {
            }

        // ----- PortableObject methods -------------------------------------

        public void readExternal(PofReader in) throws IOException
            {
            }

        public void writeExternal(PofWriter out) throws IOException
            {
            }
        }


    //---------------- constants ---------------

    /**
     * The root of the hierarchy of xid blocks
     */
    private static final String ROOT_KEY = "RootXid";
    /**
     * The number of bits for the size of each block
     */
    private static final int BLOCK_SIZE_BITS = 48;
    /**
     * The base size to use for each block
     */
    private static final long BLOCK_SIZE = 1L << BLOCK_SIZE_BITS;
    /**
     * The number of blocks currently supported
     */
    private static final long NUM_BLOCKS = Short.MAX_VALUE;
    /**
     * Mask for extracting block Ids from Xid
     */
    private static final long BLOCKID_MASK = 0x7FFF000000000000L;
    // build a constant key extractor
    private static final KeyExtractor KEY_EXTRACTOR =  new KeyExtractor<>(IdentityExtractor.INSTANCE);


    //---------------- properties ---------------

    /**
     * The service associated with this particular XidManager.
     */
    private String m_sService;
    /**
     * The Xid Block ID held by the member associated with this Manager.
     */
    private int m_block;
    /**
     * The remaining number of slots in this block.
     */
    private long m_lRemaining;
    /**
     * The cache used for tracking block identifiers for each member.
     */
    private volatile NamedCache m_cacheXidBlocks;
    /**
     * The cache used for retrieving block identifiers from the cluster.
     */
    private volatile NamedCache m_cacheXidRoot;
    /**
     * The context for the service associated with this XidManager.
     */
    private volatile ServiceContext m_context;
    }
