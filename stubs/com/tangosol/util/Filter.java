/*
 * Stand-in for the grid's core: com.tangosol.util.Filter, a predicate.
 */
package com.tangosol.util;

/**
 * A predicate over an object (a value, or a MapEvent for listeners).
 */
public interface Filter
    {
    /**
     * Apply the test to the object.
     *
     * @param o  the object to test
     *
     * @return true if the test passes
     */
    public boolean evaluate(Object o);
    }
