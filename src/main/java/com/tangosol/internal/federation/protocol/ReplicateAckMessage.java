package com.tangosol.internal.federation.protocol;

import com.oracle.coherence.common.base.Continuation;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.messaging.Message;
import com.tangosol.util.Base;

import java.io.IOException;

/**
 * The {@link ReplicateAckMessage} acknowledges a {@link ReplicateMessage}.
 * It carries the last id of the acknowledged {@link ReplicateMessage},
 * the outcome of applying it and timing information.
 */
public class ReplicateAckMessage extends AbstractFederationMessage
    {
    // ---- ReplicateAckMessage methods -------------------------------------

    @Override
    public int getTypeId()
        {
        return TYPE_ID;
        }

    /**
     * Copy the last id and the timing details from the request being
     * acknowledged.
     *
     * @param request  the request being acknowledged
     */
    public void applyReplicateRequest(ReplicateMessage request)
        {
        // The acknowledged last id is copied so the sender can match this ack to its request.
        m_last = request.getLast();

        // The sent timestamp and pending time are copied unchanged, so the sender reads back its
        // own values rather than times from this side.
        m_ldtRequestSent       = request.getRequestSentTimestamp();
        m_cBatchPendingMillis  = request.getBatchPendingMillis();
        // The apply duration runs from the request's received timestamp to the moment of this
        // call. Call it after the records are applied. For example, received at 1000 and called at
        // 1250 gives 250.
        m_cApplyDurationMillis = Base.getSafeTimeMillis() - request.getReceivedTimestamp();
        }

    /**
     * Sets the error.
     *
     * @param error  the error encountered during processing, if any
     */
    public void setError(Throwable error)
        {
        m_error = error;
        }

    /**
     * Sets the last series ack.
     *
     * @param nAck  the series ack
     */
    public void setLastAck(long nAck)
        {
        m_nLastAck = nAck;
        }

    /**
     * Obtain the series ack.
     *
     * @return the series ack
     */
    public long getLastAck()
        {
        return m_nLastAck;
        }

    /**
     * Sets the status.
     *
     * @param action  the status
     */
    public void setAction(Action action)
        {
        m_action = action;
        }

    /**
     * Obtains the action.
     *
     * @return the action
     */
    public Action getAction()
        {
        return m_action;
        }

    /**
     * Obtain the last id.
     *
     * @return the last id
     */
    public PartitionAwareLong getLast()
        {
        return m_last;
        }

    /**
     * Obtains the amount of time the request spent in the publication
     * batch queue.
     *
     * @return the pending duration
     */
    public long getBatchPendingMillis()
        {
        return m_cBatchPendingMillis;
        }

    /**
     * Obtains the amount of time the request spent being applied.
     *
     * @return the apply duration
     */
    public long getApplyDurationMillis()
        {
        return m_cApplyDurationMillis;
        }

    /**
     * Obtains the timestamp at which the corresponding
     * {@link ReplicateMessage} was sent
     *
     * @return  the timestamp
     */
    public long getRequestSentTime()
        {
        return m_ldtRequestSent;
        }

    /**
     * Obtain the error.
     *
     * @return the error
     */
    public Throwable getError()
        {
        return m_error;
        }

    // ---- Message interface -----------------------------------------------

    @Override
    public void process(Continuation<Message> continuation)
        {
        getControl().onReplicateAckMessage(this, continuation);
        }

    // ---- PortableObject interface ----------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        // The indexes 0 to 6 must match writeExternal. Add any new field at a new index rather
        // than reusing one.
        m_action               = in.readObject(0);
        m_last                 = in.readObject(1);
        m_nLastAck             = in.readLong(2);
        m_cApplyDurationMillis = in.readLong(3);
        m_ldtRequestSent       = in.readLong(4);
        m_cBatchPendingMillis  = in.readLong(5);
        m_error                = in.readObject(6);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(0, m_action);
        out.writeObject(1, m_last);
        out.writeLong  (2, m_nLastAck);
        out.writeLong  (3, m_cApplyDurationMillis);
        out.writeLong  (4, m_ldtRequestSent);
        out.writeLong  (5, m_cBatchPendingMillis);
        out.writeObject(6, m_error);
        }

    // ---- Object methods --------------------------------------------------

    @Override
    public String toString()
        {
        // Only the action, the ids, the participant and the error appear here. The timing fields
        // are left out.
        return "ReplicateAckMessage" +
                "{Action="              + m_action +
                ", Last="               + m_last +
                ", LastAck="            + m_nLastAck +
                ", Participant='"       + getParticipantName() + '\'' +
                ", Error="              + m_error +
                '}';
        }

    // ---- constants -------------------------------------------------------

    /**
     * The status indicating the outcome of the {@link ReplicateMessage}.
     */
    public enum Action
        {
        /**
         * The records in the request have been accepted.
         */
        ACCEPTED,

        /**
         * The request was skipped.
         */
        SKIPPED,

        /**
         * The records in the request were stale.
         */
        STALE,

        /**
         * The records in the request were rejected.
         */
        REJECTED,

        /**
         * The request should be retried.
         */
        RETRY
        }

    // ---- data members ----------------------------------------------------

    /**
     * The last id of the acknowledged request.
     */
    private PartitionAwareLong m_last;

    /**
     * The last acknowledged series id.
     */
    private long m_nLastAck;

    /**
     * This stays null until setAction is called.
     */
    private Action  m_action;

    private Throwable m_error;

    /**
     * This is measured on the receiving side by applyReplicateRequest.
     */
    private long m_cApplyDurationMillis;

    /**
     * This is copied from the acknowledged request.
     */
    private long m_cBatchPendingMillis;

    /**
     * This is the sender's own timestamp, echoed back from the request.
     */
    private long m_ldtRequestSent;

    /**
     * Each message type must have its own type id so the message factory can rebuild the right
     * class.
     */
    public static final int TYPE_ID = 433;
    }
