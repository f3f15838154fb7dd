/*
 * Stand-in for the grid's core: com.tangosol.util.BinaryEntry, an entry
 * that also gives its key in serialized form.
 */
package com.tangosol.util;

/**
 * An InvocableMap.Entry that also gives its serialized key.
 */
public interface BinaryEntry
        extends InvocableMap.Entry
    {
    /**
     * Return the key in serialized form.
     *
     * @return the serialized key
     */
    public Binary getBinaryKey();
    }
