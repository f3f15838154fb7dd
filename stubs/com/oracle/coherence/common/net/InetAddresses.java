/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.InetAddresses,
 * questions about the IP addresses of this machine.
 */
package com.oracle.coherence.common.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Helpers about the addresses of this machine.
 */
public abstract class InetAddresses
    {
    /**
     * Return true if the address is one of this machine's: a loopback or
     * wildcard address, or the address of one of its network interfaces.
     *
     * @param addr  the address
     *
     * @return true if the address is local
     */
    public static boolean isLocalAddress(InetAddress addr)
        {
        if (addr == null)
            {
            return false;
            }
        if (addr.isLoopbackAddress() || addr.isAnyLocalAddress())
            {
            return true;
            }
        try
            {
            return NetworkInterface.getByInetAddress(addr) != null;
            }
        catch (SocketException e)
            {
            return false;
            }
        }

    /**
     * Return the addresses a socket can be bound to on this machine: those of
     * the network interfaces that are up (loopback included).
     *
     * @return the addresses
     */
    public static Collection<InetAddress> getLocalBindableAddresses()
        {
        List<InetAddress> listAddr = new ArrayList<>();
        try
            {
            for (Enumeration<NetworkInterface> enumNic = NetworkInterface.getNetworkInterfaces();
                 enumNic != null && enumNic.hasMoreElements(); )
                {
                NetworkInterface nic = enumNic.nextElement();
                if (nic.isUp())
                    {
                    listAddr.addAll(Collections.list(nic.getInetAddresses()));
                    }
                }
            }
        catch (SocketException e)
            {
            // no interface is readable: only loopback remains
            }
        if (listAddr.isEmpty())
            {
            listAddr.add(InetAddress.getLoopbackAddress());
            }
        return listAddr;
        }
    }
