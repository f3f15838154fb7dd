/*
 * Stand-in for the grid's core: com.tangosol.net.Cluster.
 */
package com.tangosol.net;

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
    }
