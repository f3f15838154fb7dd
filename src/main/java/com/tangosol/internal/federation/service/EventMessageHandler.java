/*
 * A MessageHandler that sends nothing over a connection. sendMessage immediately records the
 * replicate message's last id as acknowledged for the participant and reports the message length.
 * sendRequest returns null, and the lifecycle and disconnect calls do nothing.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.protocol.ReplicateMessage;
import com.tangosol.internal.federation.service.bus.EndPointManager;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Request;

public class EventMessageHandler
        implements MessageHandler
    {
    public EventMessageHandler(FederatedCacheControl control, EndPointManager manager)
        {
        f_control = control;
        f_manager = manager;
        }

    @Override
    public EndPointManager getEndPointManager()
        {
        return f_manager;
        }

    @Override
    public long sendMessage(Message message, String sParticipant)
        {
        // The cast means any message that is not a ReplicateMessage fails with ClassCastException
        // before anything is acknowledged.
        f_control.getReplicationStatus().ack(sParticipant, ((ReplicateMessage) message).getLast());
        return ((ReplicateMessage) message).getMessageLength();
        }

    @Override
    public Request.Status sendRequest(Request request, String sParticipant)
        {
        return null;
        }

    @Override
    public void start()
        {
        }

    @Override
    public void stop()
        {
        }

    @Override
    public void disconnect(String sParticipant)
        {
        }

    private FederatedCacheControl f_control;
    private EndPointManager f_manager;
    }
