package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.util.InvocableMap;

/**
 * Runs an EntryProcessor on entries by key.
 */
public class InvokeOperation
        extends MutatingOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public InvokeOperation()
        {
        }

    /**
     * Create an InvokeOperation.
     *
     * @param sServiceName  the service name
     */
    public InvokeOperation(String sServiceName)
        {
        super(sServiceName);
        }

    /**
     * @param processor  the EntryProcessor
     */
    public void setEntryProcessor(InvocableMap.EntryProcessor processor)
        {
        m_processor = processor;
        }

    @Override
    public Id getId()
        {
        return Id.Invoke;
        }

    public Object process(InvocableMap.Entry entry)
        {
        return m_processor.process(entry);
        }

    /**
     * The EntryProcessor.
     */
    private InvocableMap.EntryProcessor m_processor;
    }
