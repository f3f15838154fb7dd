package com.tangosol.internal.federation.service.destination;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.WriteBuffer;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.Member;
import com.tangosol.util.BinaryWriteBuffer;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Provides information about the status of the controller. Information includes
 * the state of each participant per member and the number of pending incoming
 * messages.
 */
public class ControllerStatus
        implements ExternalizableLite, PortableObject
    {
    // ----- public methods -------------------------------------------------

    /**
     * Add the specified status to existing status information.
     *
     * @param sParticipant  the participant name
     * @param sState        the participant's state
     * @param member        the member whose messages from the participant have
     *                      responded
     */
    public void addStatus(String sParticipant, String sState, Member member)
        {
        // A member is only ever added, never moved, so the same member can appear under several
        // states of one participant. The nested map and set are created on first use.
        Map<String, Set<Member>> mapState = f_mapParticipant.get(sParticipant);

        if (mapState == null)
            {
            f_mapParticipant.put(sParticipant, mapState = new HashMap<>());
            }

        Set<Member> setCurrent = mapState.get(sState);

        if (setCurrent == null)
            {
            mapState.put(sState, setCurrent = new HashSet<>());
            }

        setCurrent.add(member);
        }

    /**
     * Set the number of pending incoming messages.
     *
     * @param cMessages  the number of pending incoming messages
     */
    public void setPendingIncomingMessages(int cMessages)
        {
        m_nIncomingMessages = cMessages;
        }

    /**
     * Return the number of pending incoming messages.
     *
     * @return the number of pending incoming messages
     */
    public int getPendingIncomingMessages()
        {
        return m_nIncomingMessages;
        }

    /**
     * Incorporate the specified status into the existing status.
     *
     * @param status  the status to merge
     */
    public void mergeStatus(ControllerStatus status)
        {
        for (Entry<String, Map<String, Set<Member>>> thatEntry :
                status.f_mapParticipant.entrySet())
            {
            String sParticipant = thatEntry.getKey();
            Map<String, Set<Member>> mapState = f_mapParticipant.get(sParticipant);

            if (mapState == null)
                {
                f_mapParticipant.put(sParticipant, mapState = new HashMap<>());
                }

            for (Entry<String, Set<Member>> thatEntryStatus
                    : thatEntry.getValue().entrySet())
                {
                String sState = thatEntryStatus.getKey();
                Set<Member> thatMemberSet = thatEntryStatus.getValue();

                Set<Member> thisMemberSet = mapState.get(sState);
                if (thisMemberSet == null)
                    {
                    mapState.put(sState, thatMemberSet);
                    }
                else
                    {
                    thisMemberSet.addAll(thatMemberSet);
                    }
                }
            }

        // Pending counts are summed, so merging the status of every member gives the total pending
        // across all of them.
        m_nIncomingMessages += status.m_nIncomingMessages;
        }

    /**
     * Returns a percentage breakdown of controller status for the specified
     * participant.
     *
     * @param sParticipant  the name of the participant
     *
     * @return a map of each status name to the percentage of members who have
     *         responded
     */
    public Map<String, Integer> getParticipantStatus(String sParticipant)
        {
        // A null or empty name means the breakdown across all participants.
        if (sParticipant == null || sParticipant.isEmpty())
            {
            return getParticipantStatus();
            }

        Map<String, Set<Member>> map = f_mapParticipant.get(sParticipant);

        if (map == null)
            {
            // An unknown participant is an error here, not an empty result.
            throw new IllegalArgumentException("Participant " + sParticipant +
                " not found");
            }

        // The divisor is the sum of set sizes, so a member listed under two states counts twice.
        // For example, 3 members in one state and 1 in another give 75 and 25. The cast truncates,
        // so 2 of 3 gives 66. If every set is empty, 0/0.0 is NaN and the cast yields 0.
        int cMembers = 0;
        for (Set<Member> set : map.values())
            {
            cMembers += set.size();
            }

        Map<String, Integer> mapState = new HashMap<>();
        for (Entry<String, Set<Member>> entry : map.entrySet())
            {
            mapState.put(entry.getKey(),
                (int) (entry.getValue().size() / (double) cMembers * 100.0));
            }

        return mapState;
        }

    /**
     * Returns a percentage breakdown of controller status aggregated across
     * all participants.
     *
     * @return a map of each status name to the percentage of members who have
     *         responded
     */
    public Map<String, Integer> getParticipantStatus()
        {
        Map<String, Integer> mapAggregate = new HashMap<>();
        // A member reported by several participants is counted once per participant, in both its
        // state total and cTotal.
        int cTotal = 0;

        for (Map<String, Set<Member>> map : f_mapParticipant.values())
            {
            for (Entry<String, Set<Member>> entry : map.entrySet())
                {
                String sState = entry.getKey();
                int cMembers = entry.getValue().size();
                cTotal += cMembers;

                // The same state name from different participants is pooled into one count.
                if (mapAggregate.containsKey(entry.getKey()))
                    {
                    cMembers += mapAggregate.get(sState);
                    }

                mapAggregate.put(sState, cMembers);
                }
            }

        Map<String, Integer> mapState = new HashMap<>();
        for (Entry<String, Integer> entry : mapAggregate.entrySet())
            {
            mapState.put(entry.getKey(), (int) (entry.getValue()
                / (double) cTotal * 100.0));
            }

        return mapState;
        }

   /**
    * {@inheritDoc}
    */
   @Override
   public void readExternal(DataInput in)
            throws IOException
       {
       // Entries are added to the existing map rather than replacing it. Fields must be read in
       // the order writeExternal writes them: the map, then the pending count.
       ExternalizableHelper.readMap(in, f_mapParticipant, null);

       m_nIncomingMessages = in.readInt();
       }

   /**
    * {@inheritDoc}
    */
   @Override
   public void writeExternal(DataOutput out)
           throws IOException
       {
       ExternalizableHelper.writeMap(out, f_mapParticipant);

       out.writeInt(m_nIncomingMessages);
       }

   /**
    * {@inheritDoc}
    */
   @Override
   public void readExternal(PofReader in)
           throws IOException
       {
       // The POF form carries the ExternalizableLite bytes as a single binary at index 0, so both
       // formats share one encoding.
       readExternal(in.readBinary(0).getBufferInput());
       }

   /**
    * {@inheritDoc}
    */
   @Override
   public void writeExternal(PofWriter out)
           throws IOException
       {
       // 128 bytes is only the starting capacity.
       WriteBuffer
               buffer = new BinaryWriteBuffer(128);

       writeExternal(buffer.getBufferOutput());
       out.writeBinary(0, buffer.toBinary());
       }

    /**
     * Returns a formatted string describing the controller status.
     *
     * @return the status
     */
    @Override
    public String toString()
        {
        StringBuilder builder = new StringBuilder();

        // Tab-separated table: one header row, then one row per participant and state.
        builder.append("Participant\tState\tMembers\n");

        for (Entry<String, Map<String, Set<Member>>> entry : f_mapParticipant.entrySet())
            {
            String sParticipant = entry.getKey();

            for (Entry<String, Set<Member>> entryStatus : entry.getValue().entrySet())
                {
                String sState  = entryStatus.getKey();
                Set<Member> setMbr = entryStatus.getValue();
                builder.append(sParticipant).append('\t')
                       .append(sState) .append('\t')
                       .append(setMbr) .append('\n');
                }
            }
        return builder.toString();
        }

    // ----- fields ---------------------------------------------------------

    /**
     * Map used to track the controller status. The outer map key is the
     * participant name and the inner map key is the status of the
     * participant, mapped to the set of members from the participant from
     * which messages have been received.
     */
    private final Map<String, Map<String, Set<Member>>> f_mapParticipant = new HashMap<>();

    /**
     * The number of unprocessed incoming messages for the controller.
     */
    private int m_nIncomingMessages;
    }
