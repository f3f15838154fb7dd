/*
 * Stand-in for the grid's core: the cluster's name service
 * (com.tangosol.coherence.component.util.NameService), here a small TCP
 * server on the cluster's port that answers a lookup of a bound name.
 */
package com.tangosol.coherence.component.util;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The name service of the cluster: a lookup connects, sends the name and
 * reads back the bound value as a string (a Resolvable resolves it for the
 * request), or an empty string if nothing is bound to the name.
 */
public class NameService
        implements com.tangosol.net.NameService
    {
    /**
     * Start the name service on the address and port.
     *
     * @param address  the address to listen on
     * @param nPort    the port to listen on
     *
     * @throws IOException if the port cannot be bound
     */
    public NameService(InetAddress address, int nPort)
            throws IOException
        {
        f_socketServer = new ServerSocket(nPort, 50, address);
        Thread thread = new Thread(this::accept, "NameService:" + f_socketServer.getLocalSocketAddress());
        thread.setDaemon(true);
        thread.start();
        }

    /**
     * Look up the name in the name service at the address.
     *
     * @param addr   the address of the name service
     * @param sName  the name
     *
     * @return the bound value, or null if nothing is bound
     *
     * @throws IOException if no name service answers there
     */
    public static String lookup(InetSocketAddress addr, String sName)
            throws IOException
        {
        try (Socket socket = new Socket())
            {
            socket.connect(addr, LOOKUP_TIMEOUT_MILLIS);
            socket.setSoTimeout(LOOKUP_TIMEOUT_MILLIS);
            new DataOutputStream(socket.getOutputStream()).writeUTF(sName);
            String sValue = new DataInputStream(socket.getInputStream()).readUTF();
            return sValue.isEmpty() ? null : sValue;
            }
        }

    // ----- NameService interface ------------------------------------------

    public void bind(String sName, Object o)
        {
        f_mapBound.put(sName, o);
        }

    public void unbind(String sName)
        {
        f_mapBound.remove(sName);
        }

    public InetAddress getLocalAddress()
        {
        return f_socketServer.getInetAddress();
        }

    /**
     * Return the port the name service listens on.
     *
     * @return the port
     */
    public int getLocalPort()
        {
        return f_socketServer.getLocalPort();
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Answer lookups until the server socket closes.
     */
    private void accept()
        {
        while (true)
            {
            try (Socket socket = f_socketServer.accept())
                {
                socket.setSoTimeout(LOOKUP_TIMEOUT_MILLIS);
                String sName  = new DataInputStream(socket.getInputStream()).readUTF();
                Object oValue = f_mapBound.get(sName);
                if (oValue instanceof Resolvable)
                    {
                    oValue = ((Resolvable) oValue).resolve(new RequestContext()
                        {
                        public InetAddress getSourceAddress()
                            {
                            return socket.getInetAddress();
                            }

                        public InetAddress getAcceptAddress()
                            {
                            return socket.getLocalAddress();
                            }

                        /**
                         * Return null: the requester is not a member of
                         * this cluster.
                         *
                         * @return null
                         */
                        public Member getMember()
                            {
                            return null;
                            }
                        });
                    }
                new DataOutputStream(socket.getOutputStream()).writeUTF(oValue == null ? "" : String.valueOf(oValue));
                }
            catch (IOException | RuntimeException e)
                {
                if (f_socketServer.isClosed())
                    {
                    return;
                    }
                CacheFactory.log("NameService lookup failed: " + e, CacheFactory.LOG_WARN);
                }
            }
        }

    // ----- constants ------------------------------------------------------

    /**
     * The time a lookup may take.
     */
    private static final int LOOKUP_TIMEOUT_MILLIS = 5000;

    // ----- data members ---------------------------------------------------

    /**
     * The socket lookups arrive on.
     */
    private final ServerSocket f_socketServer;

    /**
     * The bound values by name.
     */
    private final Map<String, Object> f_mapBound = new ConcurrentHashMap<>();
    }
