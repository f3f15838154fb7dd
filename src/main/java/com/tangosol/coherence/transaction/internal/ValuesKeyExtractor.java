package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.util.MapIndex;
import com.tangosol.util.extractor.AbstractExtractor;

/**
 * Extracts the key (an XidSyntheticKey) of a values cache entry; an index on
 * it maps the stored form of a key to the XidSyntheticKey.
 */
public class ValuesKeyExtractor
        extends AbstractExtractor
    {
    /**
     * Create a ValuesKeyExtractor.
     */
    public ValuesKeyExtractor()
        {
        m_nTarget = KEY;
        }

    @Override
    public Object extract(Object oTarget)
        {
        return oTarget;
        }

    /**
     * Return the index on this extractor of the values cache of a table.
     *
     * @param tableInfo  the table
     *
     * @return the index, or null if there is none
     */
    public static MapIndex getIndex(TableInfo tableInfo)
        {
        return new Schema(tableInfo.getServiceName()).getService().getBackingMapManager().getContext()
                .getIndexMap(Schema.getPhysicalValuesTableName(tableInfo.getTableName())).get(INSTANCE);
        }

    public boolean equals(Object o)
        {
        return o instanceof ValuesKeyExtractor;
        }

    public int hashCode()
        {
        return 17;
        }

    /**
     * The ValuesKeyExtractor.
     */
    public static final ValuesKeyExtractor INSTANCE = new ValuesKeyExtractor();
    }
