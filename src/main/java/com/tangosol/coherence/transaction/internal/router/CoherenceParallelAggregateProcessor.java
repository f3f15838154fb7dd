/*
 * Turns each storage member's share of a read into one partial value, then combines the partials
 * where the results are gathered. run reads entries through the base class and reduces them to a
 * single value stored under AGGREGATE_KEY. aggregateResults collects those per-part values and
 * hands them to the operation's parallel aggregator.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.ParallelAggregatorOperation;
import com.tangosol.util.InvocableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Runs an operation whose result is computed per part of the entries (a
 * size, or a streaming or parallel-aware aggregation) and combined by the
 * operation.
 */
public class CoherenceParallelAggregateProcessor
        extends AbstractProcessor
        implements InvocableMap.ParallelAwareAggregator
    {
    /**
     * Create a CoherenceParallelAggregateProcessor.
     *
     * @param msg    the message
     * @param sAddr  the address of the sender
     */
    public CoherenceParallelAggregateProcessor(Message msg, String sAddr)
        {
        super(msg, sAddr);
        }

    @Override
    protected Message run(Set setEntries)
        {
        Message msg = super.run(setEntries);
        if (!(msg.getOperation() instanceof AggregateOperation))
            {
            // A non-aggregate operation contributes the number of results read in this part: 3
            // keys read gives 3. The operation's aggregateResults then combines these, as
            // SizeOperation sums the Integers.
            return setAggregate(msg, msg.getResults().size());
            }

        InvocableMap.EntryAggregator agg = ((AggregateOperation) msg.getOperation()).getEntryAggregator();
        Set                          set = getReadEntries(msg);
        if (agg instanceof InvocableMap.StreamingAggregator)
            {
            // The aggregator supplies a separate partial for this part, so the shared one is not
            // fed; accumulate returning false ends the loop early.
            InvocableMap.StreamingAggregator part = ((InvocableMap.StreamingAggregator) agg).supply();
            for (Object oEntry : set)
                {
                if (!part.accumulate((InvocableMap.Entry) oEntry))
                    {
                    break;
                    }
                }
            return setAggregate(msg, part.getPartialResult());
            }
        // Any other aggregator is cast to ParallelAwareAggregator, so a plain EntryAggregator
        // reaching here fails with ClassCastException.
        return setAggregate(msg, ((InvocableMap.ParallelAwareAggregator) agg).getParallelAggregator().aggregate(set));
        }

    @Override
    public InvocableMap.EntryAggregator getParallelAggregator()
        {
        return this;
        }

    @Override
    public Object aggregateResults(Collection collResults)
        {
        Message       msg         = m_msg.copy();
        List<Object>  listPartial = new ArrayList<>();
        for (Object oResult : collResults)
            {
            Message msgPart = (Message) oResult;
            // The first part carrying an error ends the combine: its results are merged into a
            // copy of the message, which is returned without aggregating the remaining parts.
            if (msgPart.getResults().hasError())
                {
                msg.getResults().combine(msgPart.getResults());
                return msg;
                }
            listPartial.add(msgPart.getResults().get(AggregateOperation.AGGREGATE_KEY));
            }
        // Reaching here means no part had an error; the partials keep the iteration order of
        // collResults.
        return setAggregate(msg, ((ParallelAggregatorOperation) msg.getOperation())
                .getParallelAggregator().aggregateResults(listPartial));
        }
    }
