package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.internal.federation.participant.StateChangeCommand;

import java.util.Iterator;
import java.util.List;

/**
 * The message that asks the members of the federated service to change the
 * state of a participant (all participants for a blank name).
 */
public class FederatedCache$StateChangeRequest
        extends Message
    {
    // ---- Fields declarations ----

    /**
     * Property Participant
     *
     * The name of the participant; null or blank for all.
     */
    private String __m_Participant;

    /**
     * Property StateChangeCommand
     *
     * The requested state.
     */
    private StateChangeCommand __m_StateChangeCommand;

    // Default constructor
    public FederatedCache$StateChangeRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public FederatedCache$StateChangeRequest(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    //++ getter for static property _CLASS
    /**
     * Getter for property _CLASS.<p>
     * Class of the Component.
     */
    public static Class get_CLASS()
        {
        return FederatedCache$StateChangeRequest.class;
        }

    // Accessor for the property "Participant"
    /**
     * Getter for property Participant.<p>
     * The name of the participant; null or blank for all.
     */
    public String getParticipant()
        {
        return __m_Participant;
        }

    // Accessor for the property "Participant"
    /**
     * Setter for property Participant.<p>
     */
    public void setParticipant(String sParticipant)
        {
        __m_Participant = sParticipant;
        }

    // Accessor for the property "StateChangeCommand"
    /**
     * Getter for property StateChangeCommand.<p>
     * The requested state.
     */
    public StateChangeCommand getStateChangeCommand()
        {
        return __m_StateChangeCommand;
        }

    // Accessor for the property "StateChangeCommand"
    /**
     * Setter for property StateChangeCommand.<p>
     */
    public void setStateChangeCommand(StateChangeCommand command)
        {
        __m_StateChangeCommand = command;
        }

    /**
     * Address the message to the members of the list.
     *
     * @param listMember  the members to send to
     */
    public void setMemberList(List listMember)
        {
        MemberSet setMember = new MemberSet();
        for (Iterator iter = listMember.iterator(); iter.hasNext(); )
            {
            setMember.add((Member) iter.next());
            }
        setToMemberSet(setMember);
        }

    // Declared at the super level
    /**
     * Pass the state change to the service of the recipient.
     */
    public void onReceived()
        {
        ((FederatedCache) getService()).onParticipantStateChangeRequest(this);
        }
    }
