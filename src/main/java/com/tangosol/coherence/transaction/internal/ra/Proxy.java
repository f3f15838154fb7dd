package com.tangosol.coherence.transaction.internal.ra;

/**
 * This is implemented by handles that must run intercept before forwarding each call to the object
 * returned by getDelegate.
 */
public interface Proxy
    {
    /**
     * Handle any interception required to my proxy.
     */
    public void intercept();

    /**
     * Return the delegate.
     * @return the delegate.
     */
    public Object getDelegate();
    }
