package com.tangosol.internal.federation.protocol;

import com.oracle.coherence.common.base.Continuation;
import com.oracle.coherence.common.net.exabus.EndPoint;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.net.messaging.Message;

/**
 * Base federation message interface.
 */
public interface FederationMessage
        extends Message
    {
    /**
     * Set the {@link FederatedCacheControl} for processing the message.
     *
     * @param control {@link FederatedCacheControl} instance
     */
    void setControl(FederatedCacheControl control);

    /**
     * Return the {@link FederatedCacheControl} for processing the message.
     *
     * @return the {@link FederatedCacheControl} instance
     */
    FederatedCacheControl getControl();

    /**
     * Set the participant name with which the message is associated.
     *
     * @param sParticipant  participant name
     */
    void setParticipantName(String sParticipant);

    /**
     * Return the name of the participant with which this message is associated.
     *
     * @return  name of the participant with which this message is associated
     */
    String getParticipantName();

    /**
     * Set the {@link EndPoint} with which this message is associated.
     *
     * @param endPoint  {@link EndPoint}
     */
    void setEndPoint(EndPoint endPoint);

    /**
     * Return the {@link EndPoint} with which this message is associated.
     *
     * @return the {@link EndPoint}
     */
    EndPoint getEndPoint();

    /**
     * Set the length of the serialized binary for this message.
     *
     * @param cb  length of the serialized binary for this message.
     */
    void setMessageLength(long cb);

    /**
     * Return the length of the serialized binary for this message.
     *
     * @return  length of the serialized binary for this message
     */
    long getMessageLength();

    /**
     * Set the timestamp of the message receipt.
     *
     * @param ldt  the time the message was received
     */
    void setReceivedTimestamp(long ldt);

    /**
     * @return the timestamp of the message receipt.
     */
    long getReceivedTimestamp();

    /**
     * Process this message.
     *
     * @param continuation  optional operation to be executed following handling of this message
     */
    void process(Continuation<Message> continuation);
    }
