/*
 * Carries an entry aggregator inside a transactional operation and merges the partial results it
 * produces. The aggregator lives in one field that both the ExternalizableLite path and the POF
 * path write and read after the superclass state, so it travels with the operation.
 * getParallelAggregator exposes the operation as its own combiner only when the aggregator is
 * streaming or parallel-aware, and aggregateResults then picks the matching way to merge. getTable
 * resolves the values table from the schema using the table name and the context class loader.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * An operation that invokes an {@link InvocableMap.EntryAggregator} on the
 * entries of a transactional cache.
 */
public class AggregateOperation
        extends AbstractOperation implements ParallelAggregatorOperation {

    /**
     * Null until setEntryAggregator or one of the readExternal methods fills it; merging, the
     * parallel check and both serialization paths all read this field.
     */
    private InvocableMap.EntryAggregator m_entryAggregator;

    /**
     * A well-known key used by aggregate operations.
     */
    public static final Object AGGREGATE_KEY = "AGGREGATE_KEY";

    /**
     * Zero-parameter constructor
     * NOTE: needed for serialization.
     */
    public AggregateOperation()
            {
            super();
            }

    /**
     * Create an AggregateOperation for the given service.
     *
     * @param sServiceName  the service name
     */
    public AggregateOperation(String sServiceName)
            {
            super(sServiceName);
            }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeferrable() {return false;}

    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public NamedCache getTable()
        {
        return getSchema().getValuesTableByName(getTableName(),
                                                getContextClassLoader()
                                                    );
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Operation.Id getId() { return Operation.Id.Aggregate; }

    /**
     * Set the entry aggregator.
     *
     * @param aggregator  the aggregator to execute
     */
    public void setEntryAggregator(InvocableMap.EntryAggregator aggregator) {
        m_entryAggregator = aggregator;
    }

    /**
     * Get the entry aggregator.
     *
     * @return the aggregator to execute
     */
    public InvocableMap.EntryAggregator getEntryAggregator()
        {
        return m_entryAggregator;
        }

    @Override
    @SuppressWarnings("unchecked")
    public Object aggregateResults(Collection collResults) {
        InvocableMap.EntryAggregator aggregator = m_entryAggregator;

        // Streaming aggregators are tested first, so an aggregator that is both streaming and
        // parallel-aware takes this branch.
        if (aggregator instanceof InvocableMap.StreamingAggregator)
            {
            // supply() yields the aggregator instance that accumulates the partials; each element
            // of collResults is combined into it in iteration order, and finalizeResult turns the
            // accumulated state into the returned value.
            InvocableMap.StreamingAggregator streaming = ((InvocableMap.StreamingAggregator) aggregator)
                    .supply();

            collResults.forEach(result -> {
                streaming.combine(result);
            });

            return streaming.finalizeResult();
            }
        else
            {
            // Every other aggregator is cast to ParallelAwareAggregator and given the whole
            // collection to merge in one call; getParallelAggregator offers this operation only
            // for these two kinds.
            return ((InvocableMap.ParallelAwareAggregator) aggregator)
                    .aggregateResults(collResults);
            }
        }

    @Override
    public ParallelAggregatorOperation getParallelAggregator() {

        InvocableMap.EntryAggregator agg = m_entryAggregator;
        // A null return tells the caller that this operation offers no way to combine partial
        // results for the current aggregator.
        if ((agg instanceof InvocableMap.StreamingAggregator)
                || (agg instanceof InvocableMap.ParallelAwareAggregator)) {
            return this;
        } else {
            return null;
        }

    }

    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(DataInput in)
            throws IOException {
        // Superclass fields are read first, mirroring writeExternal(DataOutput), so the aggregator
        // is the last value in the stream.
        super.readExternal(in);

        m_entryAggregator = (InvocableMap.EntryAggregator) ExternalizableHelper
                .readObject(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(DataOutput out)
            throws IOException {
        super.writeExternal(out);

        ExternalizableHelper.writeObject(out, m_entryAggregator);
    }

    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(PofReader in)
            throws IOException {
        super.readExternal(in);

        // Index 10 must match the index used by writeExternal(PofWriter) and must not collide with
        // any index the superclass reads or writes.
        m_entryAggregator = (InvocableMap.EntryAggregator) in.readObject(10);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(PofWriter out)
            throws IOException {
        super.writeExternal(out);

        out.writeObject(10, m_entryAggregator);
    }

    }
