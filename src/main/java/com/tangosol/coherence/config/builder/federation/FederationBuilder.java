package com.tangosol.coherence.config.builder.federation;

import com.tangosol.config.ConfigurationException;
import com.tangosol.config.annotation.Injectable;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.topology.Topology;
import com.tangosol.net.CacheFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  Builder for federation
 *
 */
public class FederationBuilder
{

    /**
     * Realize the {@link Federation} from the configured participants and topologies.
     *
     * @return the {@link Federation}
     */
    public Federation realizeFederation()
    {

        // Topologies are realized first because realizeParticipants filters on them. A null result
        // means no topologies were configured.
        Collection<Topology> colTopologies    = realizeTopologies();

        // This must run before the default topology is substituted below. Passing null makes every
        // declared participant get realized; passing a substituted topology would drop
        // participants that share no group with the local one.
        Collection<Participant> colParticipants = realizeParticipants(colTopologies);

        if (colTopologies == null)
        {
            // With no configured topologies, one topology is built over all realized participants.
            colTopologies = Collections.<Topology>singleton(new Topology(colParticipants));
        }

        Participant    local = null;
        // Runs after the default substitution. It throws on the first group member name that has
        // no participant builder.
        validate(colTopologies);

        for (Participant participant : colParticipants)
        {
            if (participant.isLocal())
            {
                if (local != null)
                {
                    // Only one participant may be local. Finding a second one aborts the whole
                    // federation.
                    throw new ConfigurationException(String.format("Participants %s and %s are both local",
                                                                   local.getName(), participant.getName()),
                                                     "Configure a single local participant");
                }
                else
                {
                    local = participant;
                }
            }

            for (Topology topology : colTopologies)
            {
                // Every topology records the type of every realized participant, not only of its
                // own group members.
                topology.addParticipantType(participant.getName(), participant.getType());
            }
        }

        if (local == null)
        {
            // A participant is local when its name equals the cluster name. Without one, no
            // Federation can be built.
            throw new ConfigurationException("There are no local participants configured",
                                             "Configure a local participant by setting the participant name to "
                                             + "match the cluster name");
        }

        return new Federation(colParticipants, colTopologies, local);

    }

    /**
     * Return true if the local participant is in an explicit topology group
     * with the specified participant.
     *
     * @param sParticipant       the name of the participant being evaluated
     * @param sLocal             the name of the local participant
     * @param colTopologies      the full set of topologies configured for the federation
     *
     * @return  true if the participants are in an explicit topology group
     */
    protected boolean isParticipantInSameGroupWithLocal(String           sParticipant,
                                                        String           sLocal,
                                                        Collection<Topology>  colTopologies)
    {
        // True only if a single group lists both names. Being in different groups of the same
        // topology does not count, and an empty collection yields false.
        for (Topology topology : colTopologies)
        {
            for (Topology.Group group : topology.getGroups())
            {
                if (group.getParticipants().contains(sLocal) && group.getParticipants().contains(sParticipant))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Setter for participant builders.
     *
     * @param listBldrParticipants   the builders for participants
     *
     * @return this {@link FederationBuilder}
     */
    @Injectable("participants")
    public FederationBuilder setParticipantBuilders(List<ParticipantBuilder> listBldrParticipants)
    {
        m_listBldrParticipants = listBldrParticipants;

        return this;
    }

    /**
     * Getter for federation name
     *
     * @return the federation name
     */
    public String getName()
    {
        return m_sName;
    }

    /**
     * Setter for federation name
     *
     * @param sName  federation  name
     *
     * @return this {@link FederationBuilder}
     */
    @Injectable
    public FederationBuilder setName(String sName)
    {
        m_sName = sName;

        return this;
    }

    /**
     * Settor for topology definitions
     *
     * @param listBldrs   the builders for topologies
     *
     * @return this {@link FederationBuilder}
     */
    @Injectable("topology-definitions")
    public FederationBuilder setTopologyBuilders(List<TopologyBuilder> listBldrs)
    {
        m_listBldrTopology = listBldrs;

        return this;
    }

    /**
     * Validate the builder from configuration
     */
    public void validate()
    {

    }

    /**
     * Realize participants.
     *
     * @param colTopologies  the realized topologies, or null if none are configured
     *
     * @return collection of participants
     */
    protected Collection<Participant> realizeParticipants(Collection<Topology> colTopologies)
    {
        // Needs a running cluster to read its name.
        String sLocal   = CacheFactory.getCluster().getClusterName();

        // A HashSet, so the order of the participant builders is not kept.
        Set<Participant> setParticipants = new HashSet<Participant>();

        for (ParticipantBuilder bldrParticipant : m_listBldrParticipants)
        {
            if (colTopologies == null)
            {
                // IDs are assigned only to participants that are realized. The generator is never
                // reset, so a second call on the same builder continues numbering: ids 0,1,2 on
                // the first call, then 3,4,5.
                bldrParticipant.setId(f_idGenerator.getAndIncrement());
                setParticipants.add(bldrParticipant.realize());

                continue;
            }

            String sParticipant = bldrParticipant.getDependencies().getName();

            // Participants outside the local participant's groups are skipped: they are not
            // realized and consume no id.
            if (sLocal.equals(sParticipant) || isParticipantInSameGroupWithLocal(sParticipant, sLocal, colTopologies))
            {
                bldrParticipant.setId(f_idGenerator.getAndIncrement());
                setParticipants.add(bldrParticipant.realize());
            }
        }

        return setParticipants;
    }

    /**
     * Realize topologies.
     *
     * @return collection of {@link Topology} instances, or null if none are configured
     */
    protected Collection<Topology> realizeTopologies()
    {
        List<TopologyBuilder> listBuilders = m_listBldrTopology;

        // An empty list is treated like null, which makes realizeFederation use the default
        // topology.
        if (listBuilders == null || listBuilders.isEmpty())
        {
            return null;
        }

        Collection<Topology> colTopologies = new HashSet<Topology>();

        for (TopologyBuilder builder : listBuilders)
        {
            colTopologies.add(builder.realize());
        }

        return colTopologies;
    }

    /**
     * Determine whether the specified participant is declared
     *
     * @param sName   the name of the requested participant
     *
     * @return true if the request participant is defined in the configuration
     */
    private boolean containsParticipantBuilder(String sName)
    {
        // Matches against every declared builder by name, including builders that
        // realizeParticipants later skips.
        for (ParticipantBuilder bldrParticipant : m_listBldrParticipants)
        {
            if (sName.equals(bldrParticipant.getDependencies().getName()))
            {
                return  true;
            }
        }

        return false;
    }

    /**
     * Validates the realized topologies
     *
     * @param colTopologies  the {@link Collection} of realized {@link Topology} objects
     *
     * @throws ConfigurationException  if a {@link Participant} name representing a participant in a
     *                                 group is not defined
     */
    private void validate(Collection<Topology> colTopologies)
    {
        for (Topology topology : colTopologies)
        {
            for (Topology.Group group : topology.getGroups())
            {
                for (String participantName : group.getParticipants())
                {
                    if (!containsParticipantBuilder(participantName))
                    {
                        throw new ConfigurationException(String.format("%s %s in topology %s",
                                                                       UNDEFINED_PARTICIPANT_NAME,
                                                                       participantName,
                                                                       topology.getName()),
                                                         String.format("define participant %s in federation-config "
                                                                       + "in operational override configuration file",
                                                                       participantName));
                    }
                }
            }
        }
    }

    /**
     * Participant builders
     */
    private List<ParticipantBuilder> m_listBldrParticipants = new ArrayList<ParticipantBuilder>();

    /**
     * Topology builders
     */
    private List<TopologyBuilder> m_listBldrTopology;

    /**
     * Federation name
     */
    private String m_sName;

    /**
     * The unique ID for a participant
     */
    private final AtomicInteger f_idGenerator = new AtomicInteger();

    /**
     * Message for undefined participant name in topology.
     */
    public static final String UNDEFINED_PARTICIPANT_NAME = "undefined participant name";
}
