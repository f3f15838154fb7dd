package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.component.Component;
import com.tangosol.coherence.transaction.internal.component.CompositeComponent;
import com.tangosol.coherence.transaction.internal.component.StorageLock;
import com.tangosol.coherence.transaction.internal.component.StorageRead;
import com.tangosol.coherence.transaction.internal.component.StorageWrite;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.util.InvocableMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Carries a message to the storage members and runs its operation there,
 * as an EntryProcessor (writes, one entry at a time) or an EntryAggregator
 * (reads); each answers with a message holding the results.
 */
public abstract class AbstractProcessor
        implements InvocableMap.EntryProcessor, InvocableMap.EntryAggregator
    {
    /**
     * Create a processor for a message.
     *
     * @param msg    the message
     * @param sAddr  the address of the sender
     */
    protected AbstractProcessor(Message msg, String sAddr)
        {
        m_msg = msg;
        }

    @Override
    public Object process(InvocableMap.Entry entry)
        {
        return run(Collections.singleton(entry));
        }

    @Override
    public Object aggregate(Set setEntries)
        {
        return run(setEntries);
        }

    /**
     * Run the components of the operation on entries.
     *
     * @param setEntries  the entries
     *
     * @return a message with the results
     */
    protected Message run(Set setEntries)
        {
        Message msg = m_msg.copy();
        msg.setEntries(setEntries);

        CompositeComponent component = msg.getOperation().isMutating()
                ? new CompositeComponent(new StorageLock(), new StorageWrite())
                : new CompositeComponent(new StorageRead());
        component.setErrorComponent(ERROR_COMPONENT);
        return component.invoke(msg);
        }

    /**
     * Replace the results read in a message (natural key to value) by one
     * value under {@link AggregateOperation#AGGREGATE_KEY}.
     *
     * @param msg     the message
     * @param oValue  the value
     *
     * @return the message
     */
    protected static Message setAggregate(Message msg, Object oValue)
        {
        msg.getResults().clear();
        msg.getResults().put(AggregateOperation.AGGREGATE_KEY, oValue);
        return msg;
        }

    /**
     * @param msg  a message with results read
     *
     * @return the entries read, as InvocableMap entries
     */
    protected static Set getReadEntries(Message msg)
        {
        Set setEntries = new HashSet();
        for (Object oEntry : msg.getResults().entrySet())
            {
            Map.Entry entry = (Map.Entry) oEntry;
            setEntries.add(new StorageWrite.LogicalEntry(entry.getKey(), entry.getValue() == null
                    ? Storage.NIL : entry.getValue()));
            }
        return setEntries;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The component met on error: the error stays in the results.
     */
    protected static final Component ERROR_COMPONENT = msg -> msg;

    /**
     * The message.
     */
    protected final Message m_msg;
    }
