/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.SSLSocketProvider,
 * the SSL kind of SocketProvider (which selects the "tmbs" bus transport).
 */
package com.oracle.coherence.common.net;

/**
 * The SocketProvider of SSL sockets. A service configured with one asks for
 * the "tmbs" transport, which this stand-in's depot does not run (there are
 * no certificates here): only plain TCP ("tmb") works.
 */
public class SSLSocketProvider
        implements SocketProvider
    {
    }
