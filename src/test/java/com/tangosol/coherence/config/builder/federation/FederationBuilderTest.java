/*
 * Builds federations the way a federation configuration would, by filling ParticipantBuilder and
 * TopologyBuilder objects and realizing them through a FederationBuilder, then checks the
 * resulting Federation. The local participant is the one carrying the running cluster's name, so
 * LOCAL is read from the cluster and each valid case defines exactly one participant by that name.
 * The helpers group, roles, participant and federation build inputs and expected values, and
 * topologies supplies the parameterized topology cases. One test instead registers a builder with
 * the cluster's resource registry and checks that concurrent ensureFederation calls share a single
 * realization.
 */
package com.tangosol.coherence.config.builder.federation;

import com.tangosol.coherence.config.builder.ListBasedAddressProviderBuilder;
import com.tangosol.coherence.config.unit.Millis;
import com.tangosol.coherence.config.unit.Seconds;
import com.tangosol.config.ConfigurationException;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.topology.Topology;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Cluster;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.util.ResourceRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Configuring a federation: the {@link FederationBuilder} over participant and
 * topology builders, set up as the injection of a &lt;federation-config&gt;
 * sets them, realizes the {@link Federation} of the cluster. The local
 * participant is the one named like the cluster.
 */
public class FederationBuilderTest
    {
    /**
     * A federation of the local participant (a hub with its settings and a
     * destination address), a spoke and an interceptor.
     */
    @Test
    public void shouldConfigureFederation()
        {
        // The local participant gets non-default settings so that each one can be told apart from
        // its default in the assertions below.
        ParticipantBuilder bldrLocal = participant(LOCAL);
        bldrLocal.setInitialAction("pause");
        bldrLocal.setBatchSize(25);
        // Thirty seconds is expected back as 30_000 milliseconds, and ten milliseconds as 10, so
        // the units are converted on realization.
        bldrLocal.setConnectTimeout(new Seconds("30"));
        bldrLocal.setSendInterval(new Millis("10"));
        bldrLocal.setSendOldValue(false);

        ParticipantDestinationBuilder bldrDest = new ParticipantDestinationBuilder();
        bldrDest.setName("Spoke");
        // The destination's address list holds one entry; realizing its provider later must hand
        // back exactly this address first.
        bldrDest.setRemoteAddressProviderBuilder(new ListBasedAddressProviderBuilder().add("127.0.0.1", 7600));
        bldrLocal.setParticipantDestinationBuilders(List.of(bldrDest));

        ParticipantBuilder bldrInterceptor = participant("Interceptor");
        bldrInterceptor.setType(Participant.Type.INTERCEPTOR);

        TopologyBuilder.HubSpokeBuilder bldrHubSpoke = new TopologyBuilder.HubSpokeBuilder();
        bldrHubSpoke.setName("hub-spoke");
        bldrHubSpoke.setHub(LOCAL);
        bldrHubSpoke.setSpoke("Spoke");
        bldrHubSpoke.setInterceptor("Interceptor");

        // Three participants are defined, and the hub-spoke topology puts all of them in groups
        // with the local one, so none is dropped.
        Federation federation = federation(List.of(bldrLocal, participant("Spoke"), bldrInterceptor),
                                           bldrHubSpoke);

        assertEquals(3, federation.getParticipantCount());
        // Participant ids are expected to run densely from 0 to the count minus one, and lookup by
        // id and by name must yield the same instance.
        for (int nId = 0; nId < 3; nId++)
            {
            Participant participant = federation.findParticipant(nId);
            assertEquals(nId, participant.getId());
            assertSame(participant, federation.findParticipant(participant.getName()));
            }

        Participant local = federation.getLocalParticipant();
        assertEquals(LOCAL, local.getName());
        assertTrue(local.isLocal());
        assertEquals(StateChangeCommand.Action.PAUSE, local.getInitialAction());
        assertEquals(25, local.getBatchEntryCount());
        assertEquals(30_000L, local.getConnectTimeoutMillis());
        assertEquals(10L, local.getSendIntervalMillis());
        assertFalse(local.isSendOldValue());

        // The provider is realized with null arguments, which this list-based builder accepts; its
        // first address must be the one configured for Spoke above.
        SocketAddressProvider provider = local.getAddressProviderBuilder("Spoke").realize(null, null, null);
        assertEquals(new InetSocketAddress("127.0.0.1", 7600), provider.getNextAddress());

        // The destinations are every participant other than the local one, here Spoke and the
        // interceptor.
        assertEquals(Set.of("Spoke", "Interceptor"), names(federation.getDestinations()));
        assertEquals(Participant.Type.INTERCEPTOR, federation.findParticipant("Interceptor").getType());
        assertEquals(Topology.Type.HUB_SPOKE, federation.findTopology("hub-spoke").getType());
        }

    /**
     * Without a participant named like the cluster there is no local one.
     */
    @Test
    public void shouldRejectFederationWithoutLocalParticipant()
        {
        FederationBuilder bldr = new FederationBuilder();
        // Neither B nor C carries the cluster's name, so there is no local participant and
        // realizing must fail.
        bldr.setParticipantBuilders(List.of(participant("B"), participant("C")));

        assertThrows(ConfigurationException.class, bldr::realizeFederation);
        }

    /**
     * Two participants named like the cluster are both local.
     */
    @Test
    public void shouldRejectFederationWithTwoLocalParticipants()
        {
        FederationBuilder bldr = new FederationBuilder();
        // The cluster's name appears twice, giving two local participants, which must also fail.
        bldr.setParticipantBuilders(List.of(participant(LOCAL), participant("B"), participant(LOCAL)));

        assertThrows(ConfigurationException.class, bldr::realizeFederation);
        }

    /**
     * A group may name only defined participants.
     */
    @Test
    public void shouldRejectGroupWithUndefinedParticipant()
        {
        TopologyBuilder.GroupBuilder bldrGroup = new TopologyBuilder.GroupBuilder();
        bldrGroup.setSender(LOCAL);
        // Undefined is not among the defined participants, so the custom topology naming it must
        // be rejected.
        bldrGroup.setReceiver("Undefined");

        TopologyBuilder.CustomTopologyBuilder bldrCustom = new TopologyBuilder.CustomTopologyBuilder();
        bldrCustom.setName("custom");
        bldrCustom.setGroupBuilders(List.of(bldrGroup));

        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> federation(List.of(participant(LOCAL), participant("B")), bldrCustom));

        // The message must name the offending participant after the builder's prefix constant; the
        // message itself is passed as the failure text so a mismatch shows what was actually
        // thrown.
        assertTrue(e.getMessage().contains(FederationBuilder.UNDEFINED_PARTICIPANT_NAME + " Undefined"),
                   e.getMessage());
        }

    /**
     * Each kind of topology (and the default one, when none is configured)
     * realizes its groups, and the federation holds only the participants
     * that share a group with the local one.
     *
     * @param sCase             the case
     * @param bldrTopology      the topology's builder, or null for none
     * @param type              the expected kind
     * @param listGroups        the expected groups: the participants by role
     * @param setParticipants   the expected participants of the federation
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("topologies")
    public void shouldRealizeTopology(String sCase, TopologyBuilder.GroupListBuilder bldrTopology,
            Topology.Type type, List<Map<Topology.Role, Set<String>>> listGroups, Set<String> setParticipants)
        {
        // Every case defines the same four participants, so differences in the result come only
        // from the topology.
        List<ParticipantBuilder> listBldr = new ArrayList<>();
        for (String sName : List.of(LOCAL, "B", "C", "R"))
            {
            listBldr.add(participant(sName));
            }

        Federation federation = federation(listBldr, bldrTopology);

        // With no topology builder the federation falls back to its default topology, looked up by
        // its default name.
        Topology topology = bldrTopology == null
                ? federation.findTopology(Topology.DEFAULT_NAME)
                : federation.findTopology(bldrTopology.getName());

        // Each group's role map is collected in group order and compared with the expected list,
        // so both the number and the order of groups matter.
        List<Map<Topology.Role, Set<String>>> listActual = new ArrayList<>();
        for (Topology.Group group : topology.getGroups())
            {
            listActual.add(group.getRoleParticipants());
            }

        // Participants are read back by id, which covers only those the federation kept.
        List<Participant> listParticipants = new ArrayList<>();
        for (int nId = 0; nId < federation.getParticipantCount(); nId++)
            {
            listParticipants.add(federation.findParticipant(nId));
            }

        // Exactly one topology definition is expected, whether configured or defaulted.
        assertEquals(1, federation.getTopologyDefinitions().size());
        assertEquals(type, topology.getType());
        assertEquals(listGroups, listActual);
        // Only participants sharing a group with the local one are kept; in the custom case C
        // shares a group only with R, so the set is LOCAL and R.
        assertEquals(setParticipants, names(listParticipants));
        }

    /**
     * Every caller of ensureFederation gets the one federation of the cluster,
     * realized once from the FederationBuilder registered with the cluster.
     *
     * @throws Exception  if a caller fails
     */
    @Test
    public void shouldHandOneFederationToEveryCaller()
            throws Exception
        {
        // This test works on the real cluster and its registry, unlike the others, which realize a
        // builder directly.
        Cluster          cluster  = CacheFactory.getCluster();
        ResourceRegistry registry = cluster.getResourceRegistry();

        // The test is skipped, not failed, when the registry already holds a builder or a
        // federation, since the checks below assume a fresh registry.
        assumeTrue(registry.getResource(FederationBuilder.class) == null
                   && registry.getResource(Federation.class) == null, "the cluster has a federation already");

        // With no FederationBuilder registered, ensureFederation has nothing to realize and must
        // throw.
        assertThrows(ConfigurationException.class, () -> Federation.ensureFederation(cluster));

        AtomicInteger     cRealized = new AtomicInteger();
        // The override counts realizations and sleeps 50 ms so that concurrent callers overlap
        // while a realization is in progress.
        FederationBuilder bldr      = new FederationBuilder()
            {
            @Override
            public Federation realizeFederation()
                {
                cRealized.incrementAndGet();
                try
                    {
                    Thread.sleep(50);
                    }
                catch (InterruptedException e)
                    {
                    // InterruptedException is wrapped because this override declares no checked
                    // exception.
                    throw new IllegalStateException(e);
                    }
                return super.realizeFederation();
                }
            };
        bldr.setParticipantBuilders(List.of(participant(LOCAL), participant("B")));
        // Registering the builder is what lets ensureFederation realize a federation for the
        // cluster.
        registry.registerResource(FederationBuilder.class, bldr);

        int                      cCallers   = 8;
        // Every caller waits on this one latch, so all eight enter ensureFederation as close
        // together as possible.
        CountDownLatch           latch      = new CountDownLatch(1);
        ExecutorService          executor   = Executors.newFixedThreadPool(cCallers);
        List<Future<Federation>> listFuture = new ArrayList<>();
        Callable<Federation>     caller     = () ->
            {
            latch.await();
            return Federation.ensureFederation(cluster);
            };
        try
            {
            for (int i = 0; i < cCallers; i++)
                {
                listFuture.add(executor.submit(caller));
                }
            // Counting down only after all submissions releases every caller at once.
            latch.countDown();

            // Each result is awaited for at most ten seconds, so a hung caller fails the test
            // rather than blocking it.
            Federation federation = listFuture.get(0).get(10, TimeUnit.SECONDS);
            for (Future<Federation> future : listFuture)
                {
                assertSame(federation, future.get(10, TimeUnit.SECONDS));
                }
            // A later call from this thread must still return the same federation, and the counter
            // must show exactly one realization.
            assertSame(federation, Federation.ensureFederation(cluster));
            assertEquals(1, cRealized.get());
            assertEquals(LOCAL, federation.getLocalParticipant().getName());
            }
        finally
            {
            // shutdownNow interrupts any caller still waiting on the latch or sleeping.
            executor.shutdownNow();
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * The cases of {@link #shouldRealizeTopology}: the local participant, B,
     * C and R are defined.
     *
     * @return the cases
     */
    static Stream<Arguments> topologies()
        {
        // Active-active: one group where the local participant and B are each both sender and
        // receiver.
        TopologyBuilder.ActiveActiveTopologyBuilder bldrActive = new TopologyBuilder.ActiveActiveTopologyBuilder();
        bldrActive.setName("active-active");
        bldrActive.addGroupBuilder(group(Topology.Role.SENDER, LOCAL, Topology.Role.RECEIVER, LOCAL,
                                         Topology.Role.SENDER, "B", Topology.Role.RECEIVER, "B"));

        // Active-passive: the local participant sends to B only.
        TopologyBuilder.ActivePassiveTopologyBuilder bldrPassive = new TopologyBuilder.ActivePassiveTopologyBuilder();
        bldrPassive.setName("active-passive");
        bldrPassive.addGroupBuilder(group(Topology.Role.SENDER, LOCAL, Topology.Role.RECEIVER, "B"));

        // Custom: the local participant reaches C only through repeater R, in two groups.
        TopologyBuilder.CustomTopologyBuilder bldrCustom = new TopologyBuilder.CustomTopologyBuilder();
        bldrCustom.setName("custom");
        bldrCustom.setGroupBuilders(List.of(group(Topology.Role.SENDER, LOCAL, Topology.Role.REPEATER, "R"),
                                            group(Topology.Role.REPEATER, "R", Topology.Role.RECEIVER, "C")));

        // Hub-spoke: both spokes and the interceptor each become the receiver of a separate group
        // with the hub as sender, three groups in all.
        TopologyBuilder.HubSpokeBuilder bldrHubSpoke = new TopologyBuilder.HubSpokeBuilder();
        bldrHubSpoke.setName("hub-spoke");
        bldrHubSpoke.setHub(LOCAL);
        bldrHubSpoke.setSpoke("B");
        // A second setSpoke adds B and C rather than replacing, as the three expected groups show.
        bldrHubSpoke.setSpoke("C");
        bldrHubSpoke.setInterceptor("R");

        // Central replication: R is the hub, acting as repeater in every group; leaves are senders
        // and the interceptor C is a receiver.
        TopologyBuilder.CentralReplicationBuilder bldrCentral = new TopologyBuilder.CentralReplicationBuilder();
        bldrCentral.setName("central");
        bldrCentral.setHub("R");
        bldrCentral.setLeaf(LOCAL);
        bldrCentral.setLeaf("B");
        bldrCentral.setInterceptor("C");

        // Expected groups are listed in realization order; each role map holds all three roles,
        // with empty sets where a role has no member.
        return Stream.of(
            Arguments.of("none configured: all active", null, Topology.Type.ACTIVE_ACTIVE,
                         List.of(roles(Set.of(LOCAL, "B", "C", "R"), Set.of(LOCAL, "B", "C", "R"), Set.of())),
                         Set.of(LOCAL, "B", "C", "R")),
            Arguments.of("active-active", bldrActive, Topology.Type.ACTIVE_ACTIVE,
                         List.of(roles(Set.of(LOCAL, "B"), Set.of(LOCAL, "B"), Set.of())),
                         Set.of(LOCAL, "B")),
            Arguments.of("active-passive", bldrPassive, Topology.Type.ACTIVE_PASSIVE,
                         List.of(roles(Set.of(LOCAL), Set.of("B"), Set.of())),
                         Set.of(LOCAL, "B")),
            Arguments.of("custom", bldrCustom, Topology.Type.CUSTOM,
                         List.of(roles(Set.of(LOCAL), Set.of(), Set.of("R")),
                                 roles(Set.of(), Set.of("C"), Set.of("R"))),
                         Set.of(LOCAL, "R")),
            Arguments.of("hub-spoke", bldrHubSpoke, Topology.Type.HUB_SPOKE,
                         List.of(roles(Set.of(LOCAL), Set.of("B"), Set.of()),
                                 roles(Set.of(LOCAL), Set.of("C"), Set.of()),
                                 roles(Set.of(LOCAL), Set.of("R"), Set.of())),
                         Set.of(LOCAL, "B", "C", "R")),
            Arguments.of("central replication", bldrCentral, Topology.Type.CENTRAL_REPLICATION,
                         List.of(roles(Set.of(LOCAL), Set.of(), Set.of("R")),
                                 roles(Set.of("B"), Set.of(), Set.of("R")),
                                 roles(Set.of(), Set.of("C"), Set.of("R"))),
                         Set.of(LOCAL, "R")));
        }

    /**
     * Return a group builder of the roles and participants given in pairs.
     *
     * @param aoRoleName  role, name, role, name...
     *
     * @return the group builder
     */
    private static TopologyBuilder.GroupBuilder group(Object... aoRoleName)
        {
        // Arguments come in role-then-name pairs, so the array length must be even and each role
        // must be a Topology.Role.
        TopologyBuilder.GroupBuilder bldr = new TopologyBuilder.GroupBuilder();
        for (int i = 0; i < aoRoleName.length; i += 2)
            {
            String sName = (String) aoRoleName[i + 1];
            switch ((Topology.Role) aoRoleName[i])
                {
                // Repeated calls for the same role add names, which is how active-active gets two
                // senders and two receivers.
                case SENDER:
                    bldr.setSender(sName);
                    break;
                case RECEIVER:
                    bldr.setReceiver(sName);
                    break;
                // Any role other than sender or receiver is treated as repeater.
                default:
                    bldr.setRepeater(sName);
                    break;
                }
            }
        return bldr;
        }

    /**
     * Return the participants of a group by role.
     *
     * @param setSenders    the senders
     * @param setReceivers  the receivers
     * @param setRepeaters  the repeaters
     *
     * @return the participants by role
     */
    private static Map<Topology.Role, Set<String>> roles(Set<String> setSenders, Set<String> setReceivers,
            Set<String> setRepeaters)
        {
        // All three roles are put even when empty, because the realized maps are compared with
        // equals and hold every role.
        Map<Topology.Role, Set<String>> mapRoles = new EnumMap<>(Topology.Role.class);
        mapRoles.put(Topology.Role.SENDER,   setSenders);
        mapRoles.put(Topology.Role.RECEIVER, setReceivers);
        mapRoles.put(Topology.Role.REPEATER, setRepeaters);
        return mapRoles;
        }

    /**
     * Return a participant builder of the name.
     *
     * @param sName  the participant name
     *
     * @return the builder
     */
    private static ParticipantBuilder participant(String sName)
        {
        // Only the name is set, so every other setting stays at its default.
        ParticipantBuilder bldr = new ParticipantBuilder();
        bldr.setName(sName);
        return bldr;
        }

    /**
     * Realize the federation of the participants and the topology.
     *
     * @param listParticipants  the participant builders
     * @param bldrTopology      the topology's builder, or null for none
     *
     * @return the federation
     */
    private static Federation federation(List<ParticipantBuilder> listParticipants,
            TopologyBuilder.GroupListBuilder bldrTopology)
        {
        // A fresh builder is used per call, so no state is shared between cases.
        FederationBuilder bldr = new FederationBuilder();
        bldr.setParticipantBuilders(listParticipants);
        if (bldrTopology != null)
            {
            // The group-list builder is wrapped in a TopologyBuilder, whose setBuiltinTopology
            // returns the builder itself, allowing it to be listed inline.
            bldr.setTopologyBuilders(List.of(new TopologyBuilder().setBuiltinTopology(bldrTopology)));
            }
        return bldr.realizeFederation();
        }

    /**
     * Return the names of the participants.
     *
     * @param colParticipants  the participants
     *
     * @return their names
     */
    private static Set<String> names(Iterable<Participant> colParticipants)
        {
        // A set makes the comparison ignore order and duplicate names.
        Set<String> setNames = new HashSet<>();
        for (Participant participant : colParticipants)
            {
            setNames.add(participant.getName());
            }
        return setNames;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The name of the cluster, and so of the local participant.
     */
    private static final String LOCAL = CacheFactory.getCluster().getClusterName();
    }
