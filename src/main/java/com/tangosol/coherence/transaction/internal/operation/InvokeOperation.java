/*
 * Wraps an EntryProcessor supplied by the caller as a mutating operation and hands each entry to
 * it, returning whatever that processor returns. The constructor registers no keys itself and sets
 * no processor. setEntryProcessor has to be called before process runs, or before the operation is
 * serialized, for the processor to be used or to travel with it. The processor is written after
 * the superclass state in both the ExternalizableLite and POF forms.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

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
        // The processor is written along with the operation, so it has to be serializable in
        // whichever format carries the operation.
        m_processor = processor;
        }

    @Override
    public Id getId()
        {
        return Id.Invoke;
        }

    public Object process(InvocableMap.Entry entry)
        {
        // The result and any exception come straight from the wrapped processor; this class adds
        // no validation of its own.
        return m_processor.process(entry);
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);
        // Reads in the order writeExternal wrote: superclass state, then the processor.
        m_processor = (InvocableMap.EntryProcessor) ExternalizableHelper.readObject(in);
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);
        ExternalizableHelper.writeObject(out, m_processor);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        super.readExternal(in);
        // POF index 10 mirrors the index in the POF writeExternal.
        m_processor = (InvocableMap.EntryProcessor) in.readObject(10);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        super.writeExternal(out);
        out.writeObject(10, m_processor);
        }

    /**
     * The EntryProcessor.
     */
    private InvocableMap.EntryProcessor m_processor;
    }
