package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;

import java.util.Set;

/**
 * Runs an EntryAggregator that can't be split on all the entries a
 * transaction sees.
 */
public class CoherenceAggregateProcessor
        extends AbstractProcessor
    {
    /**
     * Create a CoherenceAggregateProcessor.
     *
     * @param msg    the message
     * @param sAddr  the address of the sender
     */
    public CoherenceAggregateProcessor(Message msg, String sAddr)
        {
        super(msg, sAddr);
        }

    @Override
    protected Message run(Set setEntries)
        {
        Message msg = super.run(setEntries);
        return setAggregate(msg, ((AggregateOperation) msg.getOperation()).getEntryAggregator()
                .aggregate(getReadEntries(msg)));
        }
    }
