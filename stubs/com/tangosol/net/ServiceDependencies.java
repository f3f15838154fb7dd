/*
 * Stand-in for the grid's core: com.tangosol.net.ServiceDependencies. The
 * project's code only passes it along.
 */
package com.tangosol.net;

/**
 * The configuration a service depends on.
 */
public interface ServiceDependencies
    {
    }
