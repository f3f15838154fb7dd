package com.tangosol.internal.federation.service.bus;

/**
 * Thrown when a participant or an {@link com.oracle.coherence.common.net.exabus.EndPoint}
 * is used for messaging while it is not connected.
 */
public class DisconnectedException
        extends RuntimeException
    {
    /**
     * Construct a DisconnectedException.
     *
     * @param sMessage  the description
     */
    public DisconnectedException(String sMessage)
        {
        super(sMessage);
        }

    private static final long serialVersionUID = 1L;
    }
