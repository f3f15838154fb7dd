/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.exabus.MessageBus,
 * a bus exchanging messages with the buses it is connected to.
 */
package com.oracle.coherence.common.net.exabus;

import com.oracle.coherence.common.base.Collector;
import com.oracle.coherence.common.io.BufferSequence;

/**
 * A MessageBus sends messages to, and receives them from, the buses it is
 * connected to; everything it observes reaches its event collector as
 * {@link Event}s.
 */
public interface MessageBus
    {
    /**
     * Return the EndPoint of this bus.
     *
     * @return the local EndPoint
     */
    public EndPoint getLocalEndPoint();

    /**
     * Set the collector of this bus's events; to be called before
     * {@link #open}.
     *
     * @param collector  the event collector
     */
    public void setEventCollector(Collector<Event> collector);

    /**
     * Open the bus: it accepts connections from now on (an OPEN event).
     */
    public void open();

    /**
     * Close the bus: every connection is disconnected and released, then a
     * CLOSE event ends the events.
     */
    public void close();

    /**
     * Connect to a peer bus; a CONNECT event follows once connected (a
     * DISCONNECT if that fails). Messages may be sent at once: they wait for
     * the connection. Connecting to a peer that is already connected does
     * nothing.
     *
     * @param peer  the peer's EndPoint
     */
    public void connect(EndPoint peer);

    /**
     * Disconnect from a peer: a DISCONNECT event follows; the peer stays
     * known until {@link #release}d. Does nothing if the peer is already
     * disconnected or not known (e.g. released).
     *
     * @param peer  the peer's EndPoint
     */
    public void disconnect(EndPoint peer);

    /**
     * Release a peer (disconnecting it first if needed): RECEIPTs for the
     * messages still unacknowledged, then a RELEASE event. Does nothing if
     * the peer is not known (e.g. already released).
     *
     * @param peer  the peer's EndPoint
     */
    public void release(EndPoint peer);

    /**
     * Send a message to a connected (or connecting) peer; it is written at
     * the next {@link #flush}. With a receipt, the sequence must stay intact
     * until a RECEIPT event returns the receipt; without one, the bus
     * disposes the sequence once it has written it.
     *
     * @param peer      the peer's EndPoint
     * @param bufseq    the message
     * @param oReceipt  the receipt, or null for none
     *
     * @throws IllegalArgumentException if the peer is not connected
     */
    public void send(EndPoint peer, BufferSequence bufseq, Object oReceipt);

    /**
     * Write the messages sent since the last flush.
     */
    public void flush();
    }
