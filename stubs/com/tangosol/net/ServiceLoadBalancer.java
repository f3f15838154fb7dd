/*
 * Stand-in for the grid's core: com.tangosol.net.ServiceLoadBalancer, which
 * orders service loads to choose the least loaded member.
 */
package com.tangosol.net;

import java.util.Comparator;

/**
 * A {@link ServiceLoadBalancer} compares the loads members publish; a load
 * that compares lower is the lighter.
 *
 * @param <T>  the type of the load
 */
public interface ServiceLoadBalancer<T>
        extends Comparator<T>
    {
    }
