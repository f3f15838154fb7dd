/*
 * Stand-in for the grid's core: com.tangosol.util.filter.ExtractorFilter,
 * the base of the filters that test an extracted value.
 */
package com.tangosol.util.filter;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * A Filter that tests the value its extractor takes from the target.
 */
public abstract class ExtractorFilter
        implements EntryFilter, ExternalizableLite, PortableObject
    {
    /**
     * Default constructor (for deserialization).
     */
    public ExtractorFilter()
        {
        }

    /**
     * Construct a filter on the extracted value.
     *
     * @param extractor  the extractor
     */
    public ExtractorFilter(ValueExtractor extractor)
        {
        m_extractor = extractor;
        }

    /**
     * Test the extracted value.
     *
     * @param oExtracted  the extracted value
     *
     * @return true if the test passes
     */
    protected abstract boolean evaluateExtracted(Object oExtracted);

    public boolean evaluate(Object o)
        {
        return evaluateExtracted(m_extractor.extract(o));
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return evaluateExtracted(InvocableMapHelper.extractFromEntry(m_extractor, entry));
        }

    public void readExternal(DataInput in)
            throws IOException
        {
        m_extractor = (ValueExtractor) ExternalizableHelper.readObject(in);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_extractor);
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

    // ----- data members ---------------------------------------------------

    /**
     * The extractor.
     */
    protected ValueExtractor m_extractor;
    }
