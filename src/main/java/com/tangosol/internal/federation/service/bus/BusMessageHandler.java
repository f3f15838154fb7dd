/*
 * Carries federation messages between participants over a MessageBus, turning each outgoing
 * Message into POF-serialized buffers and each incoming bus event back into a Message or a
 * connection-state callback. The constructor creates the bus and registers this handler as its
 * event collector, and start must open the bus before any traffic flows. Requests get ids from a
 * shared counter and a RequestStatus in a pending map, which lives until a matching Response
 * arrives on the bus thread or the request's endpoint is released. Incoming non-response messages
 * are processed with a continuation that sends any reply back to the sender and then disposes the
 * received event. Endpoint release, disconnect and backlog events are forwarded to the
 * FederatedCacheControl by participant name.
 */
package com.tangosol.internal.federation.service.bus;

import com.oracle.coherence.common.base.Blocking;
import com.oracle.coherence.common.base.Collector;
import com.oracle.coherence.common.base.Continuation;
import com.oracle.coherence.common.base.Converter;
import com.oracle.coherence.common.internal.net.socketbus.SocketBusDriver;
import com.oracle.coherence.common.io.BufferSequence;
import com.oracle.coherence.common.io.BufferSequenceInputStream;
import com.oracle.coherence.common.io.BufferSequenceOutputStream;
import com.oracle.coherence.common.net.SSLSocketProvider;
import com.oracle.coherence.common.net.SocketProvider;
import com.oracle.coherence.common.net.exabus.EndPoint;
import com.oracle.coherence.common.net.exabus.Event;
import com.oracle.coherence.common.net.exabus.MessageBus;
import com.tangosol.internal.federation.protocol.FederationMessage;
import com.tangosol.internal.federation.service.FederatedBackingMapManager;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.FederationPofContext;
import com.tangosol.internal.federation.service.MessageHandler;
import com.tangosol.internal.federation.util.JournalTrace;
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

import javax.net.ssl.SSLException;

/**
 * The MessageBus based MessageHandler.
 */
public class BusMessageHandler
        implements MessageHandler, Collector<Event>
    {
    /**
     * Sampled once in the constructor, so a later change of log level does not switch the
     * per-event and per-send tracing on or off.
     */
    private final boolean                      f_fDebug;
    private final EndPointManager              f_manager;
    private final FederatedCacheControl        f_control;
    private final MessageBus                   f_bus;
    /**
     * Outstanding requests keyed by request id; sendRequest adds an entry before sending and
     * RequestStatus.onCompletion removes it on a response or a cancel.
     */
    private final ConcurrentMap<Long,RequestStatus> f_mapPendingRequest = new ConcurrentHashMap<>();
    /**
     * Yields ids 0, 1, 2 and so on, one per sendRequest call, so ids are unique only within this
     * handler instance.
     */
    private final AtomicLong                   f_atomicRequestId = new AtomicLong();
    /**
     * Written by stop and read on the bus event thread in onDisconnect, hence volatile.
     */
    private volatile boolean                   m_fStopping       = false;

    public BusMessageHandler(FederatedCacheControl control)
        {
        FederatedCacheComponent          component      = control.getCacheService();
        FederatedBackingMapManager       backMgr        = control.getBackingMapManager();
        SocketProvider                   socketProvider = backMgr.getSocketProvider();
        MessageBus                       bus;

        // The bus protocol name depends only on whether the configured socket provider is an
        // SSLSocketProvider.
        bus = component.createMessageBus(socketProvider instanceof SSLSocketProvider ? "tmbs" : "tmb",
                socketProvider, control.getBackingMapManager().getAddressProvider());

        // Registered before start opens the bus, so every bus event from then on is delivered
        // through add.
        bus.setEventCollector(this);

        f_control = control;
        f_bus     = bus;
        f_manager = new EndPointManager(control, bus, component.getDepot());
        f_fDebug  = CacheFactory.isLogEnabled(9);

        // Runs after all fields are assigned, so the service sees the canonical name of a fully
        // built handler's local endpoint.
        f_control.getCacheService().onMessageBusCreated(
                f_bus.getLocalEndPoint().getCanonicalName());
        }


    // ----- Collector interface --------------------------------------------

    @Override
    public void add(Event event)
        {
        Event.Type eventType = event.getType();

        // Receipt and message events are never logged here; connect and disconnect go to the main
        // log, every other type to the journal trace.
        if (f_fDebug)
            {
            switch (eventType)
                {
                case RECEIPT:
                case MESSAGE:
                    break;
                case CONNECT:
                case DISCONNECT:
                    CacheFactory.log("MessageBus " + eventType + " event for " + event.getEndPoint(), 9);
                    break;
                default:
                    JournalTrace.log("MessageBus " + eventType + " event for " + event.getEndPoint(), 9);
                    break;
                }
            }

        try
            {
            // Each branch decides who disposes the event: it is disposed here, inside onMessage,
            // or in onBacklogExcessive unless that hands it to the controller.
            switch (eventType)
                {
                // A receipt's content is the BufferSequence that send passed as its own receipt,
                // so disposing it releases the buffers of a message already sent.
                case RECEIPT:
                    ((BufferSequence) event.getContent()).dispose();
                    event.dispose();
                    break;
                case MESSAGE:
                    onMessage(event); // note, the event is disposed inside this method
                    break;
                case DISCONNECT:
                    // onDisconnect reads the event content, so disposal must wait until it
                    // returns.
                    onDisconnect(event);
                    event.dispose();
                    break;
                case BACKLOG_EXCESSIVE:
                    onBacklogExcessive(event);  // note, the event may be disposed inside this method
                    break;
                case BACKLOG_NORMAL:
                    onBacklogNormal(event.getEndPoint());
                    event.dispose();
                    break;
                case RELEASE:
                    onRelease(event.getEndPoint());
                    event.dispose();
                    break;
                default:
                    event.dispose();
                    break;
                }
            }
        catch (Throwable t)
            {
            // A failure while handling one event is logged and swallowed instead of being thrown
            // back into the bus.
            CacheFactory.log(Base.printStackTrace(t), CacheFactory.LOG_ERR);
            }
        }

    /**
     * Events are handled synchronously in add, so nothing is buffered for flush to push.
     */
    @Override
    public void flush()
        {
        }


    // ----- MessageHandler interface ---------------------------------------

    @Override
    public void start()
        {
        f_bus.open();
        }

    @Override
    public void stop()
        {
        try
            {
            // Set before closing so that disconnect events raised while the bus closes skip the
            // endpoint release in onDisconnect.
            m_fStopping = true;
            f_bus.close();
            }
        catch (Exception e)
            {
            }
        }


    @Override
    public long sendMessage(Message message, String sParticipant)
        {
        assert sParticipant != null;

        // Resolves the endpoint with getEndPoint, unlike sendRequest which uses ensureEndPoint.
        return send(message, getEndPointManager().getEndPoint(sParticipant));
        }

    public long sendMessage(Message message, EndPoint endPoint)
        {
        // An endpoint with no participant name counts as disconnected, and the message is rejected
        // before it is serialized.
        String sParticipant = getEndPointManager().getParticipantName(endPoint);
        if (sParticipant == null)
            {
            throw new DisconnectedException(String.format("EndPoint %s is disconnected", endPoint));
            }

        return send(message, endPoint);
        }

    /**
     * Serializes, sends and flushes the message, and returns the serialized size in bytes; a
     * message serialized across several buffers totalling 512 bytes returns 512.
     */
    protected long send(Message message, EndPoint endPoint)
        {
        MessageBus bus = f_bus;
        BufferSequence sequence = f_converterToSequence.convert(message);

        if (f_fDebug)
            {
            JournalTrace.log(String.format("Sending message %s to endpoint %s",
                    message, endPoint), 9);
            }

        // The same sequence is the receipt, so it comes back later as a RECEIPT event and is
        // disposed in add, not here.
        bus.send(endPoint, sequence, sequence);
        bus.flush();

        return sequence.getLength();
        }

    @Override
    public Request.Status sendRequest(Request request, String sParticipant)
        {
        return sendRequest(request, getEndPointManager().ensureEndPoint(sParticipant));
        }

    public Request.Status sendRequest(Request request, EndPoint endPoint)
        {
        // The request is given its id and, when it is a FederationMessage, its endpoint, which is
        // what onRelease matches against to cancel it.
        long          nRequestId = f_atomicRequestId.getAndIncrement();
        request.setId(nRequestId);
        if (request instanceof FederationMessage)
            {
            ((FederationMessage) request).setEndPoint(endPoint);
            }
        RequestStatus status  = new RequestStatus(request);

        // Registered before sending so that a response arriving quickly on the bus thread finds
        // its status in onResponse.
        f_mapPendingRequest.put(nRequestId, status);
        sendMessage(request, endPoint);

        return status;
        }

    @Override
    public void disconnect(String sParticipant)
        {
        EndPoint endPoint = null;
        // An already-disconnected participant is ignored silently, and any other failure is only
        // logged as a warning.
        try
            {
            endPoint = getEndPointManager().getEndPoint(sParticipant);
            disconnect(endPoint);
            }
        catch (DisconnectedException e)
            {
            //already disconnected
            }
        catch (Exception e)
            {
            CacheFactory.log("Exception reported while issuing disconnect on " +
                    "EndPoint " + endPoint + " for remote participant " +
                    sParticipant + ": " + Base.printStackTrace(e), CacheFactory.LOG_WARN);
            }
        }

    public void disconnect(EndPoint endPoint)
        {
        EndPointManager epManager   = getEndPointManager();
        String          sParticipant = f_control.getParticipantName(endPoint);

        // The log line is written even when the endpoint is null, though only a non-null endpoint
        // is passed to the bus.
        CacheFactory.log(String.format("%s at %s is disconnecting from " +
                "Participant %s, Member=%s, with address %s",
                f_control.getCacheServiceName(), epManager.getLocalEndPoint(),
                sParticipant, f_control.getMember(sParticipant, endPoint), endPoint));

        if (endPoint != null)
            {
            f_bus.disconnect(endPoint);
            }
        }

    @Override
    public EndPointManager getEndPointManager()
        {
        return f_manager;
        }

    // ----- internal methods -----------------------------------------------

    protected void onMessage(Event event)
        {
        // The message content is a BufferSequence, decoded with the same POF context that send
        // uses.
        BufferSequence sequence = (BufferSequence) event.getContent();
        Message        message  = f_converterToMessage.convert(sequence);
        String         sParticipant = getEndPointManager().getParticipantName(event.getEndPoint());

        if (f_fDebug)
            {
            JournalTrace.log("\n\nReceived message " + message + " from participant " +
                    sParticipant + " on " + event.getEndPoint() + '\n', 9);
            }

        // Every message arriving on this bus is treated as a FederationMessage and stamped with
        // the control, sender, size, arrival time and endpoint before it is dispatched.
        FederationMessage fedMsg = (FederationMessage) message;

        fedMsg.setControl(f_control);
        fedMsg.setParticipantName(sParticipant);
        fedMsg.setMessageLength(sequence.getLength());
        fedMsg.setReceivedTimestamp(Base.getSafeTimeMillis());
        fedMsg.setEndPoint(event.getEndPoint());
        // A response is matched on this thread and its event disposed at once, while other
        // messages keep their event, and so their buffers, until the continuation runs, possibly
        // later.
        if (fedMsg instanceof Response)
            {
            try
                {
                onResponse((Response) fedMsg);
                }
            finally
                {
                event.dispose();
                }
            }
        else
            {
            fedMsg.process(new EventContinuation(event));
            }
        }

    protected void onResponse(Response response)
        {
        // No status is found when the request has already completed or was canceled when its
        // endpoint was released.
        RequestStatus status = f_mapPendingRequest.get(response.getRequestId());

        if (status == null)
            {
            // the request may have been canceled when its endpoint was released
            JournalTrace.log("Abandoning response " + response + " as the corresponding request has been canceled",
                    9);
            }
        else
            {
            status.setResponse(response);
            }
        }

    protected void onDisconnect(Event event)
        {
        EndPoint endPoint     = event.getEndPoint();
        String   sParticipant = f_control.getParticipantName(endPoint);
        // The content of a disconnect event is its cause and may be null, which gives the plain
        // message at info level.
        Throwable t           = (Throwable) event.getContent();
        String   sMsg         = String.format("%s at %s is disconnected from " +
                "Participant %s, Member=%s, with address %s",
                 f_control.getCacheServiceName(), f_manager.getLocalEndPoint(),
                 sParticipant, f_control.getMember(sParticipant, endPoint), endPoint);

        if (t instanceof SSLException)
            {
            // SSL failures are logged with their stack trace
            CacheFactory.log(sMsg + ":\n" + Base.printStackTrace(t), CacheFactory.LOG_WARN);
            }
        else
            {
            CacheFactory.log(t == null ? sMsg : sMsg + ": " + t, CacheFactory.LOG_INFO);
            }

        // The control learns of the disconnect before the endpoint is released on the bus.
        f_control.onDisconnect(sParticipant);

        // release the endpoint on the bus unless the handler is stopping
        if (!m_fStopping)
            {
            f_bus.release(endPoint);
            }
        }

    protected void onRelease(EndPoint endPoint)
        {
        JournalTrace.log(String.format("onReleased(%s), bus=(%s)", endPoint, f_bus), 9);

        String sParticipant = getEndPointManager().getParticipantName(endPoint);

        // The endpoint is marked disconnected even when it has no participant, and the returned
        // flag is passed on to the control.
        boolean fIsDestinationEndpoint = getEndPointManager().markEndPointDisconnected(endPoint);

        if (sParticipant == null)
            {
            if (CacheFactory.isLogEnabled(7))
                {
                JournalTrace.log(String.format("Released EndPoint %s is not associated " +
                                "with a participant", endPoint), 7);
                }
            return;
            }

        // cancel any in-flight requests sent to this endpoint
        for (RequestStatus status : f_mapPendingRequest.values())
            {
            if (endPoint.equals(((FederationMessage) status.getRequest()).getEndPoint()))
                {
                JournalTrace.log("Canceling request " + status.getRequest(),
                                 7);
                status.cancel(new DisconnectedException(String.format("EndPoint %s for Participant %s was disconnected",
                                                                      endPoint, sParticipant)));
                }
            }
        // Pending requests to the endpoint are canceled before the control is told about the
        // release.
        f_control.onRelease(sParticipant, fIsDestinationEndpoint, endPoint);
        }

    protected void onBacklogExcessive(Event event)
        {
        EndPoint  endPoint = event.getEndPoint();
        MessageBus bus     = f_bus;

        // A backlog reported for the bus's own local endpoint means the local send backlog; the
        // event is handed to the control, which takes over its disposal.
        if (bus.getLocalEndPoint().equals(endPoint))
            {
            // local send backlog
            f_control.onLocalBacklog(event);
            }
        else
            {
            String sParticipant = getEndPointManager().getParticipantName(endPoint);
            if (sParticipant != null)
                {
                // Remote backlogs are forwarded only for endpoints mapped to a participant.
                f_control.onBacklogExcessive(sParticipant);
                }

            // a remote backlog event is not handed to the controller, so
            // dispose of it here
            event.dispose();
            }
        }

    protected void onBacklogNormal(EndPoint endPoint)
        {
        // Unlike the excessive case, a return to normal on the local endpoint is not forwarded at
        // all.
        if (!f_bus.getLocalEndPoint().equals(endPoint)) // ignore local back-log
            {
            String sParticipant = getEndPointManager().getParticipantName(endPoint);
            if (sParticipant != null)
                {
                f_control.onBacklogNormal(sParticipant);
                }
            }
        }

    // ---- inner class: RequestStatus ---------------------------------------

    public class RequestStatus
            implements Request.Status
        {
        private final Request f_request;
        /**
         * Written before onCompletion sets the closed flag, so a waiter that sees the request
         * closed also sees the response.
         */
        private volatile Response  m_response;
        /**
         * When set, takes precedence over any response in getResponse.
         */
        private volatile Throwable m_error;
        /**
         * Set only by onCompletion, after a response or a cancel.
         */
        private volatile boolean   m_fClosed;

        public RequestStatus(Request request)
            {
            f_request = request;
            }

        // ---- Status interface -----------------------------------------------

        @Override
        public boolean isClosed()
            {
            return m_fClosed;
            }

        @Override
        public void cancel()
            {
            cancel(null);
            }

        @Override
        public void cancel(Throwable cause)
            {
            if (cause == null)
                {
                // A cancel without a cause still records an error, so getResponse on a canceled
                // request always throws.
                cause = new RuntimeException("Request was canceled");
                }
            // The error is stored before onCompletion wakes waiters, so they throw it instead of
            // returning a null response.
            setError(cause);
            onCompletion();
            }

        @Override
        public Request getRequest()
            {
            return f_request;
            }

        @Override
        public Response getResponse()
            {
            // A request canceled with a DisconnectedException rethrows it here even if a response
            // was also recorded.
            Throwable error = m_error;

            if (error == null)
                {
                return m_response;
                }
            throw Base.ensureRuntimeException(error);
            }

        protected void setError(Throwable cause)
            {
            m_error = cause;
            }

        public void setResponse(Response response)
            {
            m_response = response;
            onCompletion();
            }

        protected void onCompletion()
            {
            // Removing the entry makes any late response for this id be abandoned in onResponse.
            f_mapPendingRequest.remove(getRequest().getId());
            // Set before taking the monitor, so a waiter that checks isClosed while holding the
            // lock cannot miss the notification.
            m_fClosed = true;
            synchronized(this)
                {
                notifyAll();
                }
            }

        @Override
        public Response waitForResponse()
            {
            // -1 is the marker for waiting without a time limit.
            return waitForResponse(-1L);
            }

        @Override
        public Response waitForResponse(long cMillis)
            {
            try
                {
                synchronized (this)
                    {
                    long cRemain  = cMillis;
                    // With cMillis 1000 and a wake-up 1000 ms after the start without completion,
                    // cRemain drops to 0 and a RequestTimeoutException is thrown.
                    long ldtStart = Base.getSafeTimeMillis();
                    while (!isClosed())
                        {
                        if (cMillis == -1)
                            {
                            Blocking.wait(this);
                            }
                        else
                            {
                            Blocking.wait(this, cRemain);
                            }
                        // Checking again after waking avoids a timeout when completion lands right
                        // at the deadline.
                        if (isClosed())
                            {
                            break;
                            }
                        if ((cRemain -= Base.getSafeTimeMillis() - ldtStart) <= 0l)
                            {
                            throw new RequestTimeoutException(String.format("Request timeout "
                                + "(configured timeout: %sms, elapsed time: %sms)",
                            cMillis, Base.getSafeTimeMillis() - ldtStart));
                            }
                        }
                    }
                }
            catch (InterruptedException e)
                {
                // The interrupt flag is restored before the exception is rethrown as unchecked.
                Thread.currentThread().interrupt();
                throw Base.ensureRuntimeException(e);
                }
            // Read outside the lock; a canceled request throws its stored error here.
            return getResponse();
            }
        }

    // ---- inner class: Continuation implementation -------------------------

    protected class EventContinuation
            implements Continuation<Message>
        {
        private final Event    f_event;
        /**
         * Captured up front so replies go to the sender's endpoint as the incoming event reported
         * it.
         */
        private final EndPoint f_endPoint;

        public EventContinuation(Event event)
            {
            f_event    = event;
            f_endPoint = event.getEndPoint();
            }

        @Override
        public void proceed(Message message)
            {
            try
                {
                // A null message means processing produced no reply, and only the event is
                // disposed.
                if (message != null)
                    {
                    sendMessage(message, f_endPoint);
                    }
                }
            catch (DisconnectedException | IllegalArgumentException e)
                {
                JournalTrace.log("Unable to send " + message + " to "
                        + f_endPoint + ": " + e, 9);
                }
            finally
                {
                // Releases the received buffers once processing is done, which is why onMessage
                // does not dispose non-response events itself.
                f_event.dispose();
                }
            }
        }

    /**
     * A MESSAGE event whose content is a given BufferSequence and whose endpoint is the bus's own
     * local endpoint; dispose releases the sequence, and the content cannot be taken.
     */
    protected class LocalEvent
        implements Event
        {
        private LocalEvent(BufferSequence sequence)
            {
            m_sequence = sequence;
            }

        @Override
        public Type getType()
            {
            return Type.MESSAGE;
            }

        @Override
        public EndPoint getEndPoint()
            {
            return f_bus.getLocalEndPoint();
            }

        @Override
        public Object getContent()
            {
            return m_sequence;
            }

        @Override
        public Object dispose(boolean fTakeContent)
            {
            throw new UnsupportedOperationException();
            }

        @Override
        public void dispose()
            {
            m_sequence.dispose();
            }

        private BufferSequence m_sequence;
        }

    // ----- internal helpers -----------------------------------------------

    private final Converter<Message, BufferSequence> f_converterToSequence =
            new Converter<Message, BufferSequence>()
        {
        @Override
        public BufferSequence convert(Message message)
            {
            try
                {
                // Each conversion writes to a fresh output stream backed by the socket bus
                // driver's default buffer manager.
                BufferSequenceOutputStream stream = new BufferSequenceOutputStream(
                        SocketBusDriver.DefaultDependencies.DEFAULT_BUFFER_MANAGER);
                FederationPofContext.INSTANCE.serialize(new WrapperBufferOutput(stream), message);
                return stream.toBufferSequence();
                }
            catch (IOException e)
                {
                // An IOException from serialization reaches callers of send as an unchecked
                // exception.
                throw Base.ensureRuntimeException(e);
                }
            }
        };

    /**
     * Decodes what f_converterToSequence encodes, so both sides must use the same
     * FederationPofContext.
     */
    private final Converter<BufferSequence, Message> f_converterToMessage = new Converter<BufferSequence, Message>()
        {
        @Override
        public Message convert(BufferSequence sequence)
            {
            try
                {
                ReadBuffer.BufferInput in = new WrapperBufferInput(new BufferSequenceInputStream(sequence));
                // The result is cast to Message, so content that does not decode to a Message
                // fails here and, through add, is only logged.
                return (Message) FederationPofContext.INSTANCE.deserialize(in);
                }
            catch (IOException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }
        };
    }
