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
    
    /**
     * Return the address of the member's machine.
     *
     * @return the address
     */
    public java.net.InetAddress getAddress();

    /**
     * Return the name of the member's cluster.
     *
     * @return the cluster name
     */
    public String getClusterName();
    }
