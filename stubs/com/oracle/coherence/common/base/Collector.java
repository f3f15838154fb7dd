/*
 * Stand-in for the grid's core: com.oracle.coherence.common.base.Collector,
 * the receiver of a stream of values (here, a message bus's events).
 */
package com.oracle.coherence.common.base;

/**
 * A Collector receives values one by one; {@link #flush} marks the end of a
 * batch.
 *
 * @param <V>  the value type
 */
public interface Collector<V>
    {
    /**
     * Receive a value.
     *
     * @param value  the value
     */
    public void add(V value);

    /**
     * Mark the end of a batch of values.
     */
    public void flush();
    }
