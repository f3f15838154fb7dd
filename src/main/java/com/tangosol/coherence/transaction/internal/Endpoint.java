package com.tangosol.coherence.transaction.internal;

/**
 * Where messages of the transaction framework are sent.
 */
public interface Endpoint
    {
    /**
     * @return the address of the endpoint
     */
    public String getAddress();
    }
