/*
 * Stand-in for the grid's core: com.tangosol.net.MemberEvent.
 */
package com.tangosol.net;

import java.util.EventObject;

/**
 * A member joined, is leaving or left a service.
 */
public class MemberEvent
        extends EventObject
    {
    /**
     * Construct a MemberEvent.
     *
     * @param service  the service the event is about
     * @param nId      the event id (MEMBER_*)
     * @param member   the member
     */
    public MemberEvent(Service service, int nId, Member member)
        {
        super(service);
        m_nId    = nId;
        m_member = member;
        }

    public Service getService()
        {
        return (Service) getSource();
        }

    public Member getMember()
        {
        return m_member;
        }

    /**
     * Return true if the member is the local member of the cluster.
     *
     * @return true if local
     */
    public boolean isLocal()
        {
        return m_member.equals(getService().getCluster().getLocalMember());
        }

    /**
     * Deliver this event to the method of the listener that its id names.
     *
     * @param listener  the listener
     */
    public void dispatch(MemberListener listener)
        {
        switch (m_nId)
            {
            case MEMBER_JOINED:
                listener.memberJoined(this);
                break;
            case MEMBER_LEAVING:
                listener.memberLeaving(this);
                break;
            case MEMBER_LEFT:
                listener.memberLeft(this);
                break;
            }
        }

    // ----- constants ------------------------------------------------------

    /**
     * The member joined.
     */
    public static final int MEMBER_JOINED = 1;

    /**
     * The member is leaving.
     */
    public static final int MEMBER_LEAVING = 2;

    /**
     * The member left.
     */
    public static final int MEMBER_LEFT = 3;

    // ----- data members ---------------------------------------------------

    /**
     * The event id.
     */
    private final int m_nId;

    /**
     * The member.
     */
    private final Member m_member;
    }
