/*
 * Stand-in for the grid's core: com.tangosol.util.ValueExtractor, which
 * extracts a value from an object.
 */
package com.tangosol.util;

/**
 * Extracts a value from a target object.
 */
public interface ValueExtractor
    {
    /**
     * Extract the value from the passed object.
     *
     * @param oTarget  the object to extract from
     *
     * @return the extracted value
     */
    public Object extract(Object oTarget);
    }
