/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.InetSocketAddress32,
 * a socket address whose port has 32 bits (a transport port and a sub-port).
 */
package com.oracle.coherence.common.net;

import java.net.InetAddress;
import java.net.SocketAddress;

import java.util.Objects;

/**
 * A socket address with a 32-bit port. A port up to 0xFFFF is a plain TCP
 * port; a larger one carries the TCP (transport) port in its upper 16 bits
 * and a sub-port, multiplexed over that TCP port, in its lower 16 bits.
 */
public class InetSocketAddress32
        extends SocketAddress
    {
    /**
     * Construct an InetSocketAddress32.
     *
     * @param addr   the IP address
     * @param nPort  the 32-bit port
     */
    public InetSocketAddress32(InetAddress addr, int nPort)
        {
        f_addr  = addr;
        f_nPort = nPort;
        }

    /**
     * Return the IP address.
     *
     * @return the address
     */
    public InetAddress getAddress()
        {
        return f_addr;
        }

    /**
     * Return the 32-bit port.
     *
     * @return the port
     */
    public int getPort()
        {
        return f_nPort;
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        return o instanceof InetSocketAddress32
               && ((InetSocketAddress32) o).f_nPort == f_nPort
               && Objects.equals(((InetSocketAddress32) o).f_addr, f_addr);
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        return Objects.hashCode(f_addr) * 31 + f_nPort;
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return (f_addr == null ? "*" : f_addr.getHostAddress()) + ':'
               + (f_nPort > 0xFFFF ? (f_nPort >>> 16) + "." + (f_nPort & 0xFFFF) : String.valueOf(f_nPort));
        }

    // ----- data members ---------------------------------------------------

    /**
     * The IP address.
     */
    private final InetAddress f_addr;

    /**
     * The 32-bit port.
     */
    private final int f_nPort;

    private static final long serialVersionUID = 1L;
    }
