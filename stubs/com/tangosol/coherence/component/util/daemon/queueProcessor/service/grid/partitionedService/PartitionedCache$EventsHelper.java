/*
 * Stand-in for the grid's core: the events helper child component
 * (PartitionedCache$EventsHelper) of the partitioned cache service, which
 * raises the storage's events: the service's transaction and transfer
 * events, and each cache's entry events.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.net.PartitionedService;
import com.tangosol.net.events.EventDispatcherRegistry;
import com.tangosol.net.events.internal.AbstractEvent;
import com.tangosol.net.events.internal.AbstractEventDispatcher;
import com.tangosol.net.events.partition.PartitionedServiceDispatcher;
import com.tangosol.net.events.partition.TransactionEvent;
import com.tangosol.net.events.partition.TransferEvent;
import com.tangosol.net.events.partition.cache.EntryEvent;
import com.tangosol.util.BinaryEntry;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Raises the storage events of the service through its dispatchers.
 */
public class PartitionedCache$EventsHelper
        extends Component
    {
    /**
     * Construct the child component.
     *
     * @param sName       the name
     * @param compParent  the parent (the service)
     * @param fInit       true to initialize it now
     */
    public PartitionedCache$EventsHelper(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Register the service's dispatcher, and each cache's as it is made,
     * with the registry, so that its interceptors are introduced to them.
     *
     * @param registry  the registry of the cache factory
     */
    public void registerDispatchers(EventDispatcherRegistry registry)
        {
        m_registry = registry;
        registry.registerEventDispatcher(f_dispatcherService);
        for (CacheDispatcher dispatcher : f_mapCacheDispatchers.values())
            {
            registry.registerEventDispatcher(dispatcher);
            }
        }

    /**
     * Return the dispatcher of the service's events.
     *
     * @return the service dispatcher
     */
    public PartitionedServiceDispatcher getServiceDispatcher()
        {
        return f_dispatcherService;
        }

    /**
     * Return the dispatcher of the cache's entry events.
     *
     * @param sCacheName  the cache name
     *
     * @return the cache dispatcher
     */
    public AbstractEventDispatcher ensureCacheDispatcher(String sCacheName)
        {
        return f_mapCacheDispatchers.computeIfAbsent(sCacheName, sName ->
            {
            CacheDispatcher dispatcher = new CacheDispatcher();
            if (m_registry != null)
                {
                m_registry.registerEventDispatcher(dispatcher);
                }
            return dispatcher;
            });
        }

    /**
     * Raise the COMMITTING transaction event of a change; its interceptors
     * may enlist and change more entries.
     *
     * @param setEntries  the changed entries
     */
    public void onTransactionCommitting(Set<BinaryEntry> setEntries)
        {
        f_dispatcherService.dispatch(new CommittingEvent(f_dispatcherService, setEntries));
        }

    /**
     * Raise the entry event of the committed entries of the cache.
     *
     * @param sCacheName  the cache name
     * @param type        the event type
     * @param setEntries  the entries
     */
    public void onEntries(String sCacheName, EntryEvent.Type type, Set<BinaryEntry> setEntries)
        {
        CacheDispatcher dispatcher = (CacheDispatcher) ensureCacheDispatcher(sCacheName);
        if (dispatcher.isSubscribed(type))
            {
            dispatcher.dispatch(new CommittedEntryEvent(dispatcher, type, setEntries));
            }
        }

    /**
     * Raise the ASSIGNED transfer event of a partition that this member
     * came to own.
     *
     * @param nPartition  the partition
     */
    public void onPartitionAssigned(int nPartition)
        {
        f_dispatcherService.dispatch(new AssignedEvent(f_dispatcherService, nPartition));
        }

    // ----- inner class: ServiceDispatcher ---------------------------------

    /**
     * The dispatcher of the service's transaction and transfer events.
     */
    public class ServiceDispatcher
            extends AbstractEventDispatcher
            implements PartitionedServiceDispatcher
        {
        /**
         * Construct the dispatcher.
         */
        ServiceDispatcher()
            {
            super(new HashSet<>(Arrays.asList(TransactionEvent.Type.COMMITTING, TransferEvent.Type.ASSIGNED)));
            }

        public PartitionedService getService()
            {
            return (PartitionedService) get_Parent();
            }

        /**
         * Run the interceptors of the event.
         *
         * @param event  the event
         */
        void dispatch(AbstractEvent<?> event)
            {
            dispatchEvent(event);
            }
        }

    /**
     * The dispatcher of a cache's entry events.
     */
    public class CacheDispatcher
            extends AbstractEventDispatcher
        {
        /**
         * Construct the dispatcher.
         */
        CacheDispatcher()
            {
            super(new HashSet<>(Arrays.asList(EntryEvent.Type.values())));
            }

        /**
         * Run the interceptors of the event.
         *
         * @param event  the event
         */
        void dispatch(AbstractEvent<?> event)
            {
            dispatchEvent(event);
            }
        }

    // ----- inner classes: events -----------------------------------------

    /**
     * The COMMITTING event of a change, whose interceptors can still change
     * its entries.
     */
    static class CommittingEvent
            extends AbstractEvent<TransactionEvent.Type>
            implements TransactionEvent
        {
        /**
         * Construct the event.
         *
         * @param dispatcher  the dispatcher
         * @param setEntries  the changed entries
         */
        CommittingEvent(AbstractEventDispatcher dispatcher, Set<BinaryEntry> setEntries)
            {
            super(dispatcher, Type.COMMITTING);
            f_setEntries = setEntries;
            }

        public Set<BinaryEntry> getEntrySet()
            {
            return f_setEntries;
            }

        @Override
        protected boolean isMutableEvent()
            {
            return true;
            }

        /**
         * The changed entries.
         */
        private final Set<BinaryEntry> f_setEntries;
        }

    /**
     * An event of committed entries of a cache.
     */
    static class CommittedEntryEvent
            extends AbstractEvent<EntryEvent.Type>
            implements EntryEvent
        {
        /**
         * Construct the event.
         *
         * @param dispatcher  the dispatcher
         * @param type        the event type
         * @param setEntries  the entries
         */
        CommittedEntryEvent(AbstractEventDispatcher dispatcher, Type type, Set<BinaryEntry> setEntries)
            {
            super(dispatcher, type);
            f_setEntries = setEntries;
            }

        public Set<BinaryEntry> getEntrySet()
            {
            return f_setEntries;
            }

        /**
         * The entries.
         */
        private final Set<BinaryEntry> f_setEntries;
        }

    /**
     * The ASSIGNED event of a partition this member came to own; it brings
     * no entries.
     */
    static class AssignedEvent
            extends AbstractEvent<TransferEvent.Type>
            implements TransferEvent
        {
        /**
         * Construct the event.
         *
         * @param dispatcher  the dispatcher
         * @param nPartition  the partition
         */
        AssignedEvent(AbstractEventDispatcher dispatcher, int nPartition)
            {
            super(dispatcher, Type.ASSIGNED);
            f_nPartition = nPartition;
            }

        public int getPartitionId()
            {
            return f_nPartition;
            }

        public Map<String, Set<BinaryEntry>> getEntries()
            {
            return Collections.emptyMap();
            }

        /**
         * The partition.
         */
        private final int f_nPartition;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The dispatcher of the service's events.
     */
    private final ServiceDispatcher f_dispatcherService = new ServiceDispatcher();

    /**
     * The dispatchers of the caches' entry events by cache name.
     */
    private final Map<String, CacheDispatcher> f_mapCacheDispatchers = new ConcurrentHashMap<>();

    /**
     * The registry the dispatchers are registered with, once known.
     */
    private volatile EventDispatcherRegistry m_registry;
    }
