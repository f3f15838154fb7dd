/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.SSLSettings,
 * the SSL configuration handed to a depot for its "tmbs" transport.
 */
package com.oracle.coherence.common.net;

/**
 * The SSL settings of a socket provider. The depot keeps them for an SSL
 * transport, which this stand-in does not run; nothing reads them yet.
 */
public class SSLSettings
    {
    }
