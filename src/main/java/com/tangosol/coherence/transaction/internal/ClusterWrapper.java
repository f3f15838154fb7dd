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
        f_cluster = cluster;
        }

    public Service ensureService(String sName, String sType)
        {
        return f_cluster.ensureService(sName, sType);
        }

    public Member getLocalMember()
        {
        return f_cluster.getLocalMember();
        }

    public boolean isRunning()
        {
        return f_cluster.isRunning();
        }

    public String getClusterName()
        {
        return f_cluster.getClusterName();
        }

    public ResourceRegistry getResourceRegistry()
        {
        return f_cluster.getResourceRegistry();
        }

    public Service getService(String sName)
        {
        return f_cluster.getService(sName);
        }

    public Registry getManagement()
        {
        return f_cluster.getManagement();
        }

    /**
     * The cluster.
     */
    private final Cluster f_cluster;
    }
