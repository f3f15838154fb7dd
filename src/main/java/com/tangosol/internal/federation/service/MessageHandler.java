package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.service.bus.EndPointManager;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Request;

/**
 * The {@link MessageHandler} interface sends messages and requests to
 * federation destinations.
 */
public interface MessageHandler
    {
    /**
     * Returns the {@link EndPointManager} implementation within which the {@link MessageHandler} resides.
     *
     * @return  the {@link EndPointManager}
     */
    public EndPointManager getEndPointManager();

    /**
     * Send a {@link Message} to a specific destination.
     *
     * @param message         the {@link Message} to send
     * @param sDestinationId  the destination identifier
     *
     * @return  the message Id
     */
    public long sendMessage(Message message, String sDestinationId);

    /**
     * Send a {@link Request} to a specific destination.
     *
     * @param request         the {@link Request} to send
     * @param sDestinationId  the destination identifier
     *
     * @return the {@link Request.Status} for this {@link Request}
     */
    public Request.Status sendRequest(Request request, String sDestinationId);

    /**
     * Start the message handler.  This method should cause the messaging infrastructure to become
     * active.
     */
    public void start();

    /**
     * Stop the message handler.  This method disconnects from the message infrastructure and should prevent
     * any further attempts to send and receive messages.
     */
    public void stop();

    /**
     * Disconnect and remove the participant from the {@link EndPointManager}; causing the messaging infrastructure
     * for this participant to become inert.  This operation should do nothing if the participant does not exist in
     * the {@link EndPointManager}.
     *
     * @param sParticipantName  the name of the participant to disconnect
     */
    public void disconnect(String sParticipantName);
    }
