/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.SocketOptions,
 * the TCP options a message bus applies to each of its sockets.
 */
package com.oracle.coherence.common.net;

import java.net.Socket;
import java.net.SocketException;

import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of socket options (ids of {@link java.net.SocketOptions}: TCP_NODELAY,
 * SO_KEEPALIVE, SO_RCVBUF, SO_SNDBUF, SO_LINGER, SO_TIMEOUT), applied to a
 * socket by {@link #apply}. An option not set is left at the socket's default.
 */
public class SocketOptions
        implements java.net.SocketOptions
    {
    // ----- java.net.SocketOptions interface -------------------------------

    /**
     * Set an option; a null value unsets it. SO_LINGER takes an Integer
     * (seconds, negative to disable), the buffers and SO_TIMEOUT an Integer,
     * the others a Boolean.
     *
     * @param nId     the option id
     * @param oValue  the value
     *
     * @throws SocketException if the option is not one of the supported ones
     */
    public void setOption(int nId, Object oValue)
            throws SocketException
        {
        checkId(nId);
        if (oValue == null)
            {
            f_mapOption.remove(nId);
            }
        else
            {
            f_mapOption.put(nId, oValue);
            }
        }

    /**
     * Return an option's value, or null if not set.
     *
     * @param nId  the option id
     *
     * @return the value or null
     *
     * @throws SocketException if the option is not one of the supported ones
     */
    public Object getOption(int nId)
            throws SocketException
        {
        checkId(nId);
        return f_mapOption.get(nId);
        }

    // ----- SocketOptions methods ------------------------------------------

    /**
     * Apply the options that are set (as {@link #getOption} returns them) to
     * the socket.
     *
     * @param socket  the socket
     *
     * @throws SocketException if the socket refuses an option
     */
    public void apply(Socket socket)
            throws SocketException
        {
        for (int nId : OPTION_IDS)
            {
            Object oValue = getOption(nId);
            if (oValue == null)
                {
                continue;
                }
            switch (nId)
                {
                case TCP_NODELAY:
                    socket.setTcpNoDelay((Boolean) oValue);
                    break;
                case SO_KEEPALIVE:
                    socket.setKeepAlive((Boolean) oValue);
                    break;
                case SO_RCVBUF:
                    socket.setReceiveBufferSize((Integer) oValue);
                    break;
                case SO_SNDBUF:
                    socket.setSendBufferSize((Integer) oValue);
                    break;
                case SO_LINGER:
                    int cSecs = (Integer) oValue;
                    socket.setSoLinger(cSecs >= 0, Math.max(cSecs, 0));
                    break;
                case SO_TIMEOUT:
                    socket.setSoTimeout((Integer) oValue);
                    break;
                }
            }
        }

    /**
     * Check that the option is one of the supported ones.
     *
     * @param nId  the option id
     *
     * @throws SocketException if it is not
     */
    private static void checkId(int nId)
            throws SocketException
        {
        for (int n : OPTION_IDS)
            {
            if (n == nId)
                {
                return;
                }
            }
        throw new SocketException("unsupported socket option: " + nId);
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        StringJoiner sj = new StringJoiner(", ", "SocketOptions{", "}");
        for (int nId : OPTION_IDS)
            {
            try
                {
                Object oValue = getOption(nId);
                if (oValue != null)
                    {
                    sj.add(nId + "=" + oValue);
                    }
                }
            catch (SocketException e)
                {
                // every id in OPTION_IDS is supported
                }
            }
        return sj.toString();
        }

    // ----- constants and data members -------------------------------------

    /**
     * The supported option ids.
     */
    private static final int[] OPTION_IDS = {TCP_NODELAY, SO_KEEPALIVE, SO_RCVBUF, SO_SNDBUF, SO_LINGER, SO_TIMEOUT};

    /**
     * The options set, by id.
     */
    private final Map<Integer, Object> f_mapOption = new ConcurrentHashMap<>();
    }
