/*
 * Stand-in for the grid's core: com.tangosol.net.cache.BinaryMemoryCalculator,
 * the size in memory of serialized values.
 */
package com.tangosol.net.cache;

import com.tangosol.util.Binary;

/**
 * Calculates the memory size of a Binary: its bytes.
 */
public class BinaryMemoryCalculator
    {
    /**
     * Return the memory size of the serialized value.
     *
     * @param o  the Binary
     *
     * @return the size in bytes
     */
    public int sizeOf(Object o)
        {
        return ((Binary) o).length();
        }

    // ----- constants ------------------------------------------------------

    /**
     * The shared instance.
     */
    public static final BinaryMemoryCalculator INSTANCE = new BinaryMemoryCalculator();
    }
