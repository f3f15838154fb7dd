/*
 * Runs a transaction message's operation against the Coherence cache it targets and returns the
 * outcome as a message. The entries to touch are either the operation's key set or its predicate,
 * and the predicate is limited to a partition set when one is given. Mutating and terminal
 * operations run as an entry processor, and their per-entry result messages are merged into the
 * incoming message. All other operations run as an aggregator, whose returned message is used in
 * place of the incoming one.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.filter.PartitionedFilter;

import java.util.Map;
import java.util.Set;

public class CoherenceDispatch
        implements RouterConcern
    {
    public CoherenceDispatch(Endpoint ep)
        {
        m_sAddr = ep.getAddress();
        }

    @Override
    public Message apply(Message msg)
        {
        Operation        op            = msg.getOperation();
        Set              setKeys       = op.getKeys();
        int              nKeys         = setKeys.size();
        Set              entries        = msg.getEntries();
        Filter           predicate      = op.getPredicate();
        PartitionSet     partitions      = op.getPartitionSet();

        // Wrapping limits the predicate to the given partitions; the wrapped filter is also what
        // makes the target non-null below when only a partition set is supplied.
        if (partitions != null) {
            predicate = new PartitionedFilter(predicate, partitions);
        }

        //  If There's Nothing To Do, Do Nothing
        if (nKeys == 0 && predicate == null)
            {
            // With no keys and no filter there is no target for invokeAll or aggregate, so the
            // message is handed back unchanged.
            return msg;
            }

        AbstractProcessor processor    = getProcessor(op, msg, m_sAddr);
        NamedCache        cache        = op.getTable();

        // The cast below assumes the processor chosen for a mutating or terminal operation
        // implements EntryProcessor; any other type fails with a ClassCastException.
        if (op.isMutating() || op.isTerminal())
            {
            //  ***  MUTATING  ***
            InvocableMap.EntryProcessor ep      = (InvocableMap.EntryProcessor)processor;
            // An empty key set means the operation is filter driven, so the predicate selects the
            // entries; otherwise only the listed keys are processed.
            Map                         map     = (setKeys.size() == 0 ?
                                                   cache.invokeAll(predicate, ep) :
                                                   cache.invokeAll(setKeys, ep));
            Results                     results = new Results();

            for (Object v : map.values())
                {
                Message m = (Message)v;

                // A null value means that entry produced no result message, so nothing is merged
                // for it.
                if (m != null)
                    {
                    results.combine(m.getResults());
                    }
                }

            msg.getResults().combine(results);

            //  END  MUTATING
            }
        else
            {
            //  ***  READ  ***
            InvocableMap.EntryAggregator ep = (InvocableMap.EntryAggregator)processor;

            // The aggregate result replaces msg, so the entry set and operation captured at the
            // start are put back on it below.
            msg = setKeys.size() != 0 ?
                  (Message)cache.aggregate(setKeys, ep) :
                  (Message)cache.aggregate(predicate, ep);

            //  END  READ
            }

        //  Replace The Entry Set As Well As Operation in The Message
        msg.setEntries(entries);
        msg.setOperation(op);

        return msg;
        }

    public void setDestinationAddress(String sAddr)
        {
        m_sAddr = sAddr;
        }

    //  ---- Helpers --------------------------------------------------------

    private AbstractProcessor getProcessor(Operation op, Message msg, String sAddr)
        {
        //  ***  AGGREGATE  ***
        if (op.getId() == Operation.Id.Aggregate)
            {
            InvocableMap.EntryAggregator agg = ((AggregateOperation)op).getEntryAggregator();
            // An aggregator that is neither streaming nor parallel aware gets the serial
            // processor; for example, a plain EntryAggregator maps to CoherenceAggregateProcessor.
            boolean fSerial = !(agg instanceof InvocableMap.StreamingAggregator)
                                && !(agg instanceof InvocableMap.ParallelAwareAggregator);

            return fSerial ? new CoherenceAggregateProcessor(msg, sAddr)
                           : new CoherenceParallelAggregateProcessor(msg, sAddr);
            }

        //  ***  Size  ***
        if (op.getId() == Operation.Id.Size)
            {
            // Size always uses the parallel aggregate processor, whatever the operation holds.
            return new CoherenceParallelAggregateProcessor(msg, sAddr);
            }

        return new CoherenceProcessor(msg, m_sAddr);
        }

    //  ---- Data Members ---------------------------------------------------

    private String m_sAddr;
    }
