/*
 * Stand-in for the grid's core: com.tangosol.net.messaging.Response,
 * the Message answering a Request: a result or a failure.
 */
package com.tangosol.net.messaging;

/**
 * A Response answers the Request of the same id with a result, or a failure
 * whose result describes it.
 */
public interface Response
        extends Message
    {
    /**
     * Return the id of the request answered.
     *
     * @return the request id
     */
    public long getRequestId();

    /**
     * Set the id of the request answered.
     *
     * @param lId  the request id
     */
    public void setRequestId(long lId);

    /**
     * Return true if the request failed.
     *
     * @return true on failure
     */
    public boolean isFailure();

    /**
     * Set whether the request failed.
     *
     * @param fFailure  true on failure
     */
    public void setFailure(boolean fFailure);

    /**
     * Return the result (on failure, its description).
     *
     * @return the result
     */
    public Object getResult();

    /**
     * Set the result.
     *
     * @param oResult  the result
     */
    public void setResult(Object oResult);
    }
