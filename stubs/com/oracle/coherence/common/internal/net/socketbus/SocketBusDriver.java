/*
 * Stand-in for the grid's core: com.oracle.coherence.common.internal.net.socketbus.SocketBusDriver,
 * the TCP transport of a depot: resolves "tmb://host:port" and makes socket message buses.
 */
package com.oracle.coherence.common.internal.net.socketbus;

import com.oracle.coherence.common.io.BufferManager;
import com.oracle.coherence.common.net.SocketOptions;
import com.oracle.coherence.common.net.exabus.EndPoint;
import com.oracle.coherence.common.net.exabus.MessageBus;
import com.oracle.coherence.common.net.exabus.spi.Driver;
import com.oracle.coherence.common.net.exabus.util.UrlEndPoint;

import java.net.SocketException;

import java.nio.ByteBuffer;

/**
 * The Driver of message buses over plain TCP sockets ({@link SocketMessageBus}).
 */
public class SocketBusDriver
        implements Driver
    {
    /**
     * Construct a SocketBusDriver.
     *
     * @param deps  the dependencies (copied)
     */
    public SocketBusDriver(DefaultDependencies deps)
        {
        f_deps = new DefaultDependencies(deps);
        }

    /**
     * Return a copy of this driver's dependencies.
     *
     * @return the dependencies
     */
    public DefaultDependencies getDependencies()
        {
        return new DefaultDependencies(f_deps);
        }

    // ----- Driver interface -----------------------------------------------

    /**
     * {@inheritDoc}
     */
    public EndPoint resolveEndPoint(String sName)
        {
        return UrlEndPoint.resolve(sName);
        }

    /**
     * {@inheritDoc}
     */
    public MessageBus createMessageBus(EndPoint pointLocal)
        {
        if (!(pointLocal instanceof UrlEndPoint))
            {
            throw new IllegalArgumentException("not an EndPoint of this driver: " + pointLocal);
            }
        return new SocketMessageBus((UrlEndPoint) pointLocal, f_deps);
        }

    // ----- inner class: DefaultDependencies -------------------------------

    /**
     * The settings of a SocketBusDriver and of the buses it makes.
     */
    public static class DefaultDependencies
        {
        /**
         * Construct the default settings: no ack timeout, no heartbeat,
         * TCP_NODELAY on.
         */
        public DefaultDependencies()
            {
            SocketOptions options = new SocketOptions();
            try
                {
                options.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
                }
            catch (SocketException e)
                {
                throw new IllegalStateException(e);
                }
            m_options = options;
            }

        /**
         * Construct a copy of the given settings.
         *
         * @param deps  the settings to copy
         */
        public DefaultDependencies(DefaultDependencies deps)
            {
            m_cAckTimeoutMillis = deps.m_cAckTimeoutMillis;
            m_cHeartbeatMillis  = deps.m_cHeartbeatMillis;
            m_options           = deps.m_options;
            m_cReconnectLimit   = deps.m_cReconnectLimit;
            }

        /**
         * Return the time a sent message may stay unacknowledged before its
         * connection is taken as failed (a DISCONNECT); 0 for no limit.
         *
         * @return the ack timeout in milliseconds
         */
        public long getDefaultAckTimeoutMillis()
            {
            return m_cAckTimeoutMillis;
            }

        /**
         * Set the ack timeout; 0 for no limit.
         *
         * @param cMillis  the ack timeout in milliseconds
         */
        public void setDefaultAckTimeoutMillis(long cMillis)
            {
            m_cAckTimeoutMillis = cMillis;
            }

        /**
         * Return the idle time after which a connection sends a heartbeat;
         * 0 for none.
         *
         * @return the heartbeat interval in milliseconds
         */
        public long getHeartbeatMillis()
            {
            return m_cHeartbeatMillis;
            }

        /**
         * Set the heartbeat interval; 0 for none.
         *
         * @param cMillis  the heartbeat interval in milliseconds
         */
        public void setHeartbeatMillis(long cMillis)
            {
            m_cHeartbeatMillis = cMillis;
            }

        /**
         * Return the options applied to each socket.
         *
         * @return the socket options
         */
        public SocketOptions getSocketOptions()
            {
            return m_options;
            }

        /**
         * Set the options applied to each socket.
         *
         * @param options  the socket options
         */
        public void setSocketOptions(SocketOptions options)
            {
            m_options = options == null ? new SocketOptions() : options;
            }

        /**
         * Set how many times a broken socket is reopened before its
         * connection is reported as a DISCONNECT. The buses of this
         * stand-in never reopen a socket: a broken socket is a DISCONNECT
         * whatever the limit.
         *
         * @param cLimit  the reconnect limit
         */
        public void setSocketReconnectLimit(int cLimit)
            {
            m_cReconnectLimit = cLimit;
            }

        // ----- constants --------------------------------------------------

        /**
         * The buffer manager of the socket buses: heap buffers of the size
         * asked for, left to the garbage collector when released.
         */
        public static final BufferManager DEFAULT_BUFFER_MANAGER = new BufferManager()
            {
            public ByteBuffer acquire(int cbMin)
                {
                return ByteBuffer.allocate(cbMin);
                }

            public void release(ByteBuffer buffer)
                {
                // a heap buffer needs no more than to be dropped
                }
            };

        // ----- data members -----------------------------------------------

        /**
         * The ack timeout in milliseconds, 0 for none.
         */
        private long m_cAckTimeoutMillis;

        /**
         * The heartbeat interval in milliseconds, 0 for none.
         */
        private long m_cHeartbeatMillis;

        /**
         * The socket options.
         */
        private SocketOptions m_options;

        /**
         * The socket reconnect limit (not acted on, see the setter).
         */
        private int m_cReconnectLimit;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The dependencies.
     */
    private final DefaultDependencies f_deps;
    }
