package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;

/**
 * A step of the storage-side work on a message.
 */
public interface Component
    {
    /**
     * Apply the step to the message's entries.
     *
     * @param msg  the message
     *
     * @return the message, with the step's results added
     */
    public Message invoke(Message msg);
    }
