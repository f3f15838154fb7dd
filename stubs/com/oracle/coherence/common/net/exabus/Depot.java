/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.exabus.Depot,
 * the factory of EndPoints and MessageBuses.
 */
package com.oracle.coherence.common.net.exabus;

/**
 * A Depot resolves EndPoint names and creates MessageBuses.
 */
public interface Depot
    {
    /**
     * Resolve a name such as "tmb://host:port" into an EndPoint; equal
     * addresses give equal EndPoints.
     *
     * @param sName  the name
     *
     * @return the EndPoint
     *
     * @throws IllegalArgumentException if the name is not valid or no
     *         transport serves it
     */
    public EndPoint resolveEndPoint(String sName);

    /**
     * Create a MessageBus bound to the given local EndPoint (a port of 0
     * binds an ephemeral port, which the bus's local EndPoint then carries).
     *
     * @param pointLocal  the EndPoint to bind
     *
     * @return the bus, not yet open
     *
     * @throws RuntimeException if the address cannot be bound
     */
    public MessageBus createMessageBus(EndPoint pointLocal);
    }
