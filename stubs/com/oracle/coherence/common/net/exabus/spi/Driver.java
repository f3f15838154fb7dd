/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.exabus.spi.Driver,
 * the transport behind a Depot for one protocol.
 */
package com.oracle.coherence.common.net.exabus.spi;

import com.oracle.coherence.common.net.exabus.EndPoint;
import com.oracle.coherence.common.net.exabus.MessageBus;

/**
 * A Driver implements one transport of a Depot.
 */
public interface Driver
    {
    /**
     * Resolve a name of this driver's protocol into an EndPoint.
     *
     * @param sName  the name ("protocol://host:port")
     *
     * @return the EndPoint
     *
     * @throws IllegalArgumentException if the name is not valid
     */
    public EndPoint resolveEndPoint(String sName);

    /**
     * Create a MessageBus bound to an EndPoint this driver resolved.
     *
     * @param pointLocal  the EndPoint to bind
     *
     * @return the bus, not yet open
     */
    public MessageBus createMessageBus(EndPoint pointLocal);
    }
