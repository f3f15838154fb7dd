package com.tangosol.coherence.transaction.internal.operation;

/**
 * A read of the values visible to the transaction for a set of keys.
 */
public class FetchOperation
        extends AbstractOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public FetchOperation()
        {
        }

    /**
     * Create a FetchOperation for a service.
     *
     * @param sServiceName  the service name
     */
    public FetchOperation(String sServiceName)
        {
        super(sServiceName);
        }

    @Override
    public Id getId()
        {
        return Id.Fetch;
        }
    }
