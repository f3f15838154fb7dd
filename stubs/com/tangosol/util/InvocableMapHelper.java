/*
 * Stand-in for the grid's core: com.tangosol.util.InvocableMapHelper, how
 * filters and extractors apply to an entry.
 */
package com.tangosol.util;

import com.tangosol.util.extractor.AbstractExtractor;
import com.tangosol.util.filter.EntryFilter;

import java.util.Map;

/**
 * Helpers that apply filters and extractors to entries.
 */
public abstract class InvocableMapHelper
    {
    /**
     * Evaluate the filter against the entry: an EntryFilter sees the entry,
     * any other filter the value.
     *
     * @param filter  the filter
     * @param entry   the entry
     *
     * @return the result of the filter
     */
    public static boolean evaluateEntry(Filter filter, Map.Entry entry)
        {
        return filter instanceof EntryFilter
               ? ((EntryFilter) filter).evaluateEntry(entry)
               : filter.evaluate(entry.getValue());
        }

    /**
     * Extract from the entry: an AbstractExtractor chooses key or value,
     * any other extractor reads the value.
     *
     * @param extractor  the extractor
     * @param entry      the entry
     *
     * @return the extracted value
     */
    public static Object extractFromEntry(ValueExtractor extractor, Map.Entry entry)
        {
        return extractor instanceof AbstractExtractor
               ? ((AbstractExtractor) extractor).extractFromEntry(entry)
               : extractor.extract(entry.getValue());
        }

    /**
     * Update the entry's value through the updater: the value is updated in
     * place and set back.
     *
     * @param updater  the updater
     * @param entry    the entry
     * @param oValue   the value to update with
     */
    public static void updateEntry(ValueUpdater updater, InvocableMap.Entry entry, Object oValue)
        {
        Object oTarget = entry.getValue();
        updater.update(oTarget, oValue);
        entry.setValue(oTarget);
        }
    }
