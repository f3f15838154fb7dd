package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.MutatingOperation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.InvocableMap;

/**
 * Applies a mutating operation to the locked entries of the message (of the
 * keys cache) as the transaction's own or their latest committed versions
 * hold them, and writes what it leaves as the
 * transaction's version, also when the operation fails, so that the version
 * records the lock until the transaction ends.
 */
public class StorageWrite
        implements Component
    {
    @Override
    public Message invoke(Message msg)
        {
        MutatingOperation op        = (MutatingOperation) msg.getOperation();
        TableInfo         tableInfo = new TableInfoImpl(op.getTableName(), op.getServiceName());
        for (Object oEntry : msg.getEntries())
            {
            InvocableMap.Entry entry     = (InvocableMap.Entry) oEntry;
            SyntheticKey       synKey    = (SyntheticKey) entry.getValue();
            XidSyntheticKey    xidSynKey = new XidSyntheticKey(synKey, op.getXid());
            LogicalEntry       entryTx   = new LogicalEntry(entry.getKey(),
                    StorageRead.read(msg, tableInfo, synKey));
            try
                {
                msg.getResults().put(entry.getKey(), op.process(entryTx));
                }
            finally
                {
                new StorageImpl().write(tableInfo, xidSynKey, entryTx.m_oValue);
                msg.getResults().getWrittenKeys().add(xidSynKey);
                }
            }
        return msg;
        }

    // ----- inner class: LogicalEntry --------------------------------------

    /**
     * An entry as the transaction sees it; NIL stands for absent.
     */
    public static class LogicalEntry
            implements InvocableMap.Entry
        {
        /**
         * Create a LogicalEntry.
         *
         * @param oKey    the natural key
         * @param oValue  the value, or NIL
         */
        public LogicalEntry(Object oKey, Object oValue)
            {
            m_oKey   = oKey;
            m_oValue = oValue;
            }

        public Object getKey()
            {
            return m_oKey;
            }

        public Object getValue()
            {
            return isPresent() ? m_oValue : null;
            }

        public Object setValue(Object oValue)
            {
            Object oOld = getValue();
            m_oValue = oValue == null ? Storage.NIL : oValue;
            return oOld;
            }

        public boolean isPresent()
            {
            return !Storage.NIL.equals(m_oValue);
            }

        public void remove(boolean fSynthetic)
            {
            m_oValue = Storage.NIL;
            }

        /**
         * The natural key.
         */
        private final Object m_oKey;

        /**
         * The value, or NIL.
         */
        private Object m_oValue;
        }
    }
