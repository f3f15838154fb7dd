/*
 * Stand-in for the grid's core: com.tangosol.net.AddressProvider, a
 * SocketAddressProvider of internet socket addresses.
 */
package com.tangosol.net;

import java.net.InetSocketAddress;

/**
 * A {@link SocketAddressProvider} whose addresses are
 * {@link InetSocketAddress}es.
 */
public interface AddressProvider
        extends SocketAddressProvider
    {
    /**
     * {@inheritDoc}
     */
    @Override
    public InetSocketAddress getNextAddress();
    }
