/*
 * Stand-in for the grid's core: com.oracle.coherence.common.base.Disposable,
 * an object that holds resources until it is disposed.
 */
package com.oracle.coherence.common.base;

/**
 * A Disposable holds resources that {@link #dispose} gives back.
 */
public interface Disposable
    {
    /**
     * Release the resources held by this object; it is not used afterwards.
     */
    public void dispose();
    }
