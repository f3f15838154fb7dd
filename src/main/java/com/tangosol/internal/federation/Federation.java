package com.tangosol.internal.federation;

import com.tangosol.coherence.config.builder.federation.FederationBuilder;
import com.tangosol.config.ConfigurationException;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.topology.Topology;
import com.tangosol.net.Cluster;
import com.tangosol.util.ResourceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link Federation} is the realized federation configuration of a
 * cluster: its participants, with ids 0..n-1, the local participant among
 * them, and the topologies by name.
 * <p>
 * A cluster has one {@link Federation}, see {@link #ensureFederation(Cluster)}.
 */
public class Federation
    {
    /**
     * Construct a {@link Federation}.
     *
     * @param colParticipants  the participants, with the ids 0..n-1
     * @param colTopologies    the topologies
     * @param local            the local participant, one of the participants
     */
    public Federation(Collection<Participant> colParticipants, Collection<Topology> colTopologies,
            Participant local)
        {
        Participant[]            aParticipant     = new Participant[colParticipants.size()];
        Map<String, Participant> mapParticipants  = new HashMap<>();
        List<Participant>        listDestinations = new ArrayList<>();
        for (Participant participant : colParticipants)
            {
            aParticipant[participant.getId()] = participant;
            mapParticipants.put(participant.getName(), participant);
            }
        for (Participant participant : aParticipant)
            {
            if (participant != local)
                {
                listDestinations.add(participant);
                }
            }

        Map<String, Topology> mapTopologies = new LinkedHashMap<>();
        for (Topology topology : colTopologies)
            {
            mapTopologies.put(topology.getName(), topology);
            }

        f_aParticipant     = aParticipant;
        f_mapParticipants  = mapParticipants;
        f_mapTopologies    = mapTopologies;
        f_participantLocal = local;
        f_listDestinations = Collections.unmodifiableList(listDestinations);
        }

    // ----- factory --------------------------------------------------------

    /**
     * Return the {@link Federation} of the cluster: the one in the cluster's
     * resource registry, or, on first use, the one realized from the
     * {@link FederationBuilder} the cluster's configuration registered there.
     * Every caller gets the same instance.
     *
     * @param cluster  the cluster
     *
     * @return the federation of the cluster
     *
     * @throws ConfigurationException if no federation is configured, or the
     *         configuration is invalid
     */
    public static Federation ensureFederation(Cluster cluster)
        {
        ResourceRegistry registry = cluster.getResourceRegistry();

        synchronized (registry)
            {
            Federation federation = registry.getResource(Federation.class);
            if (federation == null)
                {
                FederationBuilder bldr = registry.getResource(FederationBuilder.class);
                if (bldr == null)
                    {
                    throw new ConfigurationException(String.format("No federation is configured for cluster %s",
                                                                   cluster.getClusterName()),
                                                     "Configure the participants of the federation in the "
                                                     + "<federation-config> element of the operational "
                                                     + "configuration");
                    }

                federation = bldr.realizeFederation();
                registry.registerResource(Federation.class, federation);
                }
            return federation;
            }
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the local participant: the one named like the cluster.
     *
     * @return the local participant
     */
    public Participant getLocalParticipant()
        {
        return f_participantLocal;
        }

    /**
     * Return the participants other than the local one, in id order.
     *
     * @return the destination participants (unmodifiable)
     */
    public List<Participant> getDestinations()
        {
        return f_listDestinations;
        }

    /**
     * Return the participant of the name (case-sensitive).
     *
     * @param sName  the participant name
     *
     * @return the participant, or null if none has the name
     */
    public Participant findParticipant(String sName)
        {
        return f_mapParticipants.get(sName);
        }

    /**
     * Return the participant of the id.
     *
     * @param nId  the participant id, 0..{@link #getParticipantCount()}-1
     *
     * @return the participant, or null if none has the id
     */
    public Participant findParticipant(int nId)
        {
        Participant[] aParticipant = f_aParticipant;
        return nId >= 0 && nId < aParticipant.length ? aParticipant[nId] : null;
        }

    /**
     * Return the number of participants, the local one included.
     *
     * @return the number of participants
     */
    public int getParticipantCount()
        {
        return f_aParticipant.length;
        }

    /**
     * Return the topology of the name.
     *
     * @param sName  the topology name
     *
     * @return the topology, or null if none has the name
     */
    public Topology findTopology(String sName)
        {
        return f_mapTopologies.get(sName);
        }

    /**
     * Return the topologies.
     *
     * @return the topologies (unmodifiable)
     */
    public Collection<Topology> getTopologyDefinitions()
        {
        return Collections.unmodifiableCollection(f_mapTopologies.values());
        }

    // ----- data members ---------------------------------------------------

    /**
     * The participants by id.
     */
    private final Participant[] f_aParticipant;

    /**
     * The participants by name.
     */
    private final Map<String, Participant> f_mapParticipants;

    /**
     * The topologies by name.
     */
    private final Map<String, Topology> f_mapTopologies;

    /**
     * The local participant.
     */
    private final Participant f_participantLocal;

    /**
     * The participants other than the local one, in id order.
     */
    private final List<Participant> f_listDestinations;
    }
