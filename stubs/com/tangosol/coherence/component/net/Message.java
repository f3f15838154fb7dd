/*
 * Stand-in for the grid's core: the message component
 * (com.tangosol.coherence.component.net.Message) that a grid service sends
 * to its members and that runs on each recipient.
 */
package com.tangosol.coherence.component.net;

import com.tangosol.coherence.Component;

/**
 * A message of a grid service: its recipients and what it does on receipt.
 */
public class Message
        extends Component
    {
    /**
     * Construct the message component.
     *
     * @param sName       the name
     * @param compParent  the parent (the service)
     * @param fInit       true to initialize it now
     */
    public Message(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Called on each recipient when the message arrives.
     */
    public void onReceived()
        {
        }

    /**
     * Return the service of the message (its parent).
     *
     * @return the service
     */
    public Component getService()
        {
        return get_Parent();
        }

    /**
     * Return the recipients.
     *
     * @return the members to send to
     */
    public MemberSet getToMemberSet()
        {
        return m_setToMember;
        }

    /**
     * Set the recipients.
     *
     * @param setMember  the members to send to
     */
    public void setToMemberSet(MemberSet setMember)
        {
        m_setToMember = setMember;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The recipients.
     */
    private MemberSet m_setToMember;
    }
