/*
 * Stand-in for the grid's core: com.tangosol.net.messaging.Protocol,
 * a versioned set of Message types with a MessageFactory per version.
 */
package com.tangosol.net.messaging;

/**
 * A Protocol names a set of Message types; peers agree on a version between
 * the current and the supported one, and create messages through that
 * version's MessageFactory.
 */
public interface Protocol
    {
    /**
     * Return the protocol name.
     *
     * @return the name
     */
    public String getName();

    /**
     * Return the newest version this side speaks.
     *
     * @return the current version
     */
    public int getCurrentVersion();

    /**
     * Return the oldest version this side speaks.
     *
     * @return the supported version
     */
    public int getSupportedVersion();

    /**
     * Return the MessageFactory of a version.
     *
     * @param nVersion  the version
     *
     * @return the factory
     *
     * @throws IllegalArgumentException if the version is not spoken
     */
    public MessageFactory getMessageFactory(int nVersion);

    // ----- inner interface: MessageFactory --------------------------------

    /**
     * The factory of a Protocol version's messages.
     */
    public interface MessageFactory
        {
        /**
         * Return the Protocol.
         *
         * @return the protocol
         */
        public Protocol getProtocol();

        /**
         * Return the version of the messages made.
         *
         * @return the version
         */
        public int getVersion();

        /**
         * Create a message of the given type.
         *
         * @param nType  the type id
         *
         * @return the message
         *
         * @throws IllegalArgumentException if the type is unknown
         */
        public Message createMessage(int nType);
        }
    }
