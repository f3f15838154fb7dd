package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.InvocableMap;

import java.util.Collections;
import java.util.Set;

/**
 * Reads the entries of the message as the transaction sees them into the
 * results (natural key to value). An entry is either of the keys cache
 * (natural key to SyntheticKey) or a version of the values cache.
 */
public class StorageRead
        implements Component
    {
    @Override
    public Message invoke(Message msg)
        {
        Operation op        = msg.getOperation();
        TableInfo tableInfo = new TableInfoImpl(op.getTableName(), op.getServiceName());
        for (Object oEntry : msg.getEntries())
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) oEntry;
            Object             oKey  = entry.getKey();
            if (oKey instanceof XidSyntheticKey)
                {
                XidSyntheticKey xidSynKey = (XidSyntheticKey) oKey;
                Object          oValue    = entry.getValue();
                if (!Storage.NIL.equals(oValue) && XidManager.isKeyVisibleByTx(xidSynKey, op.getXid(),
                        getWrittenKeys(msg), getReadVersion(msg), tableInfo))
                    {
                    msg.getResults().put(XidManager.getNaturalKey(xidSynKey, tableInfo), oValue);
                    }
                }
            else if (entry.getValue() != null)
                {
                Object oValue = read(msg, tableInfo, (SyntheticKey) entry.getValue());
                if (!Storage.NIL.equals(oValue))
                    {
                    msg.getResults().put(oKey, oValue);
                    }
                }
            }
        return msg;
        }

    /**
     * Read the version of an entry the transaction sees: its own, else the
     * latest committed at the read version.
     *
     * @param msg        the message
     * @param tableInfo  the table
     * @param synKey     the entry
     *
     * @return the value, or NIL
     */
    public static Object read(Message msg, TableInfo tableInfo, SyntheticKey synKey)
        {
        TransactionId   xid       = msg.getOperation().getXid();
        XidSyntheticKey xidSynKey = new XidSyntheticKey(synKey, xid);
        if (!getWrittenKeys(msg).contains(xidSynKey))
            {
            xid = LocalMemberState.getMemberState(tableInfo.getServiceName())
                    .getLocalPartitionState(synKey.getPartition())
                    .ensureVersionIndex(tableInfo.getTableName()).getXid(synKey, getReadVersion(msg));
            if (xid == null)
                {
                return Storage.NIL;
                }
            xidSynKey = new XidSyntheticKey(synKey, xid);
            }
        return new StorageImpl().read(tableInfo, xidSynKey, null);
        }

    /**
     * @param msg  the message
     *
     * @return the versions the transaction wrote in the table
     */
    protected static Set getWrittenKeys(Message msg)
        {
        Set setKeys = (Set) msg.get(WRITTEN_KEYS);
        return setKeys == null ? Collections.emptySet() : setKeys;
        }

    /**
     * @param msg  the message
     *
     * @return the version the transaction reads at
     */
    protected static long getReadVersion(Message msg)
        {
        Long lVersion = (Long) msg.get(READ_VERSION);
        return lVersion == null ? Long.MAX_VALUE : lVersion;
        }

    /**
     * The attribute holding the versions the transaction wrote in the table.
     */
    public static final String WRITTEN_KEYS = "written-keys";

    /**
     * The attribute holding the read version.
     */
    public static final String READ_VERSION = "read-version";
    }
