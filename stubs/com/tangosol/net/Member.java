/*
 * Stand-in for the grid's core: com.tangosol.net.Member.
 */
package com.tangosol.net;

/**
 * A member of the cluster.
 */
public interface Member
    {
    /**
     * Return the id of the member in the cluster.
     *
     * @return the member id
     */
    public int getId();
    }
