/*
 * Stand-in for the grid's core: com.tangosol.util.LongArray, an array of
 * objects indexed by long. Only the members this project calls.
 */
package com.tangosol.util;

/**
 * A sparse array of objects indexed by long.
 */
public interface LongArray
    {
    /**
     * Return the value at the index, or null.
     *
     * @param lIndex  the index
     *
     * @return the value
     */
    public Object get(long lIndex);

    /**
     * Store the value at the index.
     *
     * @param lIndex  the index
     * @param oValue  the value
     *
     * @return the previous value
     */
    public Object set(long lIndex, Object oValue);

    /**
     * Store the value at the index after the last one in use (0 if empty).
     *
     * @param oValue  the value
     *
     * @return the index used
     */
    public long add(Object oValue);

    /**
     * Return true if the index holds a value (null counts).
     *
     * @param lIndex  the index
     *
     * @return true if the index is in use
     */
    public boolean exists(long lIndex);

    /**
     * Return the lowest index holding the value, or -1.
     *
     * @param oValue  the value
     *
     * @return the index, or -1
     */
    public long indexOf(Object oValue);
    }
