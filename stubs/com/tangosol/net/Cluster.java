/*
 * Stand-in for the grid's core: com.tangosol.net.Cluster.
 */
package com.tangosol.net;

import com.tangosol.net.management.Registry;
import com.tangosol.util.ResourceRegistry;

/**
 * The cluster of members that runs services.
 */
public interface Cluster
    {
    /**
     * Return the service of the name, starting one of the type if none runs.
     *
     * @param sName  the service name
     * @param sType  the service type, e.g. "DistributedCache"
     *
     * @return the running service
     */
    public Service ensureService(String sName, String sType);

    /**
     * Return the member of this JVM.
     *
     * @return the local member
     */
    public Member getLocalMember();

    public boolean isRunning();

    /**
     * Return the name of the cluster.
     *
     * @return the cluster name
     */
    public String getClusterName();

    /**
     * Return the registry of the cluster's resources.
     *
     * @return the resource registry
     */
    public ResourceRegistry getResourceRegistry();

    /**
     * Return the running service of the name.
     *
     * @param sName  the service name
     *
     * @return the service, or null if none of the name runs
     */
    public Service getService(String sName);

    /**
     * Return the management of the local member.
     *
     * @return the MBean registry, or null if management is off
     */
    public Registry getManagement();
    }
