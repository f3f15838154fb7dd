/*
 * Stand-in for the grid's core: com.oracle.coherence.common.base.Continuation,
 * the step run once an operation has a result.
 */
package com.oracle.coherence.common.base;

/**
 * A Continuation carries on with the result of an operation.
 *
 * @param <R>  the result type
 */
public interface Continuation<R>
    {
    /**
     * Carry on with the result.
     *
     * @param r  the result (may be null)
     */
    public void proceed(R r);
    }
