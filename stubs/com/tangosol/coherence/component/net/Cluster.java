/*
 * Stand-in for the grid's core: the cluster component
 * (com.tangosol.coherence.component.net.Cluster), here a cluster of one
 * member (id 1) in this JVM.
 */
package com.tangosol.coherence.component.net;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.tangosol.net.Service;

import java.util.HashMap;
import java.util.Map;

/**
 * The cluster of this JVM: one member that runs its services locally.
 */
public class Cluster
        implements com.tangosol.net.Cluster
    {
    /**
     * Return the running service of the name, starting it if needed; only
     * partitioned cache services ("DistributedCache") exist.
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
            if (!TYPE_DISTRIBUTED.equals(sType))
                {
                throw new IllegalArgumentException("Unsupported service type: " + sType);
                }
            service = new PartitionedCache(sName, this);
            service.start();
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

    // ----- constants ------------------------------------------------------

    /**
     * The type of the partitioned cache service.
     */
    public static final String TYPE_DISTRIBUTED = "DistributedCache";

    // ----- data members ---------------------------------------------------

    /**
     * The local member.
     */
    private final Member f_memberLocal = new Member(1);

    /**
     * The services by name.
     */
    private final Map<String, Service> m_mapServices = new HashMap<>();
    }
