/*
 * Stand-in for the grid's core: com.tangosol.util.NullFilter. Written from
 * its caller (Operation.INSERT_PREDICATE = NotFilter(NullFilter) "matches all
 * non-null values"): it matches null.
 */
package com.tangosol.util;

/**
 * A Filter that matches null.
 */
public class NullFilter
        implements Filter, java.io.Serializable
    {
    public boolean evaluate(Object o)
        {
        return o == null;
        }
    }
