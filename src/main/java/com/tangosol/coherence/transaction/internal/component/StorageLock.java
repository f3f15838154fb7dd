package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.LockManager;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.util.InvocableMap;

import java.util.Iterator;
import java.util.Set;

/**
* Represents a component that once invoked acquires the locks needed by the
* entries of the request.
*/
public class StorageLock
        implements Component
    {
    // ----- Component interface --------------------------------------------

    @Override
    public Message invoke(Message msg)
        {
        // For every entry in the message this makes sure a synthetic key exists, then takes the
        // transactional lock for the operation's xid. The message is returned whether or not any
        // lock was newly acquired.
        Operation          op        = msg.getOperation();
        TransactionId      xid       = op.getXid();
        Set                setEntries = msg.getEntries();
        TableInfo          tableInfo = new TableInfoImpl(op.getTableName(), op.getServiceName());

        // for each entry in the request attempt to acquire the lock needed to
        // ensure consistent changes in storage
        //
        for (Iterator iter = setEntries.iterator(); iter.hasNext();)
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) iter.next();

            // ensure the presence of the synthetic key
            SyntheticKey syntheticKey = ensureSyntheticKey(entry, tableInfo);

            // acquire the transactional lock on the resource
            boolean fNewlyLocked = false;
            try
                {
                // take the synthetic key and acquire the lock
                fNewlyLocked = new LockManager().acquireLock(xid, tableInfo,
                                                             syntheticKey);
                }
            finally
                {
                // This runs even when acquireLock throws, so a failed attempt also binds false
                // before the exception propagates. Only false is ever bound here, so a single
                // entry that was already locked marks the whole message.
                if (!fNewlyLocked)
                    {
                    // record that the lock was not newly acquired
                    msg.bind("newly-locked", false);
                    }
                }
            }

        return msg;
        }


    // ----- internal -------------------------------------------------------

    private SyntheticKey ensureSyntheticKey(InvocableMap.Entry entry,
                                            TableInfo tableInfo)
        {
        Object       oNaturalKey = entry.getKey();
        // The entry's value holds its synthetic key. A null value means the natural key has not
        // been seen before.
        SyntheticKey synKey      = (SyntheticKey) entry.getValue();

        // if this is a new key to the system then we need to ensure that a
        // synthetic key value is allocated to the entry.
        if (synKey == null)
            {
            String table = tableInfo.getTableName();
            Schema schema = ServiceContext.getContext(tableInfo.getServiceName()).getSchema();
            // The key index is kept per partition, so the natural key's partition decides which
            // index supplies the synthetic key.
            int    iPartition = schema.getPartition(oNaturalKey);

            // take a synthetic key from the available key set
            LocalPartitionState lps =
                LocalMemberState.getMemberState(tableInfo.getServiceName())
                    .ensureLocalPartitionState(iPartition);
            // The key is taken before addKey because addKey needs the index that the taken key
            // carries.
            synKey = lps.getKeyIndex(table).takeSyntheticKey(oNaturalKey);

            // add the key to the index since we have taken the synthetic key
            lps.getKeyIndex(table).addKey(synKey.getIndex(), oNaturalKey);

            // ensure the value of the entry is set
            entry.setValue(synKey);
            }

        return synKey;
        }
    }
