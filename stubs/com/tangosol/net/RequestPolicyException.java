/*
 * Stand-in for the grid's core: com.tangosol.net.RequestPolicyException.
 */
package com.tangosol.net;

/**
 * Thrown when a request is refused by the policy of the service (e.g. it is suspended).
 */
public class RequestPolicyException
        extends RuntimeException
    {
    }
