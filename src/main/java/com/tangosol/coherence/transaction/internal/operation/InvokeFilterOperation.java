package com.tangosol.coherence.transaction.internal.operation;

/**
 * Runs an EntryProcessor on the entries the transaction sees that match the predicate.
 */
public class InvokeFilterOperation
        extends InvokeOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public InvokeFilterOperation()
        {
        }

    /**
     * Create an InvokeFilterOperation.
     *
     * @param sServiceName  the service name
     */
    public InvokeFilterOperation(String sServiceName)
        {
        super(sServiceName);
        }

    @Override
    public Id getId()
        {
        return Id.InvokeFilter;
        }
    }
