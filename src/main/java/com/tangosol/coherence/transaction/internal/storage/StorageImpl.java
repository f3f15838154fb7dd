package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.net.NamedCache;

/**
 * A {@link Storage} on the values table of the logical table.
 */
public class StorageImpl
        implements Storage
    {
    public Object read(TableInfo tableInfo, Object oKey, ClassLoader loader)
        {
        Object oValue = getValues(tableInfo, loader).get(oKey);
        return oValue == null ? NIL : oValue;
        }

    public void write(TableInfo tableInfo, XidSyntheticKey key, Object oValue)
        {
        getValues(tableInfo, null).put(key, oValue == null ? NIL : oValue);
        }

    public void remove(TableInfo tableInfo, XidSyntheticKey key)
        {
        getValues(tableInfo, null).remove(key);
        }

    /**
     * Return the values table.
     *
     * @param tableInfo  the table
     * @param loader     the class loader, or null
     *
     * @return the values table
     */
    protected NamedCache getValues(TableInfo tableInfo, ClassLoader loader)
        {
        Schema schema = new Schema(tableInfo.getServiceName());
        return schema.getValuesTableByName(tableInfo.getTableName(),
                loader == null ? schema.getService().getContextClassLoader() : loader);
        }
    }
