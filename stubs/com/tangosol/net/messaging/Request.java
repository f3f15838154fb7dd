/*
 * Stand-in for the grid's core: com.tangosol.net.messaging.Request,
 * a Message that expects a Response, tracked by a Status.
 */
package com.tangosol.net.messaging;

/**
 * A Request is a Message answered by a Response carrying its id.
 */
public interface Request
        extends Message
    {
    /**
     * Return the request id.
     *
     * @return the id
     */
    public long getId();

    /**
     * Set the request id.
     *
     * @param lId  the id
     */
    public void setId(long lId);

    /**
     * Return the Status tracking the request.
     *
     * @return the status
     */
    public Status getStatus();

    /**
     * Set the Status tracking the request.
     *
     * @param status  the status
     */
    public void setStatus(Status status);

    /**
     * Return the Response of the request, creating it if needed (at the
     * side that runs the request).
     *
     * @return the response
     */
    public Response ensureResponse();

    // ----- inner interface: Status ----------------------------------------

    /**
     * The Status of a Request sent and awaiting its Response.
     */
    public interface Status
        {
        /**
         * Return true once the request has its response or was cancelled.
         *
         * @return true if closed
         */
        public boolean isClosed();

        /**
         * Cancel the request.
         */
        public void cancel();

        /**
         * Cancel the request with a cause, which a waiting caller receives.
         *
         * @param cause  the cause
         */
        public void cancel(Throwable cause);

        /**
         * Return the request.
         *
         * @return the request
         */
        public Request getRequest();

        /**
         * Return the response, or null if none yet.
         *
         * @return the response
         *
         * @throws RuntimeException the cause if the request was cancelled
         */
        public Response getResponse();

        /**
         * Wait for the response.
         *
         * @return the response
         */
        public Response waitForResponse();

        /**
         * Wait for the response at most the given time.
         *
         * @param cMillis  the longest wait; -1 waits without limit
         *
         * @return the response
         */
        public Response waitForResponse(long cMillis);
        }
    }
