/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.exabus.EndPoint,
 * the address of a message bus ("tmb://host:port").
 */
package com.oracle.coherence.common.net.exabus;

/**
 * An EndPoint names a message bus. EndPoints of the same bus are equal and
 * share one canonical name.
 */
public interface EndPoint
    {
    /**
     * Return the canonical name, which a Depot resolves back to an equal
     * EndPoint.
     *
     * @return the canonical name
     */
    public String getCanonicalName();
    }
