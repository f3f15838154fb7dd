package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;

/**
 * A stage that routes a message towards storage and returns the answer.
 */
public interface RouterConcern
    {
    /**
     * Route a message.
     *
     * @param msg  the message
     *
     * @return the answering message
     */
    public Message apply(Message msg);
    }
