package com.tangosol.internal.federation.service.bus;

import com.oracle.coherence.common.internal.net.MultiplexedSocketProvider;
import com.oracle.coherence.common.net.InetSocketAddress32;
import com.oracle.coherence.common.net.SocketOptions;
import com.oracle.coherence.common.net.exabus.Depot;
import com.oracle.coherence.common.net.exabus.EndPoint;
import com.oracle.coherence.common.net.exabus.MessageBus;
import com.tangosol.coherence.component.util.NameService;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.net.messaging.Protocol;

import java.io.IOException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The EndPointManager keeps track of the {@link EndPoint}s of the message bus
 * and the participants they belong to:
 * <ul>
 *   <li>the destination EndPoint of each participant, the one messages to it
 *       are sent to: set by {@link #ensureEndPoint} (which connects the bus to
 *       one of the participant's remote addresses) or {@link #setEndPoint};</li>
 *   <li>the participant of each known EndPoint, destinations and the
 *       EndPoints of remote members that connected to this one
 *       ({@link #registerEndPoint});</li>
 *   <li>the protocol version negotiated with each participant and EndPoint,
 *       which selects the {@link Protocol.MessageFactory} used for them.</li>
 * </ul>
 */
public class EndPointManager
    {
    /**
     * Construct an EndPointManager.
     *
     * @param control  the FederatedCacheControl
     * @param bus      the message bus
     * @param depot    the depot resolving EndPoint names
     */
    public EndPointManager(FederatedCacheControl control, MessageBus bus, Depot depot)
        {
        f_control = control;
        f_bus     = bus;
        f_depot   = depot;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the FederatedCacheControl.
     *
     * @return the control
     */
    public FederatedCacheControl getControl()
        {
        return f_control;
        }

    /**
     * Return the EndPoint of the local message bus.
     *
     * @return the local EndPoint
     */
    public EndPoint getLocalEndPoint()
        {
        return f_bus.getLocalEndPoint();
        }

    // ----- message factories ----------------------------------------------

    /**
     * Return the MessageFactory of the protocol's current version.
     *
     * @return the message factory
     */
    public Protocol.MessageFactory getMessageFactory()
        {
        Protocol protocol = f_control.getProtocol();
        return protocol.getMessageFactory(protocol.getCurrentVersion());
        }

    /**
     * Return the MessageFactory of the version negotiated with a participant
     * (the current version if none was).
     *
     * @param sParticipant  the participant name
     *
     * @return the message factory
     */
    public Protocol.MessageFactory getMessageFactory(String sParticipant)
        {
        return getMessageFactory(sParticipant == null ? null : f_mapParticipantVersion.get(sParticipant));
        }

    /**
     * Return the MessageFactory of the version negotiated over an EndPoint
     * (the current version if none was).
     *
     * @param endPoint  the EndPoint
     *
     * @return the message factory
     */
    public Protocol.MessageFactory getMessageFactory(EndPoint endPoint)
        {
        return getMessageFactory(endPoint == null ? null : f_mapEndPointVersion.get(endPoint));
        }

    /**
     * Return the MessageFactory of a version.
     *
     * @param nVersion  the version, or null for the current one
     *
     * @return the message factory
     */
    protected Protocol.MessageFactory getMessageFactory(Integer nVersion)
        {
        return nVersion == null ? getMessageFactory() : f_control.getProtocol().getMessageFactory(nVersion);
        }

    // ----- EndPoint registry ----------------------------------------------

    /**
     * Register an EndPoint of a participant with the protocol version
     * negotiated over it: messages from the EndPoint are then attributed to
     * the participant.
     *
     * @param sParticipant  the participant name
     * @param endPoint      the EndPoint
     * @param nVersion      the negotiated protocol version
     */
    public void registerEndPoint(String sParticipant, EndPoint endPoint, int nVersion)
        {
        f_mapParticipantVersion.put(sParticipant, nVersion);
        if (endPoint != NULL_ENDPOINT)
            {
            f_mapEndPointParticipant.put(endPoint, sParticipant);
            f_mapEndPointVersion.put(endPoint, nVersion);
            }
        }

    /**
     * Set the destination EndPoint of a participant, which messages to it
     * are sent to.
     *
     * @param sParticipant  the participant name
     * @param endPoint      the EndPoint
     */
    public void setEndPoint(String sParticipant, EndPoint endPoint)
        {
        if (endPoint != NULL_ENDPOINT)
            {
            f_mapEndPointParticipant.put(endPoint, sParticipant);
            }
        f_mapParticipantEndPoint.put(sParticipant, endPoint);
        }

    /**
     * Return the destination EndPoint of a connected participant.
     *
     * @param sParticipant  the participant name
     *
     * @return the EndPoint
     *
     * @throws DisconnectedException if the participant is not connected
     */
    public EndPoint getEndPoint(String sParticipant)
        {
        EndPoint endPoint = f_mapParticipantEndPoint.get(sParticipant);
        if (endPoint == null)
            {
            throw new DisconnectedException("Participant " + sParticipant + " is not connected");
            }
        return endPoint;
        }

    /**
     * Return the destination EndPoint of a participant, connecting the bus to
     * the participant's next remote address if it has none: the name service
     * of the participant's cluster at that address names the endpoint of its
     * federated service; an address where no name service answers is the
     * endpoint itself, "transport://host:port". The depot resolves the
     * endpoint. The bus connects asynchronously; a failure arrives as a
     * DISCONNECT, and the next call tries the participant's next address.
     *
     * @param sParticipant  the participant name
     *
     * @return the EndPoint
     *
     * @throws IllegalArgumentException if the participant is unknown or has
     *         no remote address
     * @throws IllegalStateException if the participant's name service does
     *         not name its federated service (yet)
     */
    public synchronized EndPoint ensureEndPoint(String sParticipant)
        {
        EndPoint endPoint = f_mapParticipantEndPoint.get(sParticipant);
        if (endPoint != null)
            {
            return endPoint;
            }

        InetSocketAddress addr     = getNextAddress(sParticipant);
        String            sService = f_control.getCacheServiceName();
        String            sName;
        try
            {
            // the address of the remote cluster's name service, which names
            // the endpoint of its federated service
            sName = NameService.lookup(addr, sService);
            if (sName == null)
                {
                throw new IllegalStateException("The service " + sService + " of participant " + sParticipant
                        + " is not bound in its name service at " + addr);
                }
            }
        catch (IOException e)
            {
            // no name service answers: the address of the remote federated
            // service's endpoint
            InetAddress ip    = addr.getAddress();
            String      sHost = ip == null ? addr.getHostString() : ip.getHostAddress();
            if (sHost.indexOf(':') >= 0)
                {
                sHost = '[' + sHost + ']'; // an IPv6 literal
                }

            String sLocal = f_bus.getLocalEndPoint().getCanonicalName();
            sName = sLocal.substring(0, sLocal.indexOf("://")) + "://" + sHost + ':' + addr.getPort();
            }

        endPoint = f_depot.resolveEndPoint(sName);
        setEndPoint(sParticipant, endPoint);
        try
            {
            f_bus.connect(endPoint);
            }
        catch (RuntimeException e)
            {
            markEndPointDisconnected(endPoint);
            throw e;
            }
        return endPoint;
        }

    /**
     * Return the name of the participant an EndPoint belongs to.
     *
     * @param endPoint  the EndPoint
     *
     * @return the participant name, or null if the EndPoint is not known
     */
    public String getParticipantName(EndPoint endPoint)
        {
        return endPoint == null ? null : f_mapEndPointParticipant.get(endPoint);
        }

    /**
     * Forget a disconnected EndPoint.
     *
     * @param endPoint  the EndPoint
     *
     * @return true if it was the destination EndPoint of a participant
     */
    public boolean markEndPointDisconnected(EndPoint endPoint)
        {
        f_mapEndPointParticipant.remove(endPoint);
        f_mapEndPointVersion.remove(endPoint);

        boolean fDestination = false;
        for (Map.Entry<String, EndPoint> entry : f_mapParticipantEndPoint.entrySet())
            {
            if (endPoint.equals(entry.getValue())
                && f_mapParticipantEndPoint.remove(entry.getKey(), endPoint))
                {
                // the version is negotiated again on the next connection
                f_mapParticipantVersion.remove(entry.getKey());
                fDestination = true;
                }
            }
        return fDestination;
        }

    /**
     * Return a description of the EndPoints known.
     *
     * @return the description
     */
    public String getVerboseState()
        {
        return "EndPointManager: local EndPoint " + getLocalEndPoint()
               + "\nDestination EndPoints: " + new HashMap<>(f_mapParticipantEndPoint)
               + "\nKnown EndPoints: " + new HashMap<>(f_mapEndPointParticipant)
               + "\nProtocol versions by participant: " + new HashMap<>(f_mapParticipantVersion)
               + "\nProtocol versions by EndPoint: " + new HashMap<>(f_mapEndPointVersion);
        }

    // ----- internal -------------------------------------------------------

    /**
     * Return the next remote address of a participant: the addresses its
     * configuration gives for this (local) participant, or its default ones,
     * in turn, starting over after the last.
     *
     * @param sParticipant  the participant name
     *
     * @return the address
     *
     * @throws IllegalArgumentException if the participant is unknown or has
     *         no address
     */
    protected InetSocketAddress getNextAddress(String sParticipant)
        {
        Federation  federation  = f_control.getFederation();
        Participant participant = federation.findParticipant(sParticipant);
        if (participant == null)
            {
            throw new IllegalArgumentException("Unknown participant " + sParticipant);
            }

        SocketAddressProvider provider = f_mapAddressProvider.get(sParticipant);
        SocketAddress         addr     = provider == null ? null : provider.getNextAddress();
        if (addr == null)
            {
            // (re)start with a fresh provider
            ParameterizedBuilder<SocketAddressProvider> bldr =
                    participant.getAddressProviderBuilder(federation.getLocalParticipant().getName());
            provider = bldr == null ? null : bldr.realize(NO_PARAMETERS,
                    f_control.getCacheService().getContextClassLoader(), null);
            addr     = provider == null ? null : provider.getNextAddress();
            if (addr == null)
                {
                f_mapAddressProvider.remove(sParticipant);
                throw new IllegalArgumentException("Participant " + sParticipant + " has no remote addresses");
                }
            f_mapAddressProvider.put(sParticipant, provider);
            }

        if (addr instanceof InetSocketAddress32)
            {
            return MultiplexedSocketProvider.getTransportAddress((InetSocketAddress32) addr);
            }
        if (addr instanceof InetSocketAddress)
            {
            return (InetSocketAddress) addr;
            }
        throw new IllegalArgumentException("Participant " + sParticipant + " has a remote address "
                + addr + " that is not an IP socket address");
        }

    // ----- inner class: WrapperSocketOptions ------------------------------

    /**
     * The socket options of the federation's bus connections: those of the
     * wrapped options, except that SO_KEEPALIVE is on unless set explicitly
     * here. Federation connections between clusters are long lived and may
     * stay idle for long (nothing to replicate), which firewalls and NAT on
     * the way tend to drop silently; TCP keep-alive keeps them known.
     */
    public static class WrapperSocketOptions
            extends SocketOptions
        {
        /**
         * Construct a WrapperSocketOptions.
         *
         * @param options  the options wrapped, or null
         */
        public WrapperSocketOptions(SocketOptions options)
            {
            f_options = options;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getOption(int nId)
                throws SocketException
            {
            Object oValue = super.getOption(nId);
            if (oValue == null)
                {
                oValue = nId == SO_KEEPALIVE ? Boolean.TRUE
                         : f_options == null ? null : f_options.getOption(nId);
                }
            return oValue;
            }

        /**
         * The options wrapped.
         */
        private final SocketOptions f_options;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The placeholder EndPoint of participants reached without a bus
     * (interceptor participants).
     */
    public static final EndPoint NULL_ENDPOINT = new EndPoint()
        {
        @Override
        public String getCanonicalName()
            {
            return "null";
            }

        @Override
        public String toString()
            {
            return "NULL_ENDPOINT";
            }
        };

    /**
     * The resolver of an address provider's parameters: none are in scope.
     */
    private static final ParameterResolver NO_PARAMETERS = sName -> null;

    // ----- data members ---------------------------------------------------

    /**
     * The FederatedCacheControl.
     */
    private final FederatedCacheControl f_control;

    /**
     * The message bus.
     */
    private final MessageBus f_bus;

    /**
     * The depot resolving EndPoint names.
     */
    private final Depot f_depot;

    /**
     * The destination EndPoint of each participant.
     */
    private final ConcurrentMap<String, EndPoint> f_mapParticipantEndPoint = new ConcurrentHashMap<>();

    /**
     * The participant of each known EndPoint.
     */
    private final ConcurrentMap<EndPoint, String> f_mapEndPointParticipant = new ConcurrentHashMap<>();

    /**
     * The protocol version negotiated with each participant.
     */
    private final ConcurrentMap<String, Integer> f_mapParticipantVersion = new ConcurrentHashMap<>();

    /**
     * The protocol version negotiated over each EndPoint.
     */
    private final ConcurrentMap<EndPoint, Integer> f_mapEndPointVersion = new ConcurrentHashMap<>();

    /**
     * The address provider in use for each participant.
     */
    private final Map<String, SocketAddressProvider> f_mapAddressProvider = new HashMap<>();
    }
