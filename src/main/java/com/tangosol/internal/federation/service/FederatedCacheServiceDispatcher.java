package com.tangosol.internal.federation.service;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.net.FederatedCacheService;
import com.tangosol.net.PartitionedService;
import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.net.events.federation.FederatedConnectionEvent;
import com.tangosol.net.events.federation.FederatedPartitionEvent;
import com.tangosol.net.events.internal.AbstractEvent;
import com.tangosol.net.events.internal.AbstractEventDispatcher;
import com.tangosol.net.events.partition.PartitionedServiceDispatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link EventDispatcher} for {@link FederatedCacheService}.
 */
public class FederatedCacheServiceDispatcher
        extends      AbstractEventDispatcher
        implements   PartitionedServiceDispatcher
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Constructs a {@code FederatedCacheServiceDispatcher}.
     *
     * @param service  the {@link FederatedCacheService} for which this
     *                 dispatcher will dispatch events
     */
    public FederatedCacheServiceDispatcher(FederatedCacheService service)
        {
        // The base dispatcher is given every connection, change and partition event type, so this
        // one dispatcher serves all three event families.
        super(EVENT_TYPES);

        // The service is returned by getService and is also printed in the descriptions of
        // connection and partition events.
        f_service = service;
        }


    // ----- PartitionedServiceDispatcher methods ---------------------------

    @Override
    public PartitionedService getService()
        {
        return f_service;
        }


    // ----- FederatedCacheServiceDispatcher interface ----------------------

    /**
     * Dispatch a {@link FederatedConnectionEvent}.
     *
     * @param sParticipant  The name of the destination participant
     */
    public void dispatchConnecting(String sParticipant)
        {
        dispatchFederatedConnectionEvent(FederatedConnectionEvent.Type.CONNECTING, sParticipant);
        }

    /**
     * Dispatch a {@link FederatedConnectionEvent}.
     *
     * @param sParticipant  The name of the destination participant
     */
    public void dispatchDisconnected(String sParticipant)
        {
        dispatchFederatedConnectionEvent(FederatedConnectionEvent.Type.DISCONNECTED, sParticipant);
        }

    /**
     * Dispatch a {@link FederatedConnectionEvent}.
     *
     * @param sParticipant  The name of the destination participant
     */
    public void dispatchBacklogExcessive(String sParticipant)
        {
        dispatchFederatedConnectionEvent(FederatedConnectionEvent.Type.BACKLOG_EXCESSIVE, sParticipant);
        }

    /**
     * Dispatch a {@link FederatedConnectionEvent}.
     *
     * @param sParticipant  The name of the destination participant
     */
    public void dispatchBacklogNormal(String sParticipant)
        {
        dispatchFederatedConnectionEvent(FederatedConnectionEvent.Type.BACKLOG_NORMAL, sParticipant);
        }

    /**
     * Dispatch a {@link FederatedConnectionEvent}.
     *
     * @param sParticipant  The name of the destination participant
     */
    public void dispatchError(String sParticipant)
        {
        dispatchFederatedConnectionEvent(FederatedConnectionEvent.Type.ERROR, sParticipant);
        }

    /**
     * Dispatch a {@link FederatedConnectionEvent} if the type is subscribed.
     *
     * @param type          the {@link FederatedConnectionEvent.Type} of event
     * @param sParticipant  the name of the destination participant
     */
    public void dispatchFederatedConnectionEvent(FederatedConnectionEvent.Type type, String sParticipant)
        {
        // Only connection events check isSubscribed first. When no interceptor takes this type, no
        // event is built and nothing is dispatched.
        if (isSubscribed(type))
            {
            // A null continuation is passed, and proceed(Boolean.TRUE) starts the dispatch at
            // once. The method returns nothing about the outcome.
            getDispatchContinuation(new FederatedConnectionEventImpl(this, type, sParticipant), null)
                    .proceed(Boolean.TRUE);
            }
        }

    /**
     * Dispatch a {@link FederatedChangeEvent}.
     *
     * @param type          the {@link FederatedChangeEvent.Type} of event
     * @param sParticipant  the name of the source participant
     * @param mapRecords    the {@link Map} of {@link ChangeRecord}s keyed by
     *                      name
     */
    public void dispatchFederatedChangeEvent(FederatedChangeEvent.Type type,
                                             String sParticipant,
                                             Map<String, Iterable<ChangeRecord<Object, Object>>> mapRecords)

        {
        // Unlike connection events, there is no isSubscribed check, so an event is built and
        // dispatched on every call. mapRecords is stored as given, not copied, so the event
        // exposes the caller's own map.
        getDispatchContinuation(new FederatedChangeEventImpl(this, type, sParticipant, mapRecords), null)
                .proceed(Boolean.TRUE);
        }

    /**
     * Dispatch a {@link FederatedPartitionEvent}.
     *
     * @param type                  the {@link FederatedPartitionEvent.Type} of event
     * @param nPid                  the partition id to which this event applies.
     * @param sParticipantRemote    the participant id that is destination/source of the partition.
     * @param sParticipantLocal     the local participant id.
     */
    public void dispatchFederatedPartitionEvent(FederatedPartitionEvent.Type type, int nPid, String sParticipantRemote, String sParticipantLocal)
        {
        // Like change events, there is no subscription check, so every call builds and dispatches
        // an event.
        getDispatchContinuation(new FederatedPartitionEventImpl(this, type, nPid, sParticipantRemote, sParticipantLocal), null)
                .proceed(Boolean.TRUE);
        }


    // ----- inner class: FederatedPartitionEventImpl ----------------------

    /**
     * {@link FederatedPartitionEvent} implementation.
     */
    protected class FederatedPartitionEventImpl
            extends AbstractEvent<FederatedPartitionEvent.Type>
            implements FederatedPartitionEvent
        {
        // ----- constructors -----------------------------------------------

        /**
         * Create a new {@link FederatedPartitionEvent}.
         *
         * @param dispatcher            the dispatcher that is firing this event
         * @param eventType             the {@link Enum} type that identifies this event
         * @param nPid                  the partition id to which this event applies.
         * @param sParticipantRemote    the participant id that is destination/source of the partition.
         * @param sParticipantLocal     the local participant id.
         */
        public FederatedPartitionEventImpl(EventDispatcher dispatcher, Type eventType, int nPid, String sParticipantRemote, String sParticipantLocal)
            {
            super(dispatcher, eventType);
            f_nPid                   = nPid;
            f_sRemoteParticipant     = sParticipantRemote;
            f_sLocalParticipant      = sParticipantLocal;
            }


        // ----- FederatedPartitionEvent interface --------------------------

        @Override
        public int getPartitionId()
            {
            return f_nPid;
            }

        @Override
        public String getParticipant()
            {
            // getParticipant returns the remote participant, which is the destination or source of
            // the partition. The local name comes only from getLocalParticipant.
            return f_sRemoteParticipant;
            }

        @Override
        public String getLocalParticipant()
            {
            return f_sLocalParticipant;
            }

        // ----- AbstractEvent methods --------------------------------------
        @Override
        public String getDescription()
            {
            // The service is read from the enclosing dispatcher instance, so each event keeps a
            // reference to the dispatcher that created it.
            return super.getDescription() +
               ", service=" + FederatedCacheServiceDispatcher.this.f_service +
               ", partition id=" + f_nPid   +
               ", remote participant=" + f_sRemoteParticipant   +
               ", local participant=" + f_sLocalParticipant;
            }

        // ---- data members ------------------------------------------------

        /**
         * The partition id to which this event applies.
         */
        private final int f_nPid;

        /**
         * The participant id that is destination/source of the partition.
         */
        private final String f_sRemoteParticipant;

        /**
         * The local participant id.
         */
        private final String f_sLocalParticipant;
        }


    // ----- inner class: FederatedConnectionEventImpl ----------------------

    /**
     * {@link FederatedConnectionEvent} implementation.
     */
    protected class FederatedConnectionEventImpl
            extends AbstractEvent<FederatedConnectionEvent.Type>
            implements FederatedConnectionEvent
        {
        // ----- constructors -----------------------------------------------

        /**
         * Create a new {@link FederatedConnectionEvent}.
         *
         * @param dispatcher  the {@link EventDispatcher} that is firing this
         *                    event
         * @param eventType   the {@link FederatedConnectionEvent.Type}
         *                    of event
         * @param sName       the name of the participant
         */
        public FederatedConnectionEventImpl(EventDispatcher dispatcher, Type eventType, String sName)
            {
            super(dispatcher, eventType);
            m_sParticipant = sName;
            }


        // ----- FederatedConnectionEvent interface -------------------------

        @Override
        protected boolean isMutableEvent()
            {
            // Connection events report themselves as mutable, while partition events keep the base
            // class behaviour.
            return true;
            }

        @Override
        public String getParticipantName()
            {
            return m_sParticipant;
            }

        // ----- AbstractEvent methods --------------------------------------
        @Override
        public String getDescription()
            {
            return super.getDescription() +
               ", service=" + FederatedCacheServiceDispatcher.this.f_service +
               ", participant=" + m_sParticipant;
            }

        // ---- data members ------------------------------------------------

        /**
         * The name of the participant.
         */
        private final String m_sParticipant;
        }


    // ----- inner class: FederatedChangeEventImpl --------------------------

    /**
     * {@link FederatedChangeEvent} implementation.
     */
    protected class FederatedChangeEventImpl
            extends AbstractEvent<FederatedChangeEvent.Type>
            implements FederatedChangeEvent
        {
        // ----- constructors -----------------------------------------------

        /**
         * Create a new {@link FederatedChangeEvent}.
         *
         * @param dispatcher    the {@link EventDispatcher} that is firing this
         *                      event
         * @param eventType     the {@link FederatedChangeEvent.Type}
         *                      of event
         * @param sParticipant  the name of the source participant
         * @param mapRecords    the {@link Map} of {@link ChangeRecord}s keyed by
         *                      name
         */
        public FederatedChangeEventImpl(EventDispatcher dispatcher, Type eventType, String sParticipant,
                                        Map<String, Iterable<ChangeRecord<Object, Object>>> mapRecords)
            {
            super(dispatcher, eventType);
            f_sParticipant = sParticipant;
            f_mapChanges   = mapRecords;
            }


        // ----- FederatedChangeEvent interface -----------------------------

        @Override
        protected boolean isMutableEvent()
            {
            // Change events are mutable, and getChanges hands out the same map the dispatcher
            // caller supplied. Any change made through it is seen by that caller.
            return true;
            }

        @Override
        public Map<String, Iterable<ChangeRecord<Object, Object>>> getChanges()
            {
            return f_mapChanges;
            }

        @Override
        public String getParticipant()
            {
            return f_sParticipant;
            }

        // ----- AbstractEvent methods --------------------------------------

        @Override
        public String getDescription()
            {
            // Unlike the other two event types, the service is left out of this description.
            return super.getDescription() +
                    ", participant=" + f_sParticipant;
            }

        // ---- data members ------------------------------------------------

        /**
         * The {@link Map} of {@link ChangeRecord}s keyed by name.
         */
        private final Map<String, Iterable<ChangeRecord<Object, Object>>> f_mapChanges;

        /**
         * The name of the source participant.
         */
        private final String f_sParticipant;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The {@link Set} of event types.
     */
    @SuppressWarnings("rawtypes")
    protected static final Set<Enum> EVENT_TYPES = Collections.unmodifiableSet(
            new HashSet<Enum>()
                {{
                // All three enum classes are distinct, so no value collides in the set. A new
                // federated event enum must be added here to reach the base dispatcher. The set is
                // wrapped as unmodifiable once filled.
                addAll(Arrays.asList(FederatedConnectionEvent.Type.values()));
                addAll(Arrays.asList(FederatedChangeEvent.Type.values()));
                addAll(Arrays.asList(FederatedPartitionEvent.Type.values()));
                }});



    // ----- data members --------------------------------------------------


    /**
     * The {@link FederatedCacheService} for which this dispatcher is dispatching events.
     */
    private final FederatedCacheService f_service;
    }
