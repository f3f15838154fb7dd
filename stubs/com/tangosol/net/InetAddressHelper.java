/*
 * Stand-in for the grid's core: com.tangosol.net.InetAddressHelper,
 * the choice of the addresses a remote party can reach a member at.
 */
package com.tangosol.net;

import java.net.Inet4Address;
import java.net.InetAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Address helpers.
 */
public abstract class InetAddressHelper
    {
    /**
     * Return, best first, the addresses among a destination's listen
     * addresses that a source can reach it at. Loopback addresses are kept
     * only when source and destination are both on this machine, link-local
     * ones only then or when the request arrived over a link-local address;
     * wildcard addresses never. First comes the address the request arrived
     * at, then (both local) loopback, then addresses of the same family and
     * kind (site-local or global) as the arrival address, then the same
     * family, then the rest.
     *
     * @param addrAccept   the local address the request arrived at, or null
     * @param fLocalSrc    true if the source is on this machine
     * @param colAddrDest  the destination's listen addresses, or null
     * @param fLocalDest   true if the destination is on this machine
     *
     * @return the reachable addresses, best first; null if colAddrDest is
     *         null
     */
    public static Collection<InetAddress> getRoutableAddresses(InetAddress addrAccept, boolean fLocalSrc,
            Collection<InetAddress> colAddrDest, boolean fLocalDest)
        {
        if (colAddrDest == null)
            {
            return null;
            }

        boolean fSameHost  = fLocalSrc && fLocalDest;
        boolean fLinkLocal = addrAccept != null && addrAccept.isLinkLocalAddress();

        List<InetAddress> listAddr = new ArrayList<>();
        for (InetAddress addr : colAddrDest)
            {
            if (addr == null || addr.isAnyLocalAddress()
                || addr.isLoopbackAddress() && !fSameHost
                || addr.isLinkLocalAddress() && !fSameHost && !fLinkLocal)
                {
                continue;
                }
            listAddr.add(addr);
            }

        listAddr.sort(Comparator.comparingInt(addr -> rank(addr, addrAccept, fSameHost)));
        return listAddr;
        }

    /**
     * Rank an address for {@link #getRoutableAddresses}: the lower the better.
     *
     * @param addr        the address
     * @param addrAccept  the arrival address, or null
     * @param fSameHost   true if source and destination are on this machine
     *
     * @return the rank
     */
    private static int rank(InetAddress addr, InetAddress addrAccept, boolean fSameHost)
        {
        if (addr.equals(addrAccept))
            {
            return 0;
            }
        if (fSameHost && addr.isLoopbackAddress())
            {
            return 1;
            }
        if (addrAccept == null)
            {
            return 4;
            }
        boolean fSameFamily = (addr instanceof Inet4Address) == (addrAccept instanceof Inet4Address);
        if (fSameFamily && addr.isSiteLocalAddress() == addrAccept.isSiteLocalAddress()
            && addr.isLoopbackAddress() == addrAccept.isLoopbackAddress())
            {
            return 2;
            }
        return fSameFamily ? 3 : 4;
        }
    }
