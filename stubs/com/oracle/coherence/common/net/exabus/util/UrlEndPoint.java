/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.exabus.util.UrlEndPoint,
 * an EndPoint named "protocol://address:port".
 */
package com.oracle.coherence.common.net.exabus.util;

import com.oracle.coherence.common.net.exabus.EndPoint;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * An EndPoint of a protocol and a resolved socket address; its canonical name
 * is "protocol://ip:port" (an IPv6 address in brackets). Two UrlEndPoints are
 * equal when their protocols and addresses are.
 */
public class UrlEndPoint
        implements EndPoint
    {
    /**
     * Construct a UrlEndPoint.
     *
     * @param sProtocol  the protocol, e.g. "tmb"
     * @param addr       the resolved socket address
     */
    public UrlEndPoint(String sProtocol, InetSocketAddress addr)
        {
        if (addr.isUnresolved())
            {
            throw new IllegalArgumentException("unresolved address: " + addr);
            }
        InetAddress ip    = addr.getAddress();
        String      sHost = ip.getHostAddress();

        f_sProtocol = sProtocol;
        f_addr      = addr;
        f_sName     = sProtocol + "://" + (ip instanceof Inet6Address ? '[' + sHost + ']' : sHost)
                      + ':' + addr.getPort();
        }

    /**
     * Parse and resolve a name "protocol://host:port" (an IPv6 host in
     * brackets).
     *
     * @param sName  the name
     *
     * @return the EndPoint
     *
     * @throws IllegalArgumentException if the name is malformed or its host
     *         unknown
     */
    public static UrlEndPoint resolve(String sName)
        {
        int of = sName == null ? -1 : sName.indexOf("://");
        if (of <= 0)
            {
            throw new IllegalArgumentException("not an EndPoint name: " + sName);
            }
        String sProtocol = sName.substring(0, of);
        String sAddr     = sName.substring(of + 3);
        String sHost;
        String sPort;
        if (sAddr.startsWith("["))
            {
            int ofEnd = sAddr.indexOf("]:");
            if (ofEnd < 0)
                {
                throw new IllegalArgumentException("not an EndPoint name: " + sName);
                }
            sHost = sAddr.substring(1, ofEnd);
            sPort = sAddr.substring(ofEnd + 2);
            }
        else
            {
            int ofColon = sAddr.lastIndexOf(':');
            if (ofColon <= 0)
                {
                throw new IllegalArgumentException("not an EndPoint name: " + sName);
                }
            sHost = sAddr.substring(0, ofColon);
            sPort = sAddr.substring(ofColon + 1);
            }
        try
            {
            int nPort = Integer.parseInt(sPort);
            return new UrlEndPoint(sProtocol, new InetSocketAddress(InetAddress.getByName(sHost), nPort));
            }
        catch (NumberFormatException | UnknownHostException e)
            {
            throw new IllegalArgumentException("not an EndPoint name: " + sName, e);
            }
        }

    /**
     * Return the protocol.
     *
     * @return the protocol
     */
    public String getProtocol()
        {
        return f_sProtocol;
        }

    /**
     * Return the socket address.
     *
     * @return the address
     */
    public InetSocketAddress getAddress()
        {
        return f_addr;
        }

    // ----- EndPoint interface ---------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String getCanonicalName()
        {
        return f_sName;
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        return o instanceof UrlEndPoint && ((UrlEndPoint) o).f_sName.equals(f_sName);
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        return f_sName.hashCode();
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return f_sName;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The protocol.
     */
    private final String f_sProtocol;

    /**
     * The socket address.
     */
    private final InetSocketAddress f_addr;

    /**
     * The canonical name.
     */
    private final String f_sName;
    }
