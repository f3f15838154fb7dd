/*
 * Stand-in for the grid's core: com.tangosol.net.messaging.Channel,
 * the conversation a Message belongs to in the grid's client messaging.
 */
package com.tangosol.net.messaging;

/**
 * A Channel carries Messages between two parties. The federation's messages
 * travel over a message bus instead and have no Channel; the type is only
 * named by the Message interface.
 */
public interface Channel
    {
    }
