/*
 * Stand-in for the grid's core: com.oracle.coherence.common.internal.net.socketbus.SocketMessageBus,
 * a MessageBus over plain TCP: one server socket, one socket per peer, length-prefixed frames.
 */
package com.oracle.coherence.common.internal.net.socketbus;

import com.oracle.coherence.common.base.Collector;
import com.oracle.coherence.common.io.BufferManager;
import com.oracle.coherence.common.io.BufferSequence;
import com.oracle.coherence.common.io.MultiBufferSequence;
import com.oracle.coherence.common.net.exabus.EndPoint;
import com.oracle.coherence.common.net.exabus.Event;
import com.oracle.coherence.common.net.exabus.MessageBus;
import com.oracle.coherence.common.net.exabus.util.UrlEndPoint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A MessageBus over plain TCP sockets.
 * <p>
 * The bus binds its server socket when created, so its local EndPoint carries
 * the real port. Each connected peer has one socket, whichever side opened
 * it: the opening side first sends a HELLO frame naming its own EndPoint,
 * which the other side answers with ACCEPT, REJECT, or DUPLICATE when both
 * sides connect to each other at once (the socket opened by the side with
 * the smaller canonical name is kept, the other one closed). Frames are an
 * int length, a type byte and the payload. Each received message is answered
 * with an ACK frame carrying the count of messages received, which turns
 * into RECEIPT events on the sending side.
 * <p>
 * Threads: an acceptor, a reader and a writer per connection, one event
 * dispatcher delivering all events to the collector in order (flushing it
 * when the queue runs empty), and a housekeeper for heartbeats and the ack
 * timeout when either is configured. A single dispatcher keeps the events of
 * a peer in order (no MESSAGE after its DISCONNECT, RELEASE last) and lets the
 * collector call the bus (e.g. release) from its add without reentrance.
 */
public class SocketMessageBus
        implements MessageBus
    {
    /**
     * Create a bus bound to the given EndPoint's address.
     *
     * @param pointBind  the address to bind (port 0 for an ephemeral one)
     * @param deps       the driver's settings
     *
     * @throws UncheckedIOException if the address cannot be bound
     */
    public SocketMessageBus(UrlEndPoint pointBind, SocketBusDriver.DefaultDependencies deps)
        {
        ServerSocket socketServer = null;
        try
            {
            socketServer = new ServerSocket();
            socketServer.setReuseAddress(true);
            socketServer.bind(pointBind.getAddress());
            }
        catch (IOException e)
            {
            closeQuietly(socketServer);
            throw new UncheckedIOException("cannot bind " + pointBind, e);
            }

        f_socketServer = socketServer;
        f_pointLocal   = new UrlEndPoint(pointBind.getProtocol(),
                new InetSocketAddress(pointBind.getAddress().getAddress(), socketServer.getLocalPort()));
        f_deps         = deps;
        }

    // ----- MessageBus interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    public EndPoint getLocalEndPoint()
        {
        return f_pointLocal;
        }

    /**
     * {@inheritDoc}
     */
    public void setEventCollector(Collector<Event> collector)
        {
        synchronized (f_mapConn)
            {
            if (m_nState != STATE_INITIAL)
                {
                throw new IllegalStateException("the bus is already open");
                }
            m_collector = collector;
            }
        }

    /**
     * {@inheritDoc}
     */
    public void open()
        {
        synchronized (f_mapConn)
            {
            if (m_nState != STATE_INITIAL)
                {
                throw new IllegalStateException("the bus " + f_pointLocal + " was already opened");
                }
            if (m_collector == null)
                {
                throw new IllegalStateException("the bus " + f_pointLocal + " has no event collector");
                }
            m_nState = STATE_OPEN;
            }

        startThread("Dispatcher", this::runDispatcher);
        emit(Event.Type.OPEN, f_pointLocal, null);
        startThread("Acceptor", this::runAcceptor);
        if (f_deps.getDefaultAckTimeoutMillis() > 0L || f_deps.getHeartbeatMillis() > 0L)
            {
            startThread("Housekeeper", this::runHousekeeper);
            }
        }

    /**
     * {@inheritDoc}
     */
    public void close()
        {
        List<Connection> listConn;
        boolean          fOpen;
        synchronized (f_mapConn)
            {
            if (m_nState == STATE_CLOSED)
                {
                return;
                }
            fOpen    = m_nState == STATE_OPEN;
            m_nState = STATE_CLOSED;
            listConn = new ArrayList<>(f_mapConn.values());
            }

        closeQuietly(f_socketServer);
        if (fOpen)
            {
            for (Connection conn : listConn)
                {
                conn.release();
                }
            emit(Event.Type.CLOSE, f_pointLocal, null);
            }
        }

    /**
     * {@inheritDoc}
     */
    public void connect(EndPoint peer)
        {
        UrlEndPoint point = checkPeer(peer);
        Connection  conn;
        synchronized (f_mapConn)
            {
            ensureOpen();
            conn = f_mapConn.get(point);
            if (conn != null)
                {
                if (conn.getState() != STATE_CONNECTING && conn.getState() != STATE_ACTIVE)
                    {
                    throw new IllegalStateException(peer + " is disconnected and not yet released");
                    }
                return; // already connected or connecting
                }
            conn = new Connection(point, true);
            f_mapConn.put(point, conn);
            }
        startThread("Writer(" + point + ')', conn::runWriter);
        }

    /**
     * {@inheritDoc}
     */
    public void disconnect(EndPoint peer)
        {
        Connection conn = peer == null ? null : f_mapConn.get(peer);
        if (conn != null)
            {
            conn.disconnect(null);
            }
        }

    /**
     * {@inheritDoc}
     */
    public void release(EndPoint peer)
        {
        Connection conn = peer == null ? null : f_mapConn.get(peer);
        if (conn != null)
            {
            conn.release();
            }
        }

    /**
     * {@inheritDoc}
     */
    public void send(EndPoint peer, BufferSequence bufseq, Object oReceipt)
        {
        ensureOpen();
        Connection conn = ensureConnection(peer);
        conn.send(bufseq, oReceipt);
        f_setFlush.add(conn);
        }

    /**
     * {@inheritDoc}
     */
    public void flush()
        {
        for (Connection conn : f_setFlush)
            {
            f_setFlush.remove(conn);
            conn.flush();
            }
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "SocketMessageBus(" + f_pointLocal + ", peers=" + f_mapConn.keySet() + ')';
        }

    // ----- internal -------------------------------------------------------

    /**
     * Check that the bus is open.
     *
     * @throws IllegalStateException if it is not
     */
    protected void ensureOpen()
        {
        if (m_nState != STATE_OPEN)
            {
            throw new IllegalStateException("the bus " + f_pointLocal
                    + (m_nState == STATE_INITIAL ? " is not open" : " is closed"));
            }
        }

    /**
     * Check that an EndPoint can be a peer of this bus.
     *
     * @param peer  the EndPoint
     *
     * @return the EndPoint as a UrlEndPoint
     *
     * @throws IllegalArgumentException if it cannot
     */
    protected UrlEndPoint checkPeer(EndPoint peer)
        {
        if (!(peer instanceof UrlEndPoint)
            || !((UrlEndPoint) peer).getProtocol().equals(f_pointLocal.getProtocol()))
            {
            throw new IllegalArgumentException("not an EndPoint of this bus's transport: " + peer);
            }
        if (peer.equals(f_pointLocal))
            {
            throw new IllegalArgumentException("a bus cannot connect to itself: " + peer);
            }
        return (UrlEndPoint) peer;
        }

    /**
     * Return the connection to a peer.
     *
     * @param peer  the peer's EndPoint
     *
     * @return the connection
     *
     * @throws IllegalArgumentException if the peer is not known (never
     *         connected, or released)
     */
    protected Connection ensureConnection(EndPoint peer)
        {
        Connection conn = peer == null ? null : f_mapConn.get(peer);
        if (conn == null)
            {
            throw new IllegalArgumentException(peer + " is not connected to the bus " + f_pointLocal);
            }
        return conn;
        }

    /**
     * Queue an event for the collector.
     *
     * @param type      the type
     * @param point     the EndPoint
     * @param oContent  the content, or null
     */
    protected void emit(Event.Type type, EndPoint point, Object oContent)
        {
        f_queueEvent.add(new BusEvent(type, point, oContent));
        }

    /**
     * Start a daemon thread of this bus.
     *
     * @param sName  the thread's role
     * @param task   what it runs
     */
    protected void startThread(String sName, Runnable task)
        {
        Thread thread = new Thread(task, "SocketMessageBus[" + f_pointLocal + "]:" + sName);
        thread.setDaemon(true);
        thread.start();
        }

    /**
     * Deliver the events to the collector in order, flushing it whenever the
     * queue runs empty, until the CLOSE event.
     */
    protected void runDispatcher()
        {
        Collector<Event> collector = m_collector;
        while (true)
            {
            Event event;
            try
                {
                event = f_queueEvent.take();
                }
            catch (InterruptedException e)
                {
                continue; // the dispatcher ends with the CLOSE event only
                }

            try
                {
                collector.add(event);
                if (f_queueEvent.isEmpty())
                    {
                    collector.flush();
                    }
                }
            catch (Throwable t)
                {
                LOGGER.log(Level.WARNING, f_pointLocal + ": the event collector failed on " + event, t);
                }

            if (event.getType() == Event.Type.CLOSE)
                {
                return;
                }
            }
        }

    /**
     * Accept connections until the bus is closed; each runs its handshake
     * (and, if kept, its reader) on a thread of its own.
     */
    protected void runAcceptor()
        {
        while (m_nState == STATE_OPEN)
            {
            try
                {
                Socket socket = f_socketServer.accept();
                startThread("Reader(" + socket.getRemoteSocketAddress() + ')', () -> onAccept(socket));
                }
            catch (IOException e)
                {
                if (m_nState == STATE_OPEN)
                    {
                    LOGGER.log(Level.SEVERE, f_pointLocal + ": the server socket failed; no more connections are accepted", e);
                    }
                return;
                }
            }
        }

    /**
     * Run the handshake of an accepted socket and, if the connection is
     * kept, read from it.
     *
     * @param socket  the accepted socket
     */
    protected void onAccept(Socket socket)
        {
        Connection connAdopt = null;
        boolean    fNew      = false;
        try
            {
            socket.setSoTimeout(HANDSHAKE_MILLIS);
            DataInputStream  in  = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());

            UrlEndPoint peer = readHello(in);
            socket.setSoTimeout(0);
            f_deps.getSocketOptions().apply(socket);

            boolean fPeerSmaller = peer.getCanonicalName().compareTo(f_pointLocal.getCanonicalName()) < 0;
            int     nReply;
            synchronized (f_mapConn)
                {
                Connection conn = f_mapConn.get(peer);
                if (m_nState != STATE_OPEN || peer.equals(f_pointLocal)
                    || !peer.getProtocol().equals(f_pointLocal.getProtocol()))
                    {
                    nReply = FRAME_REJECT;
                    }
                else if (conn == null)
                    {
                    conn = new Connection(peer, false);
                    f_mapConn.put(peer, conn);
                    nReply    = FRAME_ACCEPT;
                    connAdopt = conn;
                    fNew      = true;
                    startThread("Writer(" + peer + ')', conn::runWriter);
                    }
                else if (conn.getState() == STATE_CONNECTING && !conn.hasSocket())
                    {
                    // both sides are connecting: keep the socket opened by the smaller name
                    if (fPeerSmaller)
                        {
                        nReply    = FRAME_ACCEPT;
                        connAdopt = conn;
                        }
                    else
                        {
                        nReply = FRAME_DUPLICATE;
                        }
                    }
                else if (conn.getState() == STATE_ACTIVE && conn.isOpenedHere() && !fPeerSmaller)
                    {
                    // both sides connected at once and the socket this side opened is kept
                    nReply = FRAME_DUPLICATE;
                    }
                else if (conn.getState() == STATE_ACTIVE)
                    {
                    // the peer opened a new connection: the one held is stale
                    conn.disconnect(new IOException("the peer " + peer + " opened a new connection"));
                    nReply = FRAME_REJECT;
                    }
                else
                    {
                    nReply = FRAME_REJECT; // disconnected, not yet released
                    }

                // the reply precedes anything the connection's writer sends
                out.writeInt(1);
                out.writeByte(nReply);
                out.flush();
                }

            if (connAdopt == null || !connAdopt.adopt(socket, false))
                {
                closeQuietly(socket);
                if (fNew)
                    {
                    connAdopt.abandon();
                    }
                return;
                }
            }
        catch (IOException | RuntimeException e)
            {
            closeQuietly(socket);
            if (fNew)
                {
                connAdopt.abandon();
                }
            return;
            }

        connAdopt.runReader(socket);
        }

    /**
     * Write a HELLO frame naming this bus.
     *
     * @param out  the stream
     *
     * @throws IOException on failure
     */
    protected void writeHello(DataOutputStream out)
            throws IOException
        {
        byte[] abName = f_pointLocal.getCanonicalName().getBytes(StandardCharsets.UTF_8);
        out.writeInt(1 + 4 + 4 + abName.length);
        out.writeByte(FRAME_HELLO);
        out.writeInt(MAGIC);
        out.writeInt(abName.length);
        out.write(abName);
        out.flush();
        }

    /**
     * Read a HELLO frame.
     *
     * @param in  the stream
     *
     * @return the EndPoint the peer named
     *
     * @throws IOException if the frame is not a valid HELLO
     */
    protected UrlEndPoint readHello(DataInputStream in)
            throws IOException
        {
        int cb     = in.readInt();
        int nType  = in.readUnsignedByte();
        int nMagic = in.readInt();
        int cbName = in.readInt();
        if (nType != FRAME_HELLO || nMagic != MAGIC || cbName < 0 || cbName > 1024 || cb != 1 + 4 + 4 + cbName)
            {
            throw new IOException("not a message bus HELLO frame");
            }
        byte[] abName = new byte[cbName];
        in.readFully(abName);
        try
            {
            return UrlEndPoint.resolve(new String(abName, StandardCharsets.UTF_8));
            }
        catch (IllegalArgumentException e)
            {
            throw new IOException("the peer named an invalid EndPoint", e);
            }
        }

    /**
     * Send heartbeats and apply the ack timeout, until the bus is closed.
     */
    protected void runHousekeeper()
        {
        long cAckMillis  = f_deps.getDefaultAckTimeoutMillis();
        long cBeatMillis = f_deps.getHeartbeatMillis();
        long cMin        = cAckMillis <= 0L ? cBeatMillis
                           : cBeatMillis <= 0L ? cAckMillis : Math.min(cAckMillis, cBeatMillis);
        long cPeriod     = Math.max(10L, Math.min(1000L, cMin / 2));

        while (m_nState == STATE_OPEN)
            {
            try
                {
                Thread.sleep(cPeriod);
                }
            catch (InterruptedException e)
                {
                continue;
                }
            long ldtNow = System.currentTimeMillis();
            for (Connection conn : f_mapConn.values())
                {
                conn.check(ldtNow, cAckMillis, cBeatMillis);
                }
            }
        }

    /**
     * Account for received message bytes held by the collector (a positive
     * count on delivery, a negative one on disposal), reporting the local
     * backlog as it crosses the limits.
     *
     * @param cb  the change in bytes
     */
    protected void onReceivedBytes(long cb)
        {
        long cbHeld = f_cbReceivedHeld.addAndGet(cb);
        synchronized (f_cbReceivedHeld)
            {
            if (!m_fBacklogLocal && cbHeld > BACKLOG_LIMIT)
                {
                m_fBacklogLocal = true;
                emit(Event.Type.BACKLOG_EXCESSIVE, f_pointLocal, null);
                }
            else if (m_fBacklogLocal && f_cbReceivedHeld.get() <= BACKLOG_LIMIT / 2)
                {
                m_fBacklogLocal = false;
                emit(Event.Type.BACKLOG_NORMAL, f_pointLocal, null);
                }
            }
        }

    /**
     * Close a socket or server socket, ignoring failures.
     *
     * @param closeable  the socket, or null
     */
    protected static void closeQuietly(AutoCloseable closeable)
        {
        if (closeable != null)
            {
            try
                {
                closeable.close();
                }
            catch (Exception e)
                {
                // closing anyway
                }
            }
        }

    // ----- inner class: Connection ----------------------------------------

    /**
     * The connection to one peer: its socket, the frames waiting to be
     * written, and the messages sent and not yet acknowledged.
     */
    protected class Connection
        {
        /**
         * Construct a connection, in the CONNECTING state.
         *
         * @param peer       the peer
         * @param fOutbound  true if this side opens the socket
         */
        protected Connection(UrlEndPoint peer, boolean fOutbound)
            {
            f_peer      = peer;
            f_fOutbound = fOutbound;
            }

        /**
         * Return the state (one of the STATE_ constants).
         *
         * @return the state
         */
        protected int getState()
            {
            return m_nConnState;
            }

        /**
         * Return true once a socket is in use.
         *
         * @return true if the connection has its socket
         */
        protected synchronized boolean hasSocket()
            {
            return m_socket != null;
            }

        /**
         * Return true if the socket in use was opened by this side.
         *
         * @return true if opened here
         */
        protected synchronized boolean isOpenedHere()
            {
            return m_fOpenedHere;
            }

        /**
         * Take the socket into use: the connection becomes ACTIVE (a CONNECT
         * event).
         *
         * @param socket       the socket, past its handshake
         * @param fOpenedHere  true if this side opened the socket
         *
         * @return false if the connection cannot take it (it has one, or is
         *         disconnected)
         */
        protected synchronized boolean adopt(Socket socket, boolean fOpenedHere)
            {
            if (m_nConnState != STATE_CONNECTING || m_socket != null)
                {
                return false;
                }
            m_socket       = socket;
            m_fOpenedHere  = fOpenedHere;
            m_nConnState       = STATE_ACTIVE;
            m_ldtLastWrite = System.currentTimeMillis();
            emit(Event.Type.CONNECT, f_peer, null);
            notifyAll();
            return true;
            }

        /**
         * Drop a connection created for an accepted socket whose handshake
         * failed before it was taken into use: no events, the peer is
         * forgotten.
         */
        protected void abandon()
            {
            synchronized (f_mapConn)
                {
                synchronized (this)
                    {
                    if (m_nConnState != STATE_CONNECTING || m_socket != null)
                        {
                        return;
                        }
                    m_nConnState = STATE_RELEASED;
                    notifyAll();
                    }
                f_mapConn.remove(f_peer, this);
                }
            }

        /**
         * Queue a message.
         *
         * @param bufseq    the message
         * @param oReceipt  the receipt, or null
         */
        protected void send(BufferSequence bufseq, Object oReceipt)
            {
            long cb = bufseq.getLength();
            if (cb > MAX_MESSAGE)
                {
                throw new IllegalArgumentException("message too large: " + cb + " bytes");
                }
            synchronized (this)
                {
                if (m_nConnState != STATE_CONNECTING && m_nConnState != STATE_ACTIVE)
                    {
                    throw new IllegalArgumentException(f_peer + " is disconnected");
                    }
                f_queueOut.add(new Frame(FRAME_MESSAGE, bufseq, oReceipt == null, 0L));
                f_queueUnacked.add(new Pending(cb, oReceipt, System.currentTimeMillis()));
                m_cbUnacked += cb;
                if (!m_fBacklog && m_cbUnacked > BACKLOG_LIMIT)
                    {
                    m_fBacklog = true;
                    emit(Event.Type.BACKLOG_EXCESSIVE, f_peer, null);
                    }
                }
            }

        /**
         * Let the writer write every queued frame.
         */
        protected synchronized void flush()
            {
            m_cFlushable = f_queueOut.size();
            notifyAll();
            }

        /**
         * Queue a control frame and let the writer write it at once.
         *
         * @param frame  the frame
         */
        protected synchronized void sendNow(Frame frame)
            {
            f_queueOut.add(frame);
            flush();
            }

        /**
         * Disconnect: a DISCONNECT event, the socket closed. Does nothing if
         * already disconnected.
         *
         * @param cause  the cause, or null for an orderly disconnect
         */
        protected void disconnect(Throwable cause)
            {
            Socket socket;
            Socket socketPending;
            synchronized (this)
                {
                if (m_nConnState != STATE_CONNECTING && m_nConnState != STATE_ACTIVE)
                    {
                    return;
                    }
                m_nConnState      = STATE_DISCONNECTED;
                socket        = m_socket;
                socketPending = m_socketPending;
                emit(Event.Type.DISCONNECT, f_peer, cause);
                notifyAll();
                }
            closeQuietly(socket);
            closeQuietly(socketPending);
            }

        /**
         * Release: disconnect if needed, return the receipts of the messages
         * not acknowledged, end a backlog, then a RELEASE event; the peer is
         * forgotten.
         */
        protected void release()
            {
            disconnect(null);
            synchronized (f_mapConn)
                {
                synchronized (this)
                    {
                    if (m_nConnState == STATE_RELEASED)
                        {
                        return;
                        }
                    m_nConnState = STATE_RELEASED;
                    for (Pending pending : f_queueUnacked)
                        {
                        if (pending.f_oReceipt != null)
                            {
                            emit(Event.Type.RECEIPT, f_peer, pending.f_oReceipt);
                            }
                        }
                    f_queueUnacked.clear();
                    for (Frame frame : f_queueOut)
                        {
                        frame.onDone();
                        }
                    f_queueOut.clear();
                    m_cbUnacked = 0L;
                    if (m_fBacklog)
                        {
                        m_fBacklog = false;
                        emit(Event.Type.BACKLOG_NORMAL, f_peer, null);
                        }
                    emit(Event.Type.RELEASE, f_peer, null);
                    }
                f_mapConn.remove(f_peer, this);
                }
            f_setFlush.remove(this);
            }

        /**
         * The writer: open the socket (outbound), wait for a socket, then
         * write the frames as they are flushed.
         */
        protected void runWriter()
            {
            try
                {
                if (f_fOutbound)
                    {
                    establish();
                    }

                // wait for the socket: an accepted one, or after a DUPLICATE
                // reply the one the peer opens
                Socket socket;
                synchronized (this)
                    {
                    long ldtEnd = System.currentTimeMillis() + HANDSHAKE_MILLIS;
                    for (long cWait = HANDSHAKE_MILLIS; m_nConnState == STATE_CONNECTING && cWait > 0L;
                         cWait = ldtEnd - System.currentTimeMillis())
                        {
                        wait(cWait);
                        }
                    if (m_nConnState == STATE_CONNECTING)
                        {
                        throw new IOException("the peer " + f_peer + " did not complete its connection");
                        }
                    socket = m_nConnState == STATE_ACTIVE ? m_socket : null;
                    }
                if (socket == null)
                    {
                    return;
                    }

                DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(socket.getOutputStream(), 64 * 1024));
                while (true)
                    {
                    Frame   frame;
                    boolean fMore;
                    synchronized (this)
                        {
                        while (m_nConnState == STATE_ACTIVE && m_cFlushable == 0)
                            {
                            wait();
                            }
                        if (m_nConnState != STATE_ACTIVE)
                            {
                            return;
                            }
                        frame = f_queueOut.poll();
                        fMore = --m_cFlushable > 0;
                        }
                    frame.write(out);
                    frame.onDone();
                    if (!fMore)
                        {
                        out.flush();
                        }
                    m_ldtLastWrite = System.currentTimeMillis();
                    }
                }
            catch (Throwable e)
                {
                disconnect(e);
                }
            }

        /**
         * Open the socket to the peer and run the handshake.
         *
         * @throws IOException if the peer cannot be reached or refuses, and
         *         no socket from the peer was taken meanwhile
         */
        protected void establish()
                throws IOException
            {
            Socket socket = new Socket();
            try
                {
                synchronized (this)
                    {
                    if (m_nConnState != STATE_CONNECTING)
                        {
                        socket.close();
                        return;
                        }
                    m_socketPending = socket;
                    }
                f_deps.getSocketOptions().apply(socket);
                long cTimeout = f_deps.getDefaultAckTimeoutMillis();
                socket.connect(f_peer.getAddress(), (int) Math.min(Integer.MAX_VALUE, Math.max(0L, cTimeout)));
                socket.setSoTimeout(HANDSHAKE_MILLIS);
                writeHello(new DataOutputStream(socket.getOutputStream()));

                DataInputStream in    = new DataInputStream(socket.getInputStream());
                int             cb    = in.readInt();
                int             nType = in.readUnsignedByte();
                if (cb != 1)
                    {
                    throw new IOException("not a message bus reply");
                    }
                socket.setSoTimeout(0);
                f_deps.getSocketOptions().apply(socket);

                switch (nType)
                    {
                    case FRAME_ACCEPT:
                        synchronized (this)
                            {
                            m_socketPending = null;
                            }
                        if (adopt(socket, true))
                            {
                            startThread("Reader(" + f_peer + ')', () -> runReader(socket));
                            }
                        else
                            {
                            socket.close();
                            }
                        return;

                    case FRAME_DUPLICATE:
                        // the peer's own connection to this bus is kept instead
                        socket.close();
                        return;

                    case FRAME_REJECT:
                        throw new IOException("the peer " + f_peer + " refused the connection");

                    default:
                        throw new IOException("not a message bus reply");
                    }
                }
            catch (IOException e)
                {
                closeQuietly(socket);
                if (!hasSocket())
                    {
                    throw e;
                    }
                // a socket opened by the peer was taken meanwhile
                }
            finally
                {
                synchronized (this)
                    {
                    if (m_socketPending == socket)
                        {
                        m_socketPending = null;
                        }
                    }
                }
            }

        /**
         * The reader: read frames until the socket fails.
         *
         * @param socket  the socket
         */
        protected void runReader(Socket socket)
            {
            BufferManager manager = SocketBusDriver.DefaultDependencies.DEFAULT_BUFFER_MANAGER;
            try
                {
                DataInputStream in = new DataInputStream(
                        new BufferedInputStream(socket.getInputStream(), 64 * 1024));
                while (true)
                    {
                    int cb    = in.readInt();
                    int nType = in.readUnsignedByte();
                    switch (nType)
                        {
                        case FRAME_MESSAGE:
                            {
                            int cbMsg = cb - 1;
                            if (cbMsg < 0)
                                {
                                throw new IOException("invalid frame length " + cb);
                                }
                            ByteBuffer buffer = manager.acquire(cbMsg);
                            if (buffer.hasArray())
                                {
                                in.readFully(buffer.array(), buffer.arrayOffset(), cbMsg);
                                }
                            else
                                {
                                byte[] ab = new byte[Math.min(cbMsg, 64 * 1024)];
                                for (int cbLeft = cbMsg; cbLeft > 0; )
                                    {
                                    int cbChunk = Math.min(cbLeft, ab.length);
                                    in.readFully(ab, 0, cbChunk);
                                    buffer.put(ab, 0, cbChunk);
                                    cbLeft -= cbChunk;
                                    }
                                }
                            buffer.position(0).limit(cbMsg);
                            onMessage(new MultiBufferSequence(manager, buffer));
                            break;
                            }

                        case FRAME_ACK:
                            if (cb != 9)
                                {
                                throw new IOException("invalid frame length " + cb);
                                }
                            onAck(in.readLong());
                            break;

                        case FRAME_HEARTBEAT:
                            if (cb != 1)
                                {
                                throw new IOException("invalid frame length " + cb);
                                }
                            break;

                        default:
                            throw new IOException("unknown frame type " + nType);
                        }
                    }
                }
            catch (EOFException e)
                {
                disconnect(new EOFException("the connection was closed by " + f_peer));
                }
            catch (Throwable e)
                {
                disconnect(e);
                }
            }

        /**
         * Deliver a received message and acknowledge it.
         *
         * @param bufseq  the message
         */
        protected void onMessage(BufferSequence bufseq)
            {
            synchronized (this)
                {
                if (m_nConnState != STATE_ACTIVE)
                    {
                    bufseq.dispose();
                    return;
                    }
                sendNow(new Frame(FRAME_ACK, null, false, ++m_cReceived));
                onReceivedBytes(bufseq.getLength());
                emit(Event.Type.MESSAGE, f_peer, bufseq);
                }
            }

        /**
         * Handle an acknowledgement: RECEIPTs for the messages it covers, and
         * the end of a backlog once the unacknowledged bytes are down to half
         * the limit.
         *
         * @param cAcked  the count of messages the peer has received
         *
         * @throws IOException if the count is not plausible
         */
        protected synchronized void onAck(long cAcked)
                throws IOException
            {
            long c = cAcked - m_cAcked;
            if (c < 0 || c > f_queueUnacked.size())
                {
                throw new IOException("invalid acknowledgement " + cAcked + " (acknowledged " + m_cAcked
                        + ", sent " + (m_cAcked + f_queueUnacked.size()) + ')');
                }
            m_cAcked = cAcked;
            for (; c > 0; --c)
                {
                Pending pending = f_queueUnacked.poll();
                m_cbUnacked -= pending.f_cb;
                if (pending.f_oReceipt != null)
                    {
                    emit(Event.Type.RECEIPT, f_peer, pending.f_oReceipt);
                    }
                }
            if (m_fBacklog && m_cbUnacked <= BACKLOG_LIMIT / 2)
                {
                m_fBacklog = false;
                emit(Event.Type.BACKLOG_NORMAL, f_peer, null);
                }
            }

        /**
         * Apply the ack timeout and send a heartbeat if idle.
         *
         * @param ldtNow       the current time
         * @param cAckMillis   the ack timeout, 0 for none
         * @param cBeatMillis  the heartbeat interval, 0 for none
         */
        protected void check(long ldtNow, long cAckMillis, long cBeatMillis)
            {
            IOException cause = null;
            synchronized (this)
                {
                Pending pending = f_queueUnacked.peek();
                if (cAckMillis > 0L && pending != null && ldtNow - pending.f_ldtSent > cAckMillis
                    && (m_nConnState == STATE_CONNECTING || m_nConnState == STATE_ACTIVE))
                    {
                    cause = new IOException("a message to " + f_peer + " was not acknowledged within "
                            + cAckMillis + " ms");
                    }
                else if (cBeatMillis > 0L && m_nConnState == STATE_ACTIVE && ldtNow - m_ldtLastWrite >= cBeatMillis
                         && f_queueOut.isEmpty())
                    {
                    m_ldtLastWrite = ldtNow;
                    sendNow(new Frame(FRAME_HEARTBEAT, null, false, 0L));
                    }
                }
            if (cause != null)
                {
                disconnect(cause);
                }
            }

        // ----- data members -----------------------------------------------

        /**
         * The peer.
         */
        protected final UrlEndPoint f_peer;

        /**
         * True if this side opens the socket.
         */
        protected final boolean f_fOutbound;

        /**
         * The frames waiting to be written.
         */
        protected final ArrayDeque<Frame> f_queueOut = new ArrayDeque<>();

        /**
         * The messages sent and not yet acknowledged, in order.
         */
        protected final ArrayDeque<Pending> f_queueUnacked = new ArrayDeque<>();

        /**
         * The state.
         */
        protected volatile int m_nConnState = STATE_CONNECTING;

        /**
         * The socket in use, once ACTIVE.
         */
        protected Socket m_socket;

        /**
         * True if the socket in use was opened by this side.
         */
        protected boolean m_fOpenedHere;

        /**
         * The socket being opened to the peer, during the handshake.
         */
        protected Socket m_socketPending;

        /**
         * How many of the queued frames the writer may write.
         */
        protected int m_cFlushable;

        /**
         * The bytes sent and not yet acknowledged.
         */
        protected long m_cbUnacked;

        /**
         * True while BACKLOG_EXCESSIVE was reported for the peer.
         */
        protected boolean m_fBacklog;

        /**
         * The count of messages the peer acknowledged.
         */
        protected long m_cAcked;

        /**
         * The count of messages received from the peer.
         */
        protected long m_cReceived;

        /**
         * The time of the last write.
         */
        protected volatile long m_ldtLastWrite;
        }

    // ----- inner class: Frame ---------------------------------------------

    /**
     * A frame waiting to be written: a message, an ACK or a heartbeat.
     */
    protected static class Frame
        {
        /**
         * Construct a frame.
         *
         * @param nType     the frame type
         * @param bufseq    the message, for a MESSAGE
         * @param fDispose  true if the bus disposes the message once written
         * @param lValue    the count, for an ACK
         */
        protected Frame(int nType, BufferSequence bufseq, boolean fDispose, long lValue)
            {
            f_nType    = nType;
            f_bufseq   = bufseq;
            f_fDispose = fDispose;
            f_lValue   = lValue;
            }

        /**
         * Write the frame.
         *
         * @param out  the stream
         *
         * @throws IOException on failure
         */
        protected void write(DataOutputStream out)
                throws IOException
            {
            switch (f_nType)
                {
                case FRAME_MESSAGE:
                    out.writeInt(1 + (int) f_bufseq.getLength());
                    out.writeByte(FRAME_MESSAGE);
                    for (int i = 0, c = f_bufseq.getBufferCount(); i < c; ++i)
                        {
                        ByteBuffer buffer = f_bufseq.getBuffer(i);
                        if (buffer.hasArray())
                            {
                            out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
                            }
                        else
                            {
                            byte[] ab = new byte[Math.min(buffer.remaining(), 64 * 1024)];
                            while (buffer.hasRemaining())
                                {
                                int cb = Math.min(ab.length, buffer.remaining());
                                buffer.get(ab, 0, cb);
                                out.write(ab, 0, cb);
                                }
                            }
                        }
                    break;

                case FRAME_ACK:
                    out.writeInt(9);
                    out.writeByte(FRAME_ACK);
                    out.writeLong(f_lValue);
                    break;

                default:
                    out.writeInt(1);
                    out.writeByte(f_nType);
                    break;
                }
            }

        /**
         * The bus is done with the frame: dispose a message the bus owns.
         */
        protected void onDone()
            {
            if (f_fDispose && f_bufseq != null)
                {
                f_bufseq.dispose();
                }
            }

        /**
         * The frame type.
         */
        protected final int f_nType;

        /**
         * The message, for a MESSAGE.
         */
        protected final BufferSequence f_bufseq;

        /**
         * True if the bus disposes the message once written.
         */
        protected final boolean f_fDispose;

        /**
         * The count, for an ACK.
         */
        protected final long f_lValue;
        }

    // ----- inner class: Pending -------------------------------------------

    /**
     * A message sent and not yet acknowledged.
     */
    protected static class Pending
        {
        /**
         * Construct a Pending.
         *
         * @param cb        the length
         * @param oReceipt  the receipt, or null
         * @param ldtSent   the time of the send
         */
        protected Pending(long cb, Object oReceipt, long ldtSent)
            {
            f_cb       = cb;
            f_oReceipt = oReceipt;
            f_ldtSent  = ldtSent;
            }

        /**
         * The length.
         */
        protected final long f_cb;

        /**
         * The receipt, or null.
         */
        protected final Object f_oReceipt;

        /**
         * The time of the send.
         */
        protected final long f_ldtSent;
        }

    // ----- inner class: BusEvent ------------------------------------------

    /**
     * An event of this bus.
     */
    protected class BusEvent
            implements Event
        {
        /**
         * Construct an event.
         *
         * @param type      the type
         * @param point     the EndPoint
         * @param oContent  the content, or null
         */
        protected BusEvent(Type type, EndPoint point, Object oContent)
            {
            f_type     = type;
            f_point    = point;
            f_oContent = oContent;
            }

        /**
         * {@inheritDoc}
         */
        public Type getType()
            {
            return f_type;
            }

        /**
         * {@inheritDoc}
         */
        public EndPoint getEndPoint()
            {
            return f_point;
            }

        /**
         * {@inheritDoc}
         */
        public Object getContent()
            {
            return f_oContent;
            }

        /**
         * {@inheritDoc}
         */
        public Object dispose(boolean fTakeContent)
            {
            if (!f_fDisposed.compareAndSet(false, true))
                {
                return null;
                }
            if (f_type == Type.MESSAGE)
                {
                BufferSequence bufseq = (BufferSequence) f_oContent;
                if (!fTakeContent)
                    {
                    bufseq.dispose();
                    }
                onReceivedBytes(-bufseq.getLength());
                }
            return fTakeContent ? f_oContent : null;
            }

        /**
         * {@inheritDoc}
         */
        public void dispose()
            {
            dispose(false);
            }

        /**
         * {@inheritDoc}
         */
        public String toString()
            {
            return "Event(" + f_type + ", " + f_point + (f_oContent == null ? "" : ", " + f_oContent) + ')';
            }

        /**
         * The type.
         */
        private final Type f_type;

        /**
         * The EndPoint.
         */
        private final EndPoint f_point;

        /**
         * The content.
         */
        private final Object f_oContent;

        /**
         * Set by the first dispose.
         */
        private final AtomicBoolean f_fDisposed = new AtomicBoolean();
        }

    // ----- constants ------------------------------------------------------

    /**
     * The bus states, and the connection states.
     */
    protected static final int STATE_INITIAL      = 0,
                               STATE_OPEN         = 1,
                               STATE_CLOSED       = 2,
                               STATE_CONNECTING   = 3,
                               STATE_ACTIVE       = 4,
                               STATE_DISCONNECTED = 5,
                               STATE_RELEASED     = 6;

    /**
     * The frame types.
     */
    protected static final int FRAME_HELLO     = 1,
                               FRAME_ACCEPT    = 2,
                               FRAME_DUPLICATE = 3,
                               FRAME_REJECT    = 4,
                               FRAME_MESSAGE   = 5,
                               FRAME_ACK       = 6,
                               FRAME_HEARTBEAT = 7;

    /**
     * The first int of a HELLO frame.
     */
    protected static final int MAGIC = 0x544D4231; // "TMB1"

    /**
     * The longest wait for the other side's handshake frame.
     */
    protected static final int HANDSHAKE_MILLIS = 30000;

    /**
     * The largest message.
     */
    protected static final long MAX_MESSAGE = Integer.MAX_VALUE - 64;

    /**
     * The backlog limit in bytes (unacknowledged to a peer, or received and
     * not disposed); the backlog is normal again at half of it.
     */
    protected static final long BACKLOG_LIMIT = Long.getLong(
            "com.oracle.coherence.common.internal.net.socketbus.backlog", 16L << 20);

    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(SocketMessageBus.class.getName());

    // ----- data members ---------------------------------------------------

    /**
     * The server socket.
     */
    private final ServerSocket f_socketServer;

    /**
     * The local EndPoint (with the bound port).
     */
    private final UrlEndPoint f_pointLocal;

    /**
     * The driver's settings.
     */
    private final SocketBusDriver.DefaultDependencies f_deps;

    /**
     * The connections by peer; its monitor guards the bus state and every
     * change of the map.
     */
    private final Map<EndPoint, Connection> f_mapConn = new ConcurrentHashMap<>();

    /**
     * The connections with messages sent since the last flush.
     */
    private final Set<Connection> f_setFlush = ConcurrentHashMap.newKeySet();

    /**
     * The events waiting for the dispatcher.
     */
    private final BlockingQueue<Event> f_queueEvent = new LinkedBlockingQueue<>();

    /**
     * The bytes of received messages not yet disposed.
     */
    private final AtomicLong f_cbReceivedHeld = new AtomicLong();

    /**
     * True while BACKLOG_EXCESSIVE was reported for this bus.
     */
    private boolean m_fBacklogLocal;

    /**
     * The event collector.
     */
    private volatile Collector<Event> m_collector;

    /**
     * The bus state.
     */
    private volatile int m_nState = STATE_INITIAL;
    }
