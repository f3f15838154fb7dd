/*
 * Stand-in for the grid's core: the cluster component
 * (com.tangosol.coherence.component.net.Cluster), here a cluster of one
 * member (id 1) in this JVM.
 */
package com.tangosol.coherence.component.net;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.NameService;
import com.tangosol.coherence.component.util.SafeService;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.oracle.coherence.common.net.SSLSettings;
import com.oracle.coherence.common.net.SSLSocketProvider;
import com.oracle.coherence.common.net.SocketProvider;
import com.oracle.coherence.common.net.exabus.Depot;
import com.oracle.coherence.common.net.exabus.MessageBus;
import com.tangosol.net.Service;
import com.tangosol.net.management.Registry;
import com.tangosol.util.ResourceRegistry;
import com.tangosol.util.SimpleResourceRegistry;

import java.io.IOException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import java.util.HashMap;
import java.util.Map;

/**
 * The cluster of this JVM: one member that runs its services locally.
 */
public class Cluster
        implements com.tangosol.net.Cluster
    {
    /**
     * Return the service of the name, making it if needed; the caller starts
     * a service that does not run. A "DistributedCache" service is the
     * PartitionedCache component; a "FederatedCache" service is the
     * FederatedCache component, handed out wrapped in its safe service.
     *
     * @param sName  the service name
     * @param sType  the service type
     *
     * @return the service
     */
    public synchronized Service ensureService(String sName, String sType)
        {
        Service service = m_mapServices.get(sName);
        if (service == null)
            {
            if (TYPE_DISTRIBUTED.equals(sType))
                {
                service = new PartitionedCache(sName, this);
                }
            else if (TYPE_FEDERATED.equals(sType))
                {
                PartitionedCache serviceFed = (PartitionedCache) instantiate(COMPONENT_FEDERATED, sName);
                SafeService      serviceSafe = (SafeService) instantiate(COMPONENT_SAFE_FEDERATED, sName);
                serviceFed.setCluster(this);
                serviceSafe.setService(serviceFed);
                service = serviceSafe;
                }
            else
                {
                throw new IllegalArgumentException("Unsupported service type: " + sType);
                }
            m_mapServices.put(sName, service);
            }
        return service;
        }

    public com.tangosol.net.Member getLocalMember()
        {
        return f_memberLocal;
        }

    public boolean isRunning()
        {
        return true;
        }

    /**
     * Return the cluster name: the "coherence.cluster" property, read when
     * the cluster was made (default "Cluster").
     *
     * @return the cluster name
     */
    public String getClusterName()
        {
        return f_sClusterName;
        }

    public ResourceRegistry getResourceRegistry()
        {
        return f_registry;
        }

    public synchronized Service getService(String sName)
        {
        return m_mapServices.get(sName);
        }

    /**
     * Return the management of the local member, which registers MBeans in
     * the platform MBean server.
     *
     * @return the registry
     */
    public synchronized Registry getManagement()
        {
        if (m_registryMBean == null)
            {
            m_registryMBean = new Registry(this);
            }
        return m_registryMBean;
        }

    /**
     * Return the cluster service, which knows the local member.
     *
     * @return the cluster service
     */
    public ClusterService getClusterService()
        {
        return f_serviceCluster;
        }

    /**
     * Return the socket manager, which knows the cluster's acceptor.
     *
     * @return the socket manager
     */
    public SocketManager getSocketManager()
        {
        return f_managerSocket;
        }

    /**
     * Return the cluster's operational settings.
     *
     * @return the dependencies
     */
    public Dependencies getDependencies()
        {
        return f_deps;
        }

    /**
     * Make a message bus for the service on the transport, bound to the
     * host and port; the cluster's port, which its name service holds, is
     * shared by binding the bus to any free port: peers reach it through a
     * lookup of the service in the name service.
     *
     * @param sServiceType  the type of the service that uses the bus
     * @param sTransport    the transport, e.g. "tmb"
     * @param depot         the depot that makes the bus
     * @param sHost         the address to bind to
     * @param nPort         the port to bind to (0 for any)
     *
     * @return the bus
     */
    public MessageBus createMessageBus(String sServiceType, String sTransport, Depot depot, String sHost, int nPort)
        {
        NameService nameService = (NameService) f_registry.getResource(com.tangosol.net.NameService.class);
        int         nPortBus    = nameService != null && nameService.getLocalPort() == nPort ? 0 : nPort;
        return depot.createMessageBus(depot.resolveEndPoint(sTransport + "://" + sHost + ":" + nPortBus));
        }

    /**
     * Make a message bus for the service on the transport, bound to the
     * host and port.
     *
     * @param sServiceType  the type of the service that uses the bus
     * @param sTransport    the transport, e.g. "tmb"
     * @param depot         the depot that makes the bus
     * @param sHost         the address to bind to
     * @param nPort         the port to bind to (0 for any)
     * @param fShared       true to share the port with the cluster's
     *                      acceptor (the stand-in binds it alone)
     *
     * @return the bus
     */
    public MessageBus createMessageBus(String sServiceType, String sTransport, Depot depot, String sHost, int nPort,
            boolean fShared)
        {
        return createMessageBus(sServiceType, sTransport, depot, sHost, nPort);
        }

    // ----- inner class: ClusterService -------------------------------------

    /**
     * The cluster service: the service that knows the members.
     */
    public class ClusterService
        {
        /**
         * Return the local member.
         *
         * @return the local member
         */
        public Member getThisMember()
            {
            return f_memberLocal;
            }
        }

    // ----- inner class: SocketManager --------------------------------------

    /**
     * The socket manager: the cluster's acceptor.
     */
    public static class SocketManager
        {
        /**
         * Return the cluster's acceptor.
         *
         * @return the acceptor channel
         */
        public AcceptorChannel getAcceptorChannel()
            {
            return f_channelAcceptor;
            }

        /**
         * The acceptor.
         */
        private final AcceptorChannel f_channelAcceptor = new AcceptorChannel();
        }

    /**
     * The cluster's acceptor: its port is the "coherence.cluster.port"
     * property (default 0, any free port).
     */
    public static class AcceptorChannel
        {
        /**
         * Return the port of the acceptor.
         *
         * @return the port
         */
        public int getPort()
            {
            return Integer.getInteger("coherence.cluster.port", 0);
            }
        }

    // ----- inner class: Dependencies ---------------------------------------

    /**
     * The cluster's operational settings.
     */
    public static class Dependencies
        {
        /**
         * Return the factory of the socket providers.
         *
         * @return the socket provider factory
         */
        public SocketProviderFactory getSocketProviderFactory()
            {
            return f_factory;
            }

        /**
         * The socket provider factory.
         */
        private final SocketProviderFactory f_factory = new SocketProviderFactory();
        }

    /**
     * The factory of socket providers: the stand-in has plain TCP only.
     */
    public static class SocketProviderFactory
        {
        /**
         * Return the SSL settings of the provider.
         *
         * @param provider  the socket provider
         *
         * @return null for a plain provider
         *
         * @throws UnsupportedOperationException for an SSL provider: the
         *         stand-in has no SSL
         */
        public SSLSettings getSSLSettings(SocketProvider provider)
            {
            if (provider instanceof SSLSocketProvider)
                {
                throw new UnsupportedOperationException("The stand-in cluster has no SSL");
                }
            return null;
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Start the name service on the cluster's port, if the
     * "coherence.cluster.port" property sets one, and register it.
     */
    private void startNameService()
        {
        Integer IPort = Integer.getInteger("coherence.cluster.port");
        if (IPort != null)
            {
            try
                {
                f_registry.registerResource(com.tangosol.net.NameService.class,
                        new NameService(f_memberLocal.getAddress(), IPort));
                }
            catch (IOException e)
                {
                throw new IllegalStateException("Cannot start the name service on port " + IPort, e);
                }
            }
        }

    /**
     * Make the component of the class, named and initialized.
     *
     * @param sClass  the component class name
     * @param sName   the component name
     *
     * @return the component
     */
    private static Object instantiate(String sClass, String sName)
        {
        try
            {
            return Class.forName(sClass).getConstructor(String.class, Component.class, boolean.class)
                    .newInstance(sName, null, true);
            }
        catch (ReflectiveOperationException e)
            {
            throw new IllegalStateException("Cannot make the component " + sClass, e);
            }
        }

    /**
     * Return the address of the "coherence.localhost" property, or the
     * loopback address.
     *
     * @return the local address
     */
    private static InetAddress getLocalAddress()
        {
        String sHost = System.getProperty("coherence.localhost");
        try
            {
            return sHost == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(sHost);
            }
        catch (UnknownHostException e)
            {
            throw new IllegalArgumentException("Unknown coherence.localhost: " + sHost, e);
            }
        }

    // ----- constants ------------------------------------------------------

    /**
     * The type of the partitioned cache service.
     */
    public static final String TYPE_DISTRIBUTED = "DistributedCache";

    /**
     * The type of the federated cache service.
     */
    public static final String TYPE_FEDERATED = "FederatedCache";

    /**
     * The component of the federated cache service.
     */
    private static final String COMPONENT_FEDERATED =
            "com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache.FederatedCache";

    /**
     * The safe service that callers of the federated cache service get.
     */
    private static final String COMPONENT_SAFE_FEDERATED =
            "com.tangosol.coherence.component.util.safeService.safeCacheService.safeDistributedCacheService.SafeFederatedCacheService";

    // ----- data members ---------------------------------------------------

    /**
     * The cluster name.
     */
    private final String f_sClusterName = System.getProperty("coherence.cluster", "Cluster");

    /**
     * The local member, on the "coherence.localhost" address (default the
     * loopback address).
     */
    private final Member f_memberLocal = new Member(1, getLocalAddress(), f_sClusterName);

    /**
     * The cluster's resources.
     */
    private final ResourceRegistry f_registry = new SimpleResourceRegistry();

    /**
     * The cluster service.
     */
    private final ClusterService f_serviceCluster = new ClusterService();

    /**
     * The socket manager.
     */
    private final SocketManager f_managerSocket = new SocketManager();

    /**
     * The operational settings.
     */
    private final Dependencies f_deps = new Dependencies();

    {
    startNameService();
    }

    /**
     * The management of the local member, once asked for.
     */
    private Registry m_registryMBean;

    /**
     * The services by name.
     */
    private final Map<String, Service> m_mapServices = new HashMap<>();
    }
