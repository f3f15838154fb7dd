/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.exabus.Event,
 * what a message bus reports to its event collector.
 */
package com.oracle.coherence.common.net.exabus;

import com.oracle.coherence.common.base.Disposable;

/**
 * An Event of a MessageBus, handed to the bus's event collector. Every event
 * is disposed by its receiver once done with it; disposing a MESSAGE event
 * releases its buffers.
 */
public interface Event
        extends Disposable
    {
    /**
     * The kinds of event.
     */
    public enum Type
        {
        /**
         * The bus was opened; the EndPoint is the bus's own.
         */
        OPEN,

        /**
         * The bus was closed; it is the last event.
         */
        CLOSE,

        /**
         * A connection to the EndPoint is established (whichever side
         * started it).
         */
        CONNECT,

        /**
         * The connection to the EndPoint is gone; the content is the cause
         * (a Throwable) or null for an orderly close. The EndPoint stays
         * known until released.
         */
        DISCONNECT,

        /**
         * The EndPoint was released: nothing more comes from or goes to it.
         */
        RELEASE,

        /**
         * A message arrived from the EndPoint; the content is its
         * BufferSequence.
         */
        MESSAGE,

        /**
         * A message sent with a receipt is done with: the EndPoint has it (or
         * it was released first); the content is the receipt.
         */
        RECEIPT,

        /**
         * Too much is pending: for a peer EndPoint, the bytes sent to it and
         * not yet acknowledged; for the bus's own EndPoint, the bytes of
         * received messages not yet disposed.
         */
        BACKLOG_EXCESSIVE,

        /**
         * The backlog reported by BACKLOG_EXCESSIVE for the EndPoint is back
         * to normal.
         */
        BACKLOG_NORMAL
        }

    /**
     * Return the kind of event.
     *
     * @return the type
     */
    public Type getType();

    /**
     * Return the EndPoint the event is about.
     *
     * @return the EndPoint
     */
    public EndPoint getEndPoint();

    /**
     * Return the content: the message of a MESSAGE, the receipt of a
     * RECEIPT, the cause of a DISCONNECT, otherwise null.
     *
     * @return the content or null
     */
    public Object getContent();

    /**
     * Dispose of the event, optionally keeping its content: a MESSAGE's
     * BufferSequence then belongs to the caller, who disposes it.
     *
     * @param fTakeContent  true to keep the content
     *
     * @return the content if kept, else null
     */
    public Object dispose(boolean fTakeContent);
    }
