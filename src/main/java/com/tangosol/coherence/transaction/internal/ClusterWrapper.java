/*
 * Implements Cluster by passing each call shown here unchanged to the cluster given at
 * construction. The wrapper holds no state of its own besides that cluster, so its behaviour is
 * exactly the wrapped cluster's.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.net.Cluster;
import com.tangosol.net.Member;
import com.tangosol.net.Service;
import com.tangosol.net.management.Registry;
import com.tangosol.util.ResourceRegistry;

/**
 * The cluster as seen through a {@link ServiceWrapper}.
 */
public class ClusterWrapper
        implements Cluster
    {
    /**
     * Wrap a cluster.
     *
     * @param cluster  the cluster
     */
    public ClusterWrapper(Cluster cluster)
        {
        // Stored as given with no null check, so a null cluster only fails, with a
        // NullPointerException, at the first call passed on to it.
        m_cluster = cluster;
        }

    @Override
    public Service ensureService(String sName, String sType)
        {
        // The service comes back from the wrapped cluster as is, with no wrapping of its own, so
        // callers talk to the real service directly.
        return m_cluster.ensureService(sName, sType);
        }

    @Override
    public Member getLocalMember()
        {
        return m_cluster.getLocalMember();
        }

    @Override
    public boolean isRunning()
        {
        return m_cluster.isRunning();
        }

    @Override
    public String getClusterName()
        {
        return m_cluster.getClusterName();
        }

    @Override
    public ResourceRegistry getResourceRegistry()
        {
        return m_cluster.getResourceRegistry();
        }

    @Override
    public Service getService(String sName)
        {
        // Returns whatever the wrapped cluster returns for the name, including its answer for an
        // unknown service.
        return m_cluster.getService(sName);
        }

    @Override
    public Registry getManagement()
        {
        return m_cluster.getManagement();
        }

    /**
     * The cluster.
     */
    private final Cluster m_cluster;
    }
