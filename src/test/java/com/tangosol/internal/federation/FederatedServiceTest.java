/*
 * Starts, in a BeforeAll, one federated cache service for participant A on a cluster port taken
 * from a free local port. Participant B is configured to start paused, at the address of a second
 * free port, and the scheme uses a LeastConnectionsBalancer. The cache, service, federation
 * control and balancer are kept in static fields that all tests share, so what one test leaves in
 * them is visible to the next. The tests check B's paused state and its journal, the published
 * endpoint and load and the name-service lookup that goes through the balancer, the load tracked
 * for a joined member, and key partitioning.
 */
package com.tangosol.internal.federation;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.util.NameService;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache.FederatedCache;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache.FederatedCache$ServiceLoad;
import com.tangosol.coherence.config.CacheConfig;
import com.tangosol.coherence.config.CacheMapping;
import com.tangosol.coherence.config.builder.ListBasedAddressProviderBuilder;
import com.tangosol.coherence.config.builder.federation.FederationBuilder;
import com.tangosol.coherence.config.builder.federation.ParticipantBuilder;
import com.tangosol.coherence.config.scheme.FederatedScheme;
import com.tangosol.internal.federation.journal.AckKey;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.FederationKeyPartitioningStrategy;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;
import com.tangosol.net.FederatedCacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.federation.FederatedServiceLoadBalancer;
import com.tangosol.net.partition.DefaultKeyPartitioningStrategy;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.net.partition.SimplePartitionKey;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A federated cache service of participant A, configured as its host
 * configures it (builders, a federated scheme with a load balancer), whose
 * participant B is configured to start paused and never runs.
 */
public class FederatedServiceTest
    {
    @BeforeAll
    public static void startService()
            throws IOException
        {
        // The cluster name and port are set before CacheFactory.getCluster() below first reaches
        // the cluster, so it starts as "A" on that port.
        s_nPort = freePort();
        System.setProperty("coherence.cluster", "A");
        System.setProperty("coherence.cluster.port", String.valueOf(s_nPort));

        ParticipantBuilder bldrA = new ParticipantBuilder();
        bldrA.setName("A");
        ParticipantBuilder bldrB = new ParticipantBuilder();
        bldrB.setName("B");
        // B begins with the "pause" action; its remote address is another free local port.
        bldrB.setInitialAction("pause");
        bldrB.setRemoteAddressProviderBuilder(new ListBasedAddressProviderBuilder().add("localhost", freePort()));
        FederationBuilder bldrFederation = new FederationBuilder();
        bldrFederation.setParticipantBuilders(List.of(bldrA, bldrB));
        // The federation builder is registered before the cache factory creates the service.
        CacheFactory.getCluster().getResourceRegistry().registerResource(FederationBuilder.class, bldrFederation);

        FederatedScheme scheme = new FederatedScheme();
        scheme.setSchemeName("federated");
        scheme.setLoadBalancer(s_balancer);
        CacheConfig config = new CacheConfig();
        config.addCachingScheme(scheme);
        // The "*" mapping sends every cache name, including "example", to the "federated" scheme.
        config.getMappingRegistry().register(new CacheMapping("*", "federated"));

        s_cache   = new ExtensibleConfigurableCacheFactory(config).ensureTypedCache("example", null, null);
        // The scheme is federated, so the cache's service can be cast to FederatedCache.
        s_service = (FederatedCache) s_cache.getCacheService();
        s_control = s_service.getFederatedCacheControl();
        }

    /**
     * B starts paused: a change is journaled for it and stays.
     */
    @Test
    public void shouldApplyInitialAction()
            throws InterruptedException
        {
        DestinationController controller = s_control.getController("B");
        NamedCache            cacheJournal = s_service.ensureCache(s_control.getJournalCacheName(), null);

        s_cache.put("k", "v");
        // The sleep gives the service time to journal the put; B is still paused, so the journal
        // keeps exactly that one entry.
        Thread.sleep(500);
        assertEquals(DestinationController.State.PAUSED, controller.getState());
        assertEquals(1, cacheJournal.size());
        }

    /**
     * The service publishes its endpoint and its load; a lookup of the
     * service in the cluster's name service answers the endpoint, routed
     * through the load balancer, which was given the service and its load.
     */
    @Test
    public void shouldResolveLookupThroughLoadBalancer()
            throws IOException
        {
        // The service publishes its endpoint and its load in this member's config map.
        Map mapConfig = s_service.getThisMemberConfigMap();
        String sEndPoint = (String) mapConfig.get("federation-endpoint");

        assertEquals(s_service.getLocalEndPoint(), sEndPoint);
        // A lookup of the service name at this member's address and cluster port must answer the
        // same endpoint; afterwards the balancer has been given the service, has counted a lookup,
        // and holds this member's load.
        assertEquals(sEndPoint, NameService.lookup(new InetSocketAddress(s_service.getThisMember().getAddress(), s_nPort),
                                                   s_service.getServiceName()));
        assertSame(s_service, s_balancer.m_service);
        assertTrue(s_balancer.m_cLookups > 0);
        assertTrue(s_balancer.f_mapLoads.containsKey(s_service.getThisMember()));
        assertTrue(mapConfig.get("federation-service-load") instanceof Map);
        }

    /**
     * The load that another member publishes in its configuration map is
     * tracked for it and handed to the load balancer.
     */
    @Test
    public void shouldTrackLoadOfJoinedMember()
        {
        // Member 2 is built at this member's address in cluster "A" and announced as joined by
        // hand, so its config map can carry a load.
        Member member = new Member(2, s_service.getThisMember().getAddress(), "A");
        s_service.onNotifyServiceJoined(member);

        FederatedCache$ServiceLoad load = new FederatedCache$ServiceLoad();
        load.updateConnectionCount(3);
        // The published load of 3 connections must reach both the service's load map and the
        // balancer through update.
        s_service.getServiceMemberSet().getMemberConfigMap(2).put("federation-service-load", load.toMap());

        assertEquals(3, ((FederatedCache$ServiceLoad) s_service.getServiceLoadMap().get(member)).getConnectionCount());
        assertEquals(3, s_balancer.f_mapLoads.get(member).getConnectionCount());
        // Removes member 2 from the service again once the check is done.
        s_service.onNotifyServiceLeft(member);
        }

    /**
     * The federation's partition-aware keys stay in their partitions; user
     * keys are placed by the configured strategy.
     */
    @Test
    public void shouldKeepInternalKeysInTheirPartition()
        {
        KeyPartitioningStrategy strategy = s_service.getKeyPartitioningStrategy();
        assertInstanceOf(FederationKeyPartitioningStrategy.class, strategy);

        // Internal keys carry their own partition: PartitionAwareLong(7, …) goes to 7, the
        // AckKey's last argument 9 to 9, and the partition key 11 to 11.
        assertEquals(7, strategy.getKeyPartition(new PartitionAwareLong(7, 12345L)));
        assertEquals(9, strategy.getKeyPartition(new AckKey(-1, "A", 9)));
        assertEquals(11, strategy.getKeyPartition(SimplePartitionKey.getPartitionKey(11)));

        // A default strategy over the same service gives the expected partition of plain user
        // keys.
        KeyPartitioningStrategy strategyDefault = new DefaultKeyPartitioningStrategy();
        strategyDefault.init(s_service);
        for (String sKey : List.of("a", "user-key", "42"))
            {
            assertEquals(strategyDefault.getKeyPartition(sKey), strategy.getKeyPartition(sKey));
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return a free port of this machine.
     *
     * @return the port
     *
     * @throws IOException if no port can be had
     */
    private static int freePort()
            throws IOException
        {
        // Port 0 asks the system for any free port; the socket is closed on return, and only the
        // number is kept.
        try (ServerSocket socket = new ServerSocket(0))
            {
            return socket.getLocalPort();
            }
        }

    // ----- inner class: LeastConnectionsBalancer ---------------------------

    /**
     * Orders the members by their number of connections.
     */
    public static class LeastConnectionsBalancer
            implements FederatedServiceLoadBalancer<FederatedCache$ServiceLoad>
        {
        public void init(FederatedCacheService service)
            {
            // Stores the service so the test can check which service the balancer was given.
            m_service = service;
            }

        public void update(com.tangosol.net.Member member, FederatedCache$ServiceLoad load)
            {
            // A null load removes the member's entry; any other load replaces the one stored for
            // it.
            if (load == null)
                {
                f_mapLoads.remove(member);
                }
            else
                {
                f_mapLoads.put(member, load);
                }
            }

        public List<com.tangosol.net.Member> getMemberList(com.tangosol.net.Member client)
            {
            // Counts the lookup, then sorts a copy of the tracked members by their loads with
            // compare.
            m_cLookups++;
            List<com.tangosol.net.Member> listMembers = new ArrayList<>(f_mapLoads.keySet());
            listMembers.sort((m1, m2) -> compare(f_mapLoads.get(m1), f_mapLoads.get(m2)));
            return listMembers;
            }

        public int compare(FederatedCache$ServiceLoad load1, FederatedCache$ServiceLoad load2)
            {
            // The order is whatever FederatedCache$ServiceLoad.compareTo gives.
            return load1.compareTo(load2);
            }

        /**
         * The service.
         */
        private volatile FederatedCacheService m_service;

        /**
         * The number of lookups.
         */
        private volatile int m_cLookups;

        /**
         * The loads by member.
         */
        private final Map<com.tangosol.net.Member, FederatedCache$ServiceLoad> f_mapLoads = new ConcurrentHashMap<>();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The load balancer.
     */
    private static final LeastConnectionsBalancer s_balancer = new LeastConnectionsBalancer();

    /**
     * The cluster's port.
     */
    private static int s_nPort;

    /**
     * The cache.
     */
    private static NamedCache s_cache;

    /**
     * The service.
     */
    private static FederatedCache s_service;

    /**
     * The service's federation control.
     */
    private static FederatedCacheControl s_control;
    }
