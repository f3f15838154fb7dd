/*
 * Stand-in for the grid's core: com.tangosol.util.Service, the most general
 * type of a service (com.tangosol.net.Service is one).
 */
package com.tangosol.util;

/**
 * A service: the type a safe service wrapper hands out as its running
 * service. No caller in this project uses a member through this type.
 */
public interface Service
    {
    }
