package com.tangosol.internal.federation.journal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link InvocableMap.EntryProcessor} that is used to enlist unsolicited entries changed out of band
 * of federation replication.  Entries that were changed again before they could be enlisted are
 * logged and skipped.
 */
public class UnsolicitedEntryAddProcessor extends AbstractProcessor
   implements ExternalizableLite, PortableObject
    {
    // ----- constructors ---------------------------------------------------
    
    /**
     * Default constructor (necessary for the ExternalizableLite interface).
     */
    public UnsolicitedEntryAddProcessor()
        {
        }

    /**
     * Constructs a UnsolicitedEntryAddProcessor for enlisting out of band entries.
     *
     * @param setEntryHolder  a set of {@link EntryHolder}
     */
    public UnsolicitedEntryAddProcessor(Set<EntryHolder> setEntryHolder)
        {
        m_setEntryHolder = setEntryHolder;
        }

    // ----- AbstractProcessor interface ------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Object process(InvocableMap.Entry entry)
        {
        // The processed entry only supplies the context; its own key and value are not used.
        BinaryEntry binEntry = (BinaryEntry) entry;

        Set<EntryHolder> setEntries = m_setEntryHolder;
        BackingMapManagerContext mgrCtx = binEntry.getContext();

        // Each holder is checked against the current backing map state. Changes that no longer
        // match are logged at error level and not enlisted.
        for (EntryHolder entryHolder : setEntries)
            {
            BackingMapContext ctxEntry = mgrCtx.getBackingMapContext(entryHolder.getCacheName());
            if (ctxEntry != null)
                {
                BinaryEntry enlistEntry = (BinaryEntry) ctxEntry.getBackingMapEntry(entryHolder.getBinaryKey());
                Binary binValue = entryHolder.getBinaryValue();
                // A null value in the holder stands for an out-of-band delete.
                if (binValue == null)
                    {
                    if (enlistEntry.isPresent())
                        {
                        CacheFactory.log("Entry for cache " + entryHolder.getCacheName() + " got re-inserted before the out-of-band deletion could be replicated by " +
                                         ctxEntry.getManagerContext().getCacheService(), CacheFactory.LOG_ERR);
                        }
                    else
                        {
                        // False makes this a non-synthetic removal, so it is handled like a
                        // regular delete.
                        enlistEntry.remove(false);
                        }
                    }
                else
                    {
                    if (enlistEntry.isPresent())
                        {
                        // Base.equals tolerates null and compares the binaries by content.
                        if (Base.equals(binValue, enlistEntry.getBinaryValue()))
                            {
                            // the value is unchanged; re-set it so that the entry is enlisted for replication
                            enlistEntry.updateBinaryValue(enlistEntry.getBinaryValue());
                            }
                        else
                            {
                            CacheFactory.log("Entry for cache " + entryHolder.getCacheName() + " got updated before the out-of-band change could be replicated by " +
                                             ctxEntry.getManagerContext().getCacheService(), CacheFactory.LOG_ERR);
                            }
                        }
                    else
                        {
                        CacheFactory.log("Entry for cache " + entryHolder.getCacheName() + " got deleted before the out-of-band change could be replicated by " +
                                         ctxEntry.getManagerContext().getCacheService(), CacheFactory.LOG_ERR);
                        }
                    }
                continue;
                }
            // Reached only when the cache has no backing map context on this member.
            CacheFactory.log("Failed to lookup backing map context for cache for  replication of out-of-band entry changes in cache " 
                    + entryHolder.getCacheName(), CacheFactory.LOG_ERR);
            }

        return null;
        }

    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        // Deserialization always creates a HashSet, whatever set type was written.
        ExternalizableHelper.readCollection(in, m_setEntryHolder = new HashSet<>(), null);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeCollection(out, m_setEntryHolder);
        }

    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(PofReader in)
            throws IOException
        {
        in.readCollection(0, m_setEntryHolder = new HashSet<>());
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeCollection(0, m_setEntryHolder);
        }

    // ----- inner class: EntryHolder ---------------------------------------

    /**
     * A convenience wrapping up of changed key/value and cache name. These are used as the payload for the 
     * {@link UnsolicitedEntryAddProcessor}.
     */
    public static class EntryHolder 
            implements ExternalizableLite, PortableObject
        {
        // ----- constructors -----------------------------------------
        
        /**
         * Default constructor for {@link com.tangosol.io.ExternalizableLite} and {@link PortableObject} implementations.
         */
        public EntryHolder()
            {
            }
        
        /**
         * Constructs an EntryHolder representing a cache entry changed by an 
         * out-of-band cache operation.
         *
         * @param binEntry  the changed binary entry
         */
        public EntryHolder(BinaryEntry binEntry)
            {
            m_binKey    = binEntry.getBinaryKey();
            // Null when the entry was removed; process treats a null value as a delete.
            m_binValue  = binEntry.getBinaryValue();
            m_sCacheName = binEntry.getBackingMapContext().getCacheName();
            // The partition is computed from the binary key when the holder is created.
            m_nPid      = binEntry.getContext().getKeyPartition(m_binKey);
            }
        
        // ----- EntryHolder interface --------------------------------
        
        /**
         * @return the internal key for the entry.
         */
        public Binary getBinaryKey()
            {
            return m_binKey;
            }

        /**
         *
         * @return the binary value of the entry.  A null value indicates deletion.
         */
        public Binary getBinaryValue()
            {
            return m_binValue;
            }

        /**
         * @return the local cache name for the entry.
         */
        public String getCacheName()
            {
            return m_sCacheName;
            }

        /**
         * @return the entry's partition
         */
        public int getPartition()
            {
            return m_nPid;
            }

        // ----- ExternalizableLite interface -------------------------
        
        /**
         * {@inheritDoc}
         */
        public void readExternal(DataInput in)
                throws IOException
            {
            // Field order must match writeExternal: key, value, cache name, partition.
            m_binKey   = (Binary)ExternalizableHelper.readObject(in);
            m_binValue = (Binary)ExternalizableHelper.readObject(in);
            m_sCacheName = ExternalizableHelper.readSafeUTF(in);
            m_nPid       = ExternalizableHelper.readInt(in);
            }

        /**
         * {@inheritDoc}
         */
        public void writeExternal(DataOutput out)
                throws IOException
            {
            ExternalizableHelper.writeObject(out, m_binKey);
            ExternalizableHelper.writeObject(out, m_binValue);
            ExternalizableHelper.writeUTF(out, m_sCacheName);
            ExternalizableHelper.writeInt(out, m_nPid);
            }

        // ----- PortableObject interface -----------------------------
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void readExternal(PofReader in)
                throws IOException
            {
            // POF indexes 0 to 3 must match writeExternal.
            m_binKey = in.readBinary(0);
            m_binValue = in.readBinary(1);
            m_sCacheName = in.readString(2);
            m_nPid = in.readInt(3);
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public void writeExternal(PofWriter out)
                throws IOException
            {
            out.writeBinary(0, m_binKey);
            out.writeBinary(1, m_binValue);
            out.writeString(2, m_sCacheName);
            out.writeInt(3, m_nPid);
            }
        
        // ----- data members -----------------------------------------
        
        /**
         * The cache name of the entry.
         */
        protected String m_sCacheName;
        
        /**
         * The internal key for the entry.
         */
        protected Binary m_binKey;

        /**
         * The binary value for the entry.
         */
        protected Binary m_binValue;

        /**
         * The entry's partition.
         */
        protected int m_nPid;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The set of EntryHolder objects that hold the list of changed entries from out-of-band
     * cache service operations.
     */
    private Set<EntryHolder> m_setEntryHolder;
   }
