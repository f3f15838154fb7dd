/*
 * Stand-in for the grid's core: com.tangosol.util.WrapperException, a
 * RuntimeException that wraps a checked exception.
 */
package com.tangosol.util;

/**
 * A RuntimeException that wraps another exception.
 */
public class WrapperException
        extends RuntimeException
    {
    /**
     * Wrap the given exception.
     *
     * @param e  the exception to wrap
     */
    public WrapperException(Throwable e)
        {
        super(e == null ? null : e.toString(), e);
        }

    /**
     * Wrap the given exception with a message.
     *
     * @param e     the exception to wrap
     * @param sMsg  the message
     */
    public WrapperException(Throwable e, String sMsg)
        {
        super(sMsg, e);
        }
    }
