/*
 * Stand-in for the grid's core: com.tangosol.util.aggregator.AbstractAggregator,
 * the base of streaming aggregators written as init / process / finalizeResult
 * with a flag for the final (combining) stage.
 */
package com.tangosol.util.aggregator;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A StreamingAggregator that accumulates extracted values into a part
 * (fFinal false) and combines the parts' results (fFinal true).
 */
public abstract class AbstractAggregator
        extends ExternalizableHelper
        implements InvocableMap.StreamingAggregator, ExternalizableLite, PortableObject
    {
    /**
     * Default constructor (for deserialization).
     */
    public AbstractAggregator()
        {
        }

    /**
     * Construct an aggregator of the values the extractor takes.
     *
     * @param extractor  the extractor
     */
    public AbstractAggregator(ValueExtractor extractor)
        {
        m_extractor = extractor;
        }

    // ----- subclass contract ----------------------------------------------

    /**
     * Initialize the state of a part (fFinal false) or of the final stage.
     *
     * @param fFinal  true for the final stage
     */
    protected abstract void init(boolean fFinal);

    /**
     * Process an extracted value (part) or a partial result (final stage).
     *
     * @param o       the value or partial result
     * @param fFinal  true for the final stage
     */
    protected abstract void process(Object o, boolean fFinal);

    /**
     * Return the partial result (part) or the final result.
     *
     * @param fFinal  true for the final stage
     *
     * @return the result
     */
    protected abstract Object finalizeResult(boolean fFinal);

    /**
     * Process an entry of a part: by default its extracted value.
     *
     * @param entry  the entry
     */
    protected void processEntry(InvocableMap.Entry entry)
        {
        process(entry.extract(m_extractor), false);
        }

    // ----- StreamingAggregator interface ----------------------------------

    public boolean accumulate(InvocableMap.Entry entry)
        {
        ensureInit(false);
        processEntry(entry);
        return true;
        }

    public Object getPartialResult()
        {
        ensureInit(false);
        return finalizeResult(false);
        }

    public boolean combine(Object oPartial)
        {
        ensureInit(true);
        process(oPartial, true);
        return true;
        }

    public Object finalizeResult()
        {
        ensureInit(true);
        return finalizeResult(true);
        }

    // ----- ExternalizableLite and PortableObject --------------------------

    public void readExternal(DataInput in)
            throws IOException
        {
        m_extractor = (ValueExtractor) readObject(in);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        writeObject(out, m_extractor);
        }

    public void readExternal(PofReader in)
            throws IOException
        {
        m_extractor = (ValueExtractor) in.readObject(0);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(0, m_extractor);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Call init once, for the stage this instance is used in.
     *
     * @param fFinal  true for the final stage
     */
    private void ensureInit(boolean fFinal)
        {
        if (!m_fInit)
            {
            init(fFinal);
            m_fInit = true;
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The extractor.
     */
    protected ValueExtractor m_extractor;

    /**
     * True once init has run.
     */
    private transient boolean m_fInit;
    }
