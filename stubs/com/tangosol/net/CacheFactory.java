/*
 * Stand-in for the grid's core: com.tangosol.net.CacheFactory, the entry
 * point to the cluster of this JVM and to logging.
 */
package com.tangosol.net;

/**
 * The entry point to the cluster and the log.
 */
public abstract class CacheFactory
    {
    /**
     * Return the cluster of this JVM (one member, id 1).
     *
     * @return the cluster
     */
    public static Cluster getCluster()
        {
        return s_cluster;
        }

    /**
     * Log a message at the severity level (1 error .. 9 finest); the levels
     * up to the "coherence.log.level" property (default 3) are printed.
     *
     * @param sMsg    the message
     * @param nLevel  the level
     */
    public static void log(String sMsg, int nLevel)
        {
        if (nLevel <= LOG_LEVEL)
            {
            System.err.println("[" + nLevel + "] " + sMsg);
            }
        }

    /**
     * Log a message that is always printed.
     *
     * @param sMsg  the message
     */
    public static void log(String sMsg)
        {
        log(sMsg, 0);
        }

    /**
     * Log an exception with its stack trace, as an error.
     *
     * @param e  the exception
     */
    public static void log(Throwable e)
        {
        if (LOG_ERR <= LOG_LEVEL)
            {
            e.printStackTrace();
            }
        }

    /**
     * Return true if messages of the level are logged.
     *
     * @param nLevel  the level
     *
     * @return true if the level is logged
     */
    public static boolean isLogEnabled(int nLevel)
        {
        return nLevel <= LOG_LEVEL;
        }

    // ----- constants ------------------------------------------------------

    /**
     * Error level.
     */
    public static final int LOG_ERR = 1;

    /**
     * Warning level.
     */
    public static final int LOG_WARN = 2;

    /**
     * Information level.
     */
    public static final int LOG_INFO = 3;

    /**
     * Debug level.
     */
    public static final int LOG_DEBUG = 5;

    /**
     * The highest level printed.
     */
    private static final int LOG_LEVEL = Integer.getInteger("coherence.log.level", LOG_INFO);

    /**
     * The cluster of this JVM.
     */
    private static final Cluster s_cluster = new com.tangosol.coherence.component.net.Cluster();
    }
