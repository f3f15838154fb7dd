package com.tangosol.coherence.transaction.internal.storage;

/**
 * Reads and writes the versions held in the values table.
 */
public interface Storage
    {
    /**
     * The value of a deleted or absent entry.
     */
    public static final Object NIL = Nil.NIL;

    /**
     * Read a version.
     *
     * @param tableInfo  the table
     * @param oKey       the XidSyntheticKey of the version
     * @param loader     the class loader, or null for the service's
     *
     * @return the value, or NIL
     */
    public Object read(TableInfo tableInfo, Object oKey, ClassLoader loader);

    /**
     * Write a version.
     *
     * @param tableInfo  the table
     * @param key        the XidSyntheticKey of the version
     * @param oValue     the value, or NIL for a delete
     */
    public void write(TableInfo tableInfo, XidSyntheticKey key, Object oValue);

    /**
     * Drop a version.
     *
     * @param tableInfo  the table
     * @param key        the XidSyntheticKey of the version
     */
    public void remove(TableInfo tableInfo, XidSyntheticKey key);

    /**
     * The type of {@link #NIL}.
     */
    public enum Nil {NIL}
    }
