package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.net.CacheService;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.PartitionedService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * What the transaction framework keeps per transactional service: the
 * service, its Schema and XidManager; it has the RecoveryManager recover
 * the transactions of members that leave the service.
 */
public class ServiceContext
    {
    /**
     * Create the context of a service.
     *
     * @param service  the service
     */
    protected ServiceContext(CacheService service)
        {
        m_service    = service;
        m_sService   = service.getInfo().getServiceName();
        m_schema     = new Schema(m_sService);
        m_xidManager = new XidManager(m_sService);
        service.addMemberListener(new MemberListener()
            {
            @Override
            public void memberJoined(MemberEvent evt)
                {
                }

            @Override
            public void memberLeaving(MemberEvent evt)
                {
                }

            @Override
            public void memberLeft(MemberEvent evt)
                {
                new RecoveryManager().initiateRecovery(evt);
                }
            });
        }

    /**
     * Return the context of a service.
     *
     * @param sService  the service name
     *
     * @return the context, or null if the service has none
     */
    public static ServiceContext getContext(String sService)
        {
        return s_mapContexts.get(sService);
        }

    /**
     * Return the context of a service, created if missing.
     *
     * @param service  the service
     *
     * @return the context
     */
    public static ServiceContext ensureContext(CacheService service)
        {
        return s_mapContexts.computeIfAbsent(service.getInfo().getServiceName(),
                s -> new ServiceContext(service));
        }

    /**
     * @return the Schema
     */
    public Schema getSchema()
        {
        return m_schema;
        }

    /**
     * @return the XidManager
     */
    public XidManager getXidManager()
        {
        return m_xidManager;
        }

    /**
     * @return the service
     */
    public CacheService getService()
        {
        return m_service;
        }

    /**
     * @return the service name
     */
    public String getServiceName()
        {
        return m_sService;
        }

    /**
     * @return the state of the local member
     */
    public LocalMemberState getMemberState()
        {
        return LocalMemberState.getMemberState(m_sService);
        }

    /**
     * @return the executor of background work (the calling thread)
     */
    public Executor getThreadPool()
        {
        return Runnable::run;
        }

    /**
     * @return true if the local member stores data
     */
    public boolean isStorageEnabled()
        {
        return ((PartitionedService) m_service).getOwnershipEnabledMembers()
                .contains(m_service.getCluster().getLocalMember());
        }

    /**
     * @return true if some member stores data
     */
    public boolean hasOwnershipEnabledMembers()
        {
        return !((PartitionedService) m_service).getOwnershipEnabledMembers().isEmpty();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The contexts by service name.
     */
    private static final Map<String, ServiceContext> s_mapContexts = new ConcurrentHashMap<>();

    /**
     * The service.
     */
    private final CacheService m_service;

    /**
     * The service name.
     */
    private final String m_sService;

    /**
     * The Schema.
     */
    private final Schema m_schema;

    /**
     * The XidManager.
     */
    private final XidManager m_xidManager;
    }
