/*
 * Stand-in for the grid's core: the cluster member component
 * (com.tangosol.coherence.component.net.Member), here just an id.
 */
package com.tangosol.coherence.component.net;

import java.io.Serializable;

import java.net.InetAddress;

/**
 * A cluster member, known by its id.
 */
public class Member
        implements com.tangosol.net.Member, Serializable
    {
    /**
     * Construct the member of the id.
     *
     * @param nId  the member id
     */
    public Member(int nId)
        {
        this(nId, null, null);
        }

    /**
     * Construct the member of the id, on the address, in the cluster.
     *
     * @param nId           the member id
     * @param address       the address of the member's machine
     * @param sClusterName  the name of its cluster
     */
    public Member(int nId, InetAddress address, String sClusterName)
        {
        m_nId          = nId;
        m_address      = address;
        m_sClusterName = sClusterName;
        }

    public int getId()
        {
        return m_nId;
        }

    public InetAddress getAddress()
        {
        return m_address;
        }

    public String getClusterName()
        {
        return m_sClusterName;
        }

    @Override
    public boolean equals(Object o)
        {
        return o instanceof Member && ((Member) o).m_nId == m_nId;
        }

    @Override
    public int hashCode()
        {
        return m_nId;
        }

    @Override
    public String toString()
        {
        // Only the id is printed in this stub; the grid's real Member also prints its timestamp,
        // address, machine, location and role.
        return "Member(Id=" + m_nId + ")";
        }

    // ----- data members ---------------------------------------------------

    /**
     * The member id.
     */
    private final int m_nId;

    /**
     * The address of the member's machine.
     */
    private final InetAddress m_address;

    /**
     * The name of the member's cluster.
     */
    private final String m_sClusterName;
    }
