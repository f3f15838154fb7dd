/*
 * Stand-in for the grid's core: com.tangosol.net.messaging.Message,
 * a typed message of a messaging Protocol.
 */
package com.tangosol.net.messaging;

/**
 * A Message of a Protocol: its type id selects its class in the protocol's
 * MessageFactory. Running a Message executes it where it arrives.
 */
public interface Message
        extends Runnable
    {
    /**
     * Return the type id of the message.
     *
     * @return the type id
     */
    public int getTypeId();

    /**
     * Return the Channel the message came through.
     *
     * @return the channel
     */
    public Channel getChannel();

    /**
     * Set the Channel the message came through.
     *
     * @param channel  the channel
     */
    public void setChannel(Channel channel);

    /**
     * Return true if the message must run in the order it arrived in.
     *
     * @return true to run in order
     */
    public boolean isExecuteInOrder();
    }
