package com.tangosol.coherence.transaction;

import com.tangosol.run.xml.XmlElement;

/**
 * A factory of {@link Connection}s.
 */
public interface ConnectionFactory
    {
    /**
     * Create a connection to the default transactional service.
     *
     * @return the Connection
     */
    public Connection createConnection();

    /**
     * Create a connection to the named transactional service.
     *
     * @param sServiceName  the service name
     *
     * @return the Connection
     */
    public Connection createConnection(String sServiceName);

    /**
     * Create a connection using the given class loader.
     *
     * @param loader  the class loader
     *
     * @return the Connection
     */
    public Connection createConnection(ClassLoader loader);

    /**
     * Create a connection to the named service using the given class loader.
     *
     * @param sServiceName  the service name
     * @param loader        the class loader
     *
     * @return the Connection
     */
    public Connection createConnection(String sServiceName, ClassLoader loader);

    /**
     * Create a connection as the given spec describes.
     *
     * @param connectionSpec  the ConnectionSpec
     *
     * @return the Connection
     */
    public Connection createConnection(ConnectionSpec connectionSpec);

    // ----- inner interface: ConnectionSpec --------------------------------

    /**
     * The properties of a requested connection.
     */
    public interface ConnectionSpec
        {
        /**
         * @return the service name
         */
        public String getServiceName();

        /**
         * @return the URI of the cache configuration
         */
        public String getConfigURI();

        /**
         * @return the XML cache configuration
         */
        public XmlElement getXmlConfig();

        /**
         * @return the class loader
         */
        public ClassLoader getClassLoader();

        /**
         * @return the isolation level
         */
        public Isolation getIsolation();

        /**
         * @return the transaction timeout in seconds
         */
        public int getTimeout();

        /**
         * @return true for auto-commit
         */
        public boolean isAutoCommit();

        /**
         * @return true for eager mode
         */
        public boolean isEager();
        }
    }
