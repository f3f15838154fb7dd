/*
 * Stand-in for the grid's core: com.tangosol.net.SocketAddressProvider, a
 * source of socket addresses to try in turn.
 */
package com.tangosol.net;

import java.net.SocketAddress;

/**
 * A {@link SocketAddressProvider} hands out addresses one at a time; the
 * caller reports whether the last address served ({@link #accept()}) or
 * failed ({@link #reject(Throwable)}).
 */
public interface SocketAddressProvider
    {
    /**
     * Return the next address to try.
     *
     * @return the next address, or null once every address has been tried
     *         since the last one was accepted
     */
    public SocketAddress getNextAddress();

    /**
     * Report that the address last returned was used successfully.
     */
    public void accept();

    /**
     * Report that the address last returned could not be used.
     *
     * @param eCause  the failure, or null
     */
    public void reject(Throwable eCause);
    }
