package com.tangosol.internal.federation.service.bus;

import com.oracle.common.base.Blocking;
import com.oracle.common.base.Collector;
import com.oracle.common.base.Continuation;
import com.oracle.common.base.Converter;
import com.oracle.common.io.BufferManagers;
import com.oracle.common.io.BufferSequence;
import com.oracle.common.io.BufferSequenceInputStream;
import com.oracle.common.io.BufferSequenceOutputStream;
import com.oracle.common.net.SSLSocketProvider;
import com.oracle.common.net.SocketProvider;
import com.oracle.common.net.exabus.EndPoint;
import com.oracle.common.net.exabus.Event;
import com.oracle.common.net.exabus.MessageBus;
import com.tangosol.internal.federation.protocol.FederationMessage;
import com.tangosol.internal.federation.service.FederatedBackingMapManager;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.FederationPofContext;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WrapperBufferInput;
import com.tangosol.io.WrapperBufferOutput;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Request;
import com.tangosol.net.messaging.Response;
import com.tangosol.util.Base;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The MessageHandler is an {@link Collector} of the TMB events, which are
 * converted into Federation protocol messages.
 *
 * This class represents a lower layer of the {@link FederatedCacheControl}
 * hierarchy of objects, providing an abstraction of the message bus.
 */
public class MessageHandler
        implements Collector<Event>
    {
    public MessageHandler(FederatedCacheControl cacheControl)
        {
        FederatedCacheComponent    cacheService = cacheControl.getCacheService();
        FederatedBackingMapManager manager     = cacheControl.getBackingMapManager();
        SocketProvider             provider    = manager.getSocketProvider();
        // The scheme follows the socket provider: "tmbs" when it is an SSLSocketProvider,
        // otherwise "tmb".
        MessageBus                 bus         = cacheService.createMessageBus(provider instanceof SSLSocketProvider
                                                                               ? "tmbs"
                                                                               : "tmb",
                                                    provider, cacheControl.getBackingMapManager().getAddressProvider());
        // The collector is registered here, but no events arrive until start() opens the bus.
        bus.setEventCollector(this);
        f_control     = cacheControl;
        f_bus         = bus;
        f_manager     = new EndPointManager(cacheControl, bus, cacheService.getDepot());
        // The debug flag is read once, so later log-level changes do not affect this handler.
        f_fDebug      = CacheFactory.isLogEnabled(9);

        // The local endpoint name is reported only after all fields are assigned.
        f_control.getCacheService().onMessageBusCreated(f_bus.getLocalEndPoint().getCanonicalName());
        }

    // ----- Collector interface --------------------------------------------

    public void add(Event evt)
        {
        if (f_fDebug)
            {
            CacheFactory.log("MessageBus event: " + evt, 9);
            }

        // Any failure while handling one event is logged and swallowed, so it never reaches the
        // bus's event delivery.
        try
            {
            switch (evt.getType())
                {
                case MESSAGE:
                    // The MESSAGE event is not disposed here. onMessage disposes it right away for
                    // a Response, or the EventContinuation disposes it after processing.
                    onMessage(evt);
                    break;
                case RECEIPT:
                    // The RECEIPT content is the BufferSequence that send() supplied as the
                    // receipt. Disposing it here releases the outbound buffers once the bus has
                    // finished with them.
                    BufferSequence content = (BufferSequence) evt.getContent();
                    content.dispose();
                    evt.dispose();

                    break;
                case DISCONNECT:
                    onDisconnect(evt.getEndPoint());
                    evt.dispose();
                    break;
                case BACKLOG_EXCESSIVE:
                    // The event is not disposed here. onBacklogExcessive disposes it for a remote
                    // endpoint and passes it undisposed to the control for the local endpoint.
                    onBacklogExcessive(evt);
                    break;
                case BACKLOG_NORMAL:
                    onBacklogNormal(evt.getEndPoint());
                    evt.dispose();
                    break;
                default:
                    evt.dispose();
                    break;
                }
            }
        catch (Throwable e)
            {
            CacheFactory.log(e);
            }
        }

    // ----- public API -----------------------------------------------------

    public void flush()
        {
        }

    /**
     * Start the MessageHandler.
     */
    public void start()
        {
        f_bus.open();
        }

    /**
     * Stop the MessageHandler.
     */
    public void stop()
        {
        try
            {
            // The flag is set before close, so DISCONNECT events raised while the bus closes do
            // not release their endpoints.
            m_fStopping = true;
            f_bus.close();
            }
        catch (Exception e) {}
        }

    /**
     * Send the specified message to the specified participant.
     *
     * @param message  the message to send
     *
     * @param sParticipant  the participant to send the message to
     *
     * @return  the number of bytes sent
     */
    public long sendMessage(Message message, String sParticipant)
        {
        assert (sParticipant != null);
        // This looks up an existing endpoint, unlike sendRequest(String), which uses
        // ensureEndPoint. disconnect(String) treats a DisconnectedException from this lookup as
        // nothing to do.
        return send(message, getEndPointManager().getEndPoint(sParticipant));
        }

    /**
     * Send the specified message to the specified participant.
     *
     * @param message   the message to send
     *
     * @param endPoint  the EndPoint to send the message
     *
     * @return  the number of bytes sent
     *
     * @throws {@link DisconnectedException} if the specified endPoint does not have an associated participant
     */
    public long sendMessage(Message message, EndPoint endPoint)
        {
        String sParticipant = getEndPointManager().getParticipantName(endPoint);

        if (sParticipant == null)
            {
            // A null participant name means the endpoint is not associated with any participant.
            throw new DisconnectedException(String.format("EndPoint %s is disconnected", endPoint));
            }

        return send(message, endPoint);
        }

    protected long send(Message message, EndPoint endPoint)
        {
        MessageBus     bus      = f_bus;
        BufferSequence sequence = f_converterToSequence.convert(message);

        if (f_fDebug)
            {
            CacheFactory.log(String.format("Sending message %s to endpoint %s", message, endPoint),
                             9);
            }

        // The sequence is passed as both the message and its receipt, so the bus hands it back in
        // a RECEIPT event, and add() disposes it there. The bus is flushed after every single
        // send.
        bus.send(endPoint, sequence, sequence);
        bus.flush();

        return sequence.getLength();
        }

    /**
     * Send the specified request to the specified participant and return the
     * Request.Status.
     *
     * @param request        the request to send
     * @param sParticipant   the participant to send the request to
     *
     * @return  a {@link Request.Status} object for the request
     */
    public Request.Status sendRequest(Request request, String sParticipant)
        {
        return sendRequest(request, getEndPointManager().ensureEndPoint(sParticipant));
        }

    public Request.Status sendRequest(Request request, EndPoint endPoint)
        {
        // Ids start at 0 and are unique within this handler only. They key f_mapPendingRequest and
        // are matched against Response.getRequestId().
        long          nRequestId = f_atomicRequestId.getAndIncrement();
        RequestStatus status;

        request.setId(nRequestId);

        // The endpoint is recorded on the request so onDisconnect can cancel it. onDisconnect
        // casts every pending request to FederationMessage.
        if (request instanceof FederationMessage)
            {
            ((FederationMessage) request).setEndPoint(endPoint);
            }

        status = new RequestStatus(request);
        // The status is registered before the send, so a response that arrives before sendMessage
        // returns still finds it in the map.
        f_mapPendingRequest.put(nRequestId, status);
        sendMessage(request, endPoint);

        return status;
        }

    /**
     * Forcibly disconnect the specified participant.
     */
    public void disconnect(String sParticipant)
        {
        try
            {
            disconnect(getEndPointManager().getEndPoint(sParticipant));
            }
        catch(DisconnectedException e)
            {
            // No-op, nothing to do
            }
        }

    /**
     * Forcibly disconnect the specified participant.
     *
     * If the specified EndPoint is null, there is no effect and the method
     * returns immediately.
     */
    public void disconnect(EndPoint endPoint)
        {
        // A null endpoint is a no-op.
        if (endPoint != null)
            {
            f_bus.disconnect(endPoint);
            }
        }

    public EndPointManager getEndPointManager()
        {
        return f_manager;
        }

    // ----- event handling helpers -----------------------------------------

    /**
     * Process a MESSAGE event.
     *
     * @param evt  the MESSAGE event
     */
    protected void onMessage(Event evt)
        {
        BufferSequence sequence = (BufferSequence) evt.getContent();
        Message        message  = f_converterToMessage.convert(sequence);
        String         sP       = getEndPointManager().getParticipantName(evt.getEndPoint());

        if (f_fDebug)
            {
            CacheFactory.log(String.format("%n%nReceived message %s from participant %s%n%n", message, sP),
                             9);
            }

        // Every inbound message is cast to FederationMessage. Control, participant, length and
        // receipt time are set before it is processed.
        FederationMessage fedMsg = (FederationMessage) message;

        fedMsg.setControl(f_control);
        fedMsg.setParticipantName(sP);
        // The length is the byte count of the received sequence.
        fedMsg.setMessageLength(sequence.getLength());
        fedMsg.setReceivedTimestamp(Base.getSafeTimeMillis());
        ((FederationMessage) message).setEndPoint(evt.getEndPoint());

        // A Response completes its pending RequestStatus on the delivering thread and releases the
        // event at once. Any other message keeps the event, and so its received buffers, alive
        // until its continuation runs.
        if (fedMsg instanceof Response)
            {
            try
                {
                onResponse((Response) fedMsg);
                }
            finally
                {
                evt.dispose();
                }
            }
        else
            {
            fedMsg.process(new EventContinuation(evt));
            }
        }

    /**
     * Process a {@link Response} {@link Message}.
     *
     * @param response  the {@link Response}
     */
    protected void onResponse(Response response)
        {
        f_mapPendingRequest.get(response.getRequestId()).setResponse(response);
        }

    /**
     * Process a DISCONNECT event.
     *
     * @param endPoint  the disconnected EndPoint
     */
    protected void onDisconnect(EndPoint endPoint)
        {
        CacheFactory.log(String.format("onDisconnect(%s)", endPoint), 7);

        String sP = getEndPointManager().getParticipantName(endPoint);

        getEndPointManager().markEndPointDisconnected(endPoint);

        if (sP == null)
            {
            if (CacheFactory.isLogEnabled(7))
                {
                CacheFactory.log(String.format("Disconnected EndPoint %s is not associated with a participant", endPoint), 7);
                }
            }
        else
            {
            // Cancelling removes the entry through onCompletion while this loop runs.
            // ConcurrentHashMap's weakly consistent iterator allows that.
            for (RequestStatus status : f_mapPendingRequest.values())
                {
                if (endPoint.equals(((FederationMessage) status.getRequest()).getEndPoint()))
                    {
                    CacheFactory.log("Canceling request " + status.getRequest(), 7);
                    status.cancel(new DisconnectedException(String.format("EndPoint %s for Participant %s was disconnected",
                                                                          endPoint, sP)));
                    }
                }
            f_control.onDisconnect(sP);
            }

        // While stopping, the endpoint is not released.
        if (!m_fStopping)
            {
            // release the EndPoint to enable reconnection
            f_bus.release(endPoint);
            }
        }

    /**
     * Process a BACKLOG_EXCESSIVE event.
     *
     * @param evt  the BACKLOG_EXCESSIVE event
     */
    protected void onBacklogExcessive(Event evt)
        {
        EndPoint endPoint = evt.getEndPoint();
        MessageBus bus = f_bus;

        // Backlog on the local endpoint is handed to the control together with the undisposed
        // event.
        if (bus.getLocalEndPoint().equals(endPoint))
            {
            f_control.onLocalBacklog(evt);
            }
        else
            {
            String sP = getEndPointManager().getParticipantName(endPoint);
            // A remote endpoint reporting excessive backlog is expected to belong to a
            // participant.
            assert (sP != null);

            f_control.onBacklogExcessive(sP);
            evt.dispose();
            }

        }

    /**
     * Process a BACKLOG_NORMAL event.
     *
     * @param endPoint  the EndPoint that has reported normal backlog levels
     */
    protected void onBacklogNormal(EndPoint endPoint)
        {
        // Normal backlog on the local endpoint is ignored here.
        if (!f_bus.getLocalEndPoint().equals(endPoint))
            {
            String sP = getEndPointManager().getParticipantName(endPoint);

            // This check is needed because there is a period of time between the
            // end of onDisconnect() and the start of onReconnect() where a recently
            // disconnected EndPoint could trigger an onBacklogNormal() event
            if (sP != null)
                {
                f_control.onBacklogNormal(sP);
                }
            }
        }

    /**
     * Event Continuation that sends a Message to the originating EndPoint
     * following message processing.
     */
    protected class EventContinuation
            implements Continuation<Message>
        {
        public EventContinuation(Event evt)
            {
            f_event    = evt;
            f_endPoint = evt.getEndPoint();
            }

        public void proceed(Message msgResult)
            {
            try
                {
                // A null result means there is no reply, but the event is still disposed.
                if (msgResult != null)
                    {
                    sendMessage(msgResult, f_endPoint);
                    }
                }
            catch (DisconnectedException e)
                {
                // can be ignored safely.
                // the recipient is disconnected, so there's no-one that cares
                }
            finally
                {
                f_event.dispose();
                }
            }

        private final Event f_event;
        private final EndPoint f_endPoint;
        }

    protected class LocalEvent
            implements Event
        {
        private LocalEvent(BufferSequence message)
            {
            m_sequence = message;
            }

        public Type getType()
            {
            return Type.MESSAGE;
            }

        public EndPoint getEndPoint()
            {
            return f_bus.getLocalEndPoint();
            }

        @SuppressWarnings("unchecked")
        public Object getContent()
            {
            return m_sequence;
            }

        public Object dispose(boolean fTakeContent)
            {
            throw new UnsupportedOperationException();
            }

        public void dispose()
            {
            m_sequence.dispose();
            }

        private BufferSequence m_sequence;
        }

    /**
     * Status implementation.
     */
    public class RequestStatus
            implements Request.Status
        {
        public RequestStatus(Request request)
            {
            f_request = request;
            }

        /**
         * Determine if the request is closed due to completion, cancellation, or error.
         *
         * @return {@code true} if the request has been closed; {@code false}
         *         if the request is still pending completion
         */
        public boolean isClosed()
            {
            return m_fClosed;
            }

        /**
         * Cancel the request.
         */
        public void cancel()
            {
            cancel(null);
            }

        /**
         * Cancel the request.
         */
        public void cancel(Throwable cause)
            {
            // A null cause is replaced, so getResponse always throws after a cancel.
            if (cause == null)
                {
                cause = new RuntimeException("Request was canceled");
                }
            setError(cause);
            onCompletion();
            }

        /**
         * Obtain the originating request
         *
         * @return the original request
         */
        public Request getRequest()
            {
            return f_request;
            }

        /**
         * Obtain the response to the request.
         */
        public Response getResponse()
            {
            // An error takes precedence: after a cancel, getResponse throws even if a response was
            // also set.
            Throwable error = m_error;

            if (error == null)
                {
                return m_response;
                }
            else
                {
                throw Base.ensureRuntimeException(error);
                }
            }

        protected void setError(Throwable error)
            {
            m_error = error;
            }

        /**
         * Set the {@link Response}.
         *
         * @param response  the response to the request
         */
        public void setResponse(Response response)
            {
            m_response = response;
            onCompletion();
            }

        /**
         * Handle the completion of the {@link Request}.
         */
        protected void onCompletion()
            {
            // Both a response and a cancel go through here, so the id leaves the pending map
            // either way. m_fClosed is set before notifyAll, so a woken waiter sees isClosed() as
            // true.
            f_mapPendingRequest.remove(getRequest().getId());

            // mark this Status as closed
            m_fClosed = true;
            // notifyAll requires holding the monitor that waitForResponse waits on.
            synchronized (this)
                {
                notifyAll();
                }
            }

        /**
         * Block the current thread and wait for the {@link Response} to
         * this {@link Request} to become available. If the Request already
         * has a response, return immediately.
         *
         * @return the {@link Response}
         */
        public Response waitForResponse()
            {
            // -1 selects the unbounded wait.
            return waitForResponse(-1);
            }

        /**
         * Block the current thread and wait for the response to this Request
         * to become available. If the Request already has a response, return
         * immediately.
         *
         * @return the response
         */
        public Response waitForResponse(long cMillis)
            {
            try
                {
                synchronized (this)
                    {
                    long cRemain = cMillis;
                    long ldtStart = Base.getSafeTimeMillis();

                    while (!isClosed())
                        {
                        // Exactly -1 means wait with no limit. Any other value is a limit in
                        // milliseconds.
                        if (cMillis == -1L)
                            {
                            Blocking.wait(this);
                            }
                        else
                            {
                            Blocking.wait(this, cRemain);
                            }

                        // A status closed during the wait returns normally instead of hitting the
                        // timeout check.
                        if (isClosed())
                            {
                            break;
                            }

                        // check if the request timed out
                        if ((cRemain -= Base.getSafeTimeMillis() - ldtStart) <= 0)
                            {
                            throw new RequestTimeoutException(String.format(
                                          "Request timeout (configured timeout: %sms, elapsed time: %sms)",
                                              cMillis, Base.getSafeTimeMillis() - ldtStart));
                            }
                        }
                    }
                }
            catch(InterruptedException e)
                {
                // The interrupt flag is restored before the wrapped exception is rethrown.
                Thread.currentThread().interrupt();
                throw Base.ensureRuntimeException(e);
                }

            // The loop only ends once the status is closed, so this returns the response or throws
            // the stored error.
            return getResponse();
            }

        // ----- Data members -------------------------------------------

        /**
         * An {@link Request} that this Status refers to.
         */
        private final Request f_request;

        /**
         * The {@link Response}.
         */
        private volatile Response m_response;

        /**
         * The error, if any, to this request
         */
        private volatile Throwable m_error;

        /**
         * Whether or not this Status is closed.
         */
        private volatile boolean m_fClosed;
        }

    /**
     * Converter that serializes a {@link Message} to a {@link BufferSequence}.
     */
    private final Converter<Message, BufferSequence> f_converterToSequence
            = new Converter<Message, BufferSequence>()
        {
        public BufferSequence convert(Message message)
            {
            try
                {
                // The serialized message lives in network direct buffers, which are released when
                // its RECEIPT event is handled.
                BufferSequenceOutputStream bos = new BufferSequenceOutputStream(BufferManagers.getNetworkDirectManager());
                FederationPofContext.INSTANCE.serialize(new WrapperBufferOutput(bos), message);

                return bos.toBufferSequence();
                }
            catch (IOException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }
        };

    /**
     * Converter that deserializes a {@link Message} instance from a
     * {@link BufferSequence}.
     */
    private final Converter<BufferSequence, Message> f_converterToMessage
            = new Converter<BufferSequence, Message>()
        {
        public Message convert(BufferSequence oValue)
            {
            try
                {
                ReadBuffer.BufferInput bufferInput =
                        new WrapperBufferInput(new BufferSequenceInputStream(oValue));

                // The deserialized object must be a Message, or the cast fails.
                return (Message) FederationPofContext.INSTANCE.deserialize(bufferInput);
                }
            catch (IOException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }
        };

    // ----- data members ---------------------------------------------------

    /**
     * Flag to monitor if a stopping is currently in progress.
     */
    private volatile boolean m_fStopping = false;

    /**
     * Whether finest-level debug logging is enabled.
     */
    private final boolean f_fDebug;

    /**
     * EndPointManager for this MessageHandler.
     */
    private final EndPointManager f_manager;

    /**
     * The {@link FederatedCacheControl}.
     */
    private final FederatedCacheControl f_control;

    /**
     * MessageBus.
     */
    private final MessageBus f_bus;

    /**
     * The map of Request id to Status.
     */
    private final ConcurrentMap<Long, RequestStatus> f_mapPendingRequest
            = new ConcurrentHashMap<Long, RequestStatus>();

    /**
     * AtomicLong for obtaining request ids.
     */
    private final AtomicLong f_atomicRequestId = new AtomicLong();
    }
