/*
 * Stand-in for the grid's core: com.tangosol.net.RequestTimeoutException.
 */
package com.tangosol.net;

/**
 * Thrown when a request does not complete in time.
 */
public class RequestTimeoutException
        extends RuntimeException
    {
    /**
     * Construct the exception.
     *
     * @param sMsg  the message
     */
    public RequestTimeoutException(String sMsg)
        {
        super(sMsg);
        }

    /**
     * Construct the exception with its cause.
     *
     * @param sMsg   the message
     * @param cause  the cause
     */
    public RequestTimeoutException(String sMsg, Throwable cause)
        {
        super(sMsg, cause);
        }
    }
