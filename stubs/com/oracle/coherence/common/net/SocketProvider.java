/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.SocketProvider,
 * the kind of sockets a service is configured with (plain TCP or SSL).
 */
package com.oracle.coherence.common.net;

/**
 * A SocketProvider names the kind of sockets a service uses. The callers here
 * only test its kind ({@link SSLSocketProvider} or not); the message bus
 * opens plain TCP sockets itself.
 */
public interface SocketProvider
    {
    }
