package com.tangosol.internal.federation.topology;

import com.tangosol.internal.federation.participant.Participant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Topology} says how changes flow between the participants of a
 * federation: it is a list of {@link Group}s, each naming participants in
 * {@link Role}s (a sender sends its changes to the group, a receiver only
 * receives, a repeater also forwards what it receives). Federated caches
 * name the topology they use; the topology keeps the names of those caches.
 */
public class Topology
    {
    /**
     * Construct a {@link Topology}.
     *
     * @param sName       the name of the topology
     * @param type        the kind of topology
     * @param listGroups  the groups of the topology
     */
    public Topology(String sName, Type type, List<Group> listGroups)
        {
        f_sName      = sName;
        f_type       = type;
        f_listGroups = Collections.unmodifiableList(new ArrayList<>(listGroups));
        }

    /**
     * Construct the default {@link Topology}, used when none is configured:
     * {@link #DEFAULT_NAME}, {@link Type#ACTIVE_ACTIVE}, one group in which
     * every participant is a sender and a receiver.
     *
     * @param colParticipants  the participants of the federation
     */
    public Topology(Collection<Participant> colParticipants)
        {
        Group group = new Group();
        for (Participant participant : colParticipants)
            {
            group.addParticipant(Role.SENDER,   participant.getName());
            group.addParticipant(Role.RECEIVER, participant.getName());
            }

        f_sName      = DEFAULT_NAME;
        f_type       = Type.ACTIVE_ACTIVE;
        f_listGroups = Collections.singletonList(group);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the name of the topology.
     *
     * @return the name
     */
    public String getName()
        {
        return f_sName;
        }

    /**
     * Return the kind of topology.
     *
     * @return the type
     */
    public Type getType()
        {
        return f_type;
        }

    /**
     * Return the groups of the topology.
     *
     * @return the groups (unmodifiable)
     */
    public List<Group> getGroups()
        {
        return f_listGroups;
        }

    /**
     * Return the names of the caches that use the topology; callers add and
     * remove names as the caches come and go.
     *
     * @return the mutable, thread-safe set of cache names
     */
    public Set<String> getCacheNames()
        {
        return f_setCacheNames;
        }

    /**
     * Record the type of a participant of the federation.
     *
     * @param sParticipant  the participant name
     * @param type          the participant type
     */
    public void addParticipantType(String sParticipant, Participant.Type type)
        {
        f_mapParticipantTypes.put(sParticipant, type);
        }

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The kinds of topology.
     */
    public enum Type
        {
        /**
         * Groups configured one by one.
         */
        CUSTOM,

        /**
         * Every participant sends to and receives from the others.
         */
        ACTIVE_ACTIVE,

        /**
         * Active participants send to passive ones.
         */
        ACTIVE_PASSIVE,

        /**
         * A hub repeats the changes of the leaves to every leaf.
         */
        CENTRAL_REPLICATION,

        /**
         * A hub sends its changes to the spokes.
         */
        HUB_SPOKE
        }

    // ----- inner enum: Role -----------------------------------------------

    /**
     * The role of a participant in a group.
     */
    public enum Role
        {
        /**
         * Sends its own changes to the group.
         */
        SENDER,

        /**
         * Receives the changes of the group's senders.
         */
        RECEIVER,

        /**
         * Sends its own changes and repeats those it receives.
         */
        REPEATER
        }

    // ----- inner class: Group ---------------------------------------------

    /**
     * A group of participants, each in one or more {@link Role}s.
     */
    public static class Group
        {
        /**
         * Construct an empty {@link Group}.
         */
        public Group()
            {
            for (Role role : Role.values())
                {
                f_mapRoles.put(role, new LinkedHashSet<>());
                }
            }

        /**
         * Add a participant to the group in a role.
         *
         * @param role          the role
         * @param sParticipant  the participant name
         */
        public void addParticipant(Role role, String sParticipant)
            {
            f_mapRoles.get(role).add(sParticipant);
            }

        /**
         * Return the names of the participants of the group, in any role.
         *
         * @return the participant names
         */
        public Set<String> getParticipants()
            {
            Set<String> setParticipants = new LinkedHashSet<>();
            for (Set<String> setRole : f_mapRoles.values())
                {
                setParticipants.addAll(setRole);
                }
            return Collections.unmodifiableSet(setParticipants);
            }

        /**
         * Return the names of the participants of the group by role; every
         * role is present, with an empty set if no participant has it.
         *
         * @return the participant names by role (unmodifiable)
         */
        public Map<Role, Set<String>> getRoleParticipants()
            {
            Map<Role, Set<String>> mapRoles = new EnumMap<>(Role.class);
            for (Map.Entry<Role, Set<String>> entry : f_mapRoles.entrySet())
                {
                mapRoles.put(entry.getKey(), Collections.unmodifiableSet(entry.getValue()));
                }
            return Collections.unmodifiableMap(mapRoles);
            }

        // ----- data members -----------------------------------------------

        /**
         * The participant names by role.
         */
        private final Map<Role, Set<String>> f_mapRoles = new EnumMap<>(Role.class);
        }

    // ----- constants ------------------------------------------------------

    /**
     * The name of the default topology (also the name of a configured
     * topology that is not named).
     */
    public static final String DEFAULT_NAME = "Default-Topology";

    // ----- data members ---------------------------------------------------

    /**
     * The name of the topology.
     */
    private final String f_sName;

    /**
     * The kind of topology.
     */
    private final Type f_type;

    /**
     * The groups of the topology.
     */
    private final List<Group> f_listGroups;

    /**
     * The names of the caches that use the topology.
     */
    private final Set<String> f_setCacheNames = ConcurrentHashMap.newKeySet();

    /**
     * The types of the participants by name.
     */
    private final Map<String, Participant.Type> f_mapParticipantTypes = new ConcurrentHashMap<>();
    }
