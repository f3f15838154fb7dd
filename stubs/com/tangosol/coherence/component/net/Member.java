/*
 * Stand-in for the grid's core: the cluster member component
 * (com.tangosol.coherence.component.net.Member), here just an id.
 */
package com.tangosol.coherence.component.net;

import java.io.Serializable;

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
        m_nId = nId;
        }

    public int getId()
        {
        return m_nId;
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
        return "Member(Id=" + m_nId + ")";
        }

    // ----- data members ---------------------------------------------------

    /**
     * The member id.
     */
    private final int m_nId;
    }
