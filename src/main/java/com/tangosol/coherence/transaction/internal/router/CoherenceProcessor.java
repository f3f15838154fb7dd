package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;

/**
 * Runs a read or write operation on entries of the storage members.
 */
public class CoherenceProcessor
        extends AbstractProcessor
    {
    /**
     * Create a CoherenceProcessor.
     *
     * @param msg    the message
     * @param sAddr  the address of the sender
     */
    public CoherenceProcessor(Message msg, String sAddr)
        {
        super(msg, sAddr);
        }
    }
