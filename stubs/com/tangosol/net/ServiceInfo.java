/*
 * Stand-in for the grid's core: com.tangosol.net.ServiceInfo.
 */
package com.tangosol.net;

/**
 * The description of a service.
 */
public interface ServiceInfo
    {
    /**
     * Return the name of the service.
     *
     * @return the service name
     */
    public String getServiceName();

    /**
     * Return the type of the service.
     *
     * @return the service type
     */
    public String getServiceType();
    }
