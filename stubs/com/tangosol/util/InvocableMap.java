/*
 * Stand-in for the grid's core: com.tangosol.util.InvocableMap, a Map whose
 * entries are processed and aggregated where they are stored.
 */
package com.tangosol.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map that runs EntryProcessors and EntryAggregators against its entries.
 */
public interface InvocableMap
        extends Map
    {
    /**
     * Run the processor against the entry of the key, which need not exist.
     *
     * @param oKey   the key
     * @param agent  the processor
     *
     * @return the result of the processor
     */
    public Object invoke(Object oKey, EntryProcessor agent);

    /**
     * Run the processor against the entries of the keys, existing or not.
     *
     * @param collKeys  the keys
     * @param agent     the processor
     *
     * @return the results by key
     */
    public Map invokeAll(Collection collKeys, EntryProcessor agent);

    /**
     * Run the processor against the existing entries the filter matches.
     *
     * @param filter  the filter
     * @param agent   the processor
     *
     * @return the results by key
     */
    public Map invokeAll(Filter filter, EntryProcessor agent);

    /**
     * Aggregate the existing entries of the keys.
     *
     * @param collKeys  the keys
     * @param agent     the aggregator
     *
     * @return the aggregation result
     */
    public Object aggregate(Collection collKeys, EntryAggregator agent);

    /**
     * Aggregate the existing entries the filter matches.
     *
     * @param filter  the filter
     * @param agent   the aggregator
     *
     * @return the aggregation result
     */
    public Object aggregate(Filter filter, EntryAggregator agent);

    // ----- inner interface: Entry -----------------------------------------

    /**
     * An entry of an InvocableMap, present or not.
     */
    public interface Entry<K, V>
            extends Map.Entry<K, V>
        {
        /**
         * Return true if the entry exists in the map.
         *
         * @return true if present
         */
        public boolean isPresent();

        /**
         * Remove the entry from the map.
         *
         * @param fSynthetic  true if the removal is not a client's change
         */
        public void remove(boolean fSynthetic);

        /**
         * Extract a value from the entry; a key extractor reads the key.
         *
         * @param extractor  the extractor
         *
         * @return the extracted value
         */
        public default Object extract(ValueExtractor extractor)
            {
            return InvocableMapHelper.extractFromEntry(extractor, this);
            }
        }

    // ----- inner interface: EntryProcessor --------------------------------

    /**
     * An agent that processes entries where they are stored.
     */
    public interface EntryProcessor
            extends Serializable
        {
        /**
         * Process an entry.
         *
         * @param entry  the entry
         *
         * @return the result
         */
        public Object process(Entry entry);

        /**
         * Process a set of entries.
         *
         * @param setEntries  the entries
         *
         * @return the results by key
         */
        public default Map processAll(Set setEntries)
            {
            Map mapResults = new HashMap();
            // This stub leaves every entry in the set after processing it. Coherence's default
            // removes each entry once processed, and if processAll throws, only the entries
            // already removed count as processed.
            for (Object oEntry : setEntries)
                {
                Entry entry = (Entry) oEntry;
                mapResults.put(entry.getKey(), process(entry));
                }
            return mapResults;
            }
        }

    // ----- inner interface: EntryAggregator -------------------------------

    /**
     * An agent that aggregates a set of entries.
     */
    public interface EntryAggregator
            extends Serializable
        {
        /**
         * Aggregate the entries.
         *
         * @param setEntries  the entries
         *
         * @return the result
         */
        public Object aggregate(Set setEntries);
        }

    // ----- inner interface: StreamingAggregator ---------------------------

    /**
     * An aggregator that accumulates entries into parts (per member) and
     * combines the partial results into the final one.
     */
    public interface StreamingAggregator
            extends EntryAggregator
        {
        /**
         * Return a fresh copy of this aggregator.
         *
         * @return the copy
         */
        public StreamingAggregator supply();

        /**
         * Accumulate an entry.
         *
         * @param entry  the entry
         *
         * @return false to stop accumulating
         */
        public boolean accumulate(Entry entry);

        /**
         * Combine a partial result.
         *
         * @param oPartial  the partial result
         *
         * @return false to stop combining
         */
        public boolean combine(Object oPartial);

        /**
         * Return the partial result of the accumulated entries.
         *
         * @return the partial result
         */
        public Object getPartialResult();

        /**
         * Return the final result of the combined parts.
         *
         * @return the result
         */
        public Object finalizeResult();

        /**
         * Return the characteristics (PARALLEL, CONCURRENT) of this aggregator.
         *
         * @return the characteristics bits
         */
        public default int characteristics()
            {
            return PARALLEL;
            }

        /**
         * Aggregate the entries as one part, then combine that part into
         * the final result.
         *
         * @param setEntries  the entries
         *
         * @return the final result
         */
        public default Object aggregate(Set setEntries)
            {
            StreamingAggregator part = supply();
            for (Object oEntry : setEntries)
                {
                if (!part.accumulate((Entry) oEntry))
                    {
                    break;
                    }
                }
            StreamingAggregator aggFinal = supply();
            aggFinal.combine(part.getPartialResult());
            return aggFinal.finalizeResult();
            }

        /**
         * The aggregator runs in parts, one per member, then combines them.
         */
        public static final int PARALLEL = 0x01;

        /**
         * The parts of a member may be aggregated concurrently.
         */
        public static final int CONCURRENT = 0x02;
        }

    // ----- inner interface: ParallelAwareAggregator -----------------------

    /**
     * An aggregator that runs a parallel part per member and then
     * aggregates the results of the parts.
     */
    public interface ParallelAwareAggregator
            extends EntryAggregator
        {
        /**
         * Return the aggregator run on each member.
         *
         * @return the parallel part
         */
        public EntryAggregator getParallelAggregator();

        /**
         * Aggregate the results of the parallel parts.
         *
         * @param collResults  the results of the parts
         *
         * @return the final result
         */
        public Object aggregateResults(Collection collResults);
        }
    }
