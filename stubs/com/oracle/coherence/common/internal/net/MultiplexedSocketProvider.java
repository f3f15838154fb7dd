/*
 * Stand-in for the grid's core: com.oracle.coherence.common.internal.net.MultiplexedSocketProvider,
 * the provider sharing one TCP port among sub-ports; here only its address mapping.
 */
package com.oracle.coherence.common.internal.net;

import com.oracle.coherence.common.net.InetSocketAddress32;
import com.oracle.coherence.common.net.SocketProvider;

import java.net.InetSocketAddress;

/**
 * The SocketProvider that multiplexes sub-ports over one TCP port. Only the
 * mapping of a 32-bit address to its TCP (transport) address is used here.
 */
public class MultiplexedSocketProvider
        implements SocketProvider
    {
    /**
     * Return the plain TCP address of a 32-bit address: the same IP address
     * and the transport port (the whole port up to 0xFFFF, else its upper 16
     * bits).
     *
     * @param addr  the 32-bit address
     *
     * @return the TCP address
     */
    public static InetSocketAddress getTransportAddress(InetSocketAddress32 addr)
        {
        int nPort = addr.getPort();
        return new InetSocketAddress(addr.getAddress(), nPort > 0xFFFF ? nPort >>> 16 : nPort);
        }
    }
