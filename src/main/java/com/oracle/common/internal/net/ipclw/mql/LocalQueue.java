package com.oracle.common.internal.net.ipclw.mql;

import com.oracle.common.base.Collector;
import com.oracle.common.base.MutableLong;
import com.oracle.common.io.BufferSequence;
import com.oracle.common.io.Buffers;
import com.oracle.common.io.MultiBufferSequence;
import com.oracle.common.util.MemorySize;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A LocalQueue is the receiving endpoint for messages delivered by the IPC
 * transport.
 * <p>
 * Received messages are written into BufferSequences posted to the queue as
 * receive buffers. Each posted BufferSequence may contain at most three
 * buffers, and a separate header buffer is supplied for every posted message.
 * Received messages are handed to the registered {@link ReadCallback}.
 * <p>
 * Unless the owning Context is flagged as unsafe, operations are synchronized
 * on the Context.
 */
public class LocalQueue extends MessageQueue
    {
    /**
     * Construct a <code>LocalQueue</code>.
     *
     * @param ctx      the Context instance to which this queue belongs
     * @param deps     the {@link Dependencies} of this LocalQueue, or null
     *                 to use the defaults
     */
    LocalQueue(Context ctx, Dependencies deps)
        {
        super(ctx);

        // The copy is built without context dependencies. Unset values therefore default from
        // Context.MAX_MSG_SIZE and a receive count of one, rather than from ctx. The context
        // dependencies are used only to validate the result.
        f_deps = new DefaultDependencies(deps).validate(ctx.getDependencies());
        }

    // ----- MessageQueue interface -----------------------------------------

    /**
     * {@inheritDoc}
     */
    public Dependencies getDependencies()
        {
        return f_deps;
        }

    /**
     * {@inheritDoc}.
     * <p>
     * Returns the LocalQueue Name, or null if the queue is not bound.
     */
    public Name getName()
        {
        return m_name;
        }

    /**
     * Set the ReadCallback to be invoked when a message is received by this
     * LocalQueue. Only one ReadCallback is held per LocalQueue. May be called
     * either before or after the {@link #bind} method.
     *
     * @param callbackRead  the ReadCallback to be invoked when a message is
     *                      received by this LocalQueue; may be null
     */
    public void setReadCallback(ReadCallback callbackRead)
        {
        m_callbackRead = callbackRead;
        }

    /**
     * {@inheritDoc}.
     *
     * Each LocalQueue may be bound only once. Binding creates the underlying
     * MQL queue, assigns the queue name and id, and posts the
     * {@link Dependencies#getInitialReceiveMessageCount initial} receive
     * buffers.
     *
     * @see #getMaximumMessagePayloadSize()
     * @see #getReceiveSpaceMessageCount()
     * @see #setReceiveSpaceMessageCount
     *
     * @see LocalQueue.Dependencies
     */
    public void bind() throws IOException {
        synchronized (f_ctx) {
            if (m_fClosed)
                {
                throw new IOException("queue has been closed");
                }
            
            if (m_pQueue != 0)
                {
                throw new IllegalStateException("queue already open");
                }
            
            f_ctx.ensureOpen();
    
            // buffer which receives the queue's name from the native layer
            ByteBuffer buffName = f_ctx.f_bufMgr.acquire(f_ctx.getNameSize());
            int cbMsg           = f_deps.getMaximumMessageSizeBytes();
    
            // The native queue is sized with the same maximum receive count that
            // addMessageBufferInternal uses as its cap on posted buffers.
            long pQueue = m_pQueue =  Unsafe.mql_create(f_ctx.m_pCtx,
                    Unsafe.getAddress(buffName), cbMsg, f_deps.getMaximumReceiveMessageCount(),
                    f_callbackUnsafeRead, 0);
            f_ctx.addQueue(this);
    
            m_nQueueId = Unsafe.mql_getQueueId(pQueue);
            m_name = new Name(buffName);
    
            Logger logger = f_ctx.getDependencies().getLogger();
            if (logger != null)
                {
                logger.fine("Opened " + this + " within "
                            + f_ctx + " based on " + f_deps);
                }
    
            // initialize the "receive space" (allocate buffers)
            setReceiveSpaceMessageCount(f_deps.getInitialReceiveMessageCount());
            }
        }

    /**
     * The maximum application message size.
     * This value is the remaining message capacity after the message header
     * is accounted for.
     * 
     * @return the maximum message payload size excluding the MQL message
     *         header, or zero if the queue is not bound
     */
    public int getMaximumMessagePayloadSize()
        {
        // For example, a 64 KiB message size minus the context's header size. This returns zero
        // before bind and again after close, because close resets m_pQueue.
        return m_pQueue == 0 ? 0 : f_deps.getMaximumMessageSizeBytes() - f_ctx.getMessageHeaderSize();
        }

    /**
     * Determine the number of receive buffers currently posted.
     * 
     * @return  the number of message buffers currently posted to this
     *          LocalQueue
     */
    public int getAvailableReceiveSpaceMessageCount()
        {
        return f_mapBuffReceive.size();
        }

    /**
     * Determine the receive buffer capacity for this LocalQueue expressed in
     * number of fixed-size message receive operations.
     *
     * @return  the number of messages of the configured size this LocalQueue
     *          buffer space can hold at its current {@link
     *          #setReceiveSpaceMessageCount receive space}
     */
    public int getReceiveSpaceMessageCount()
        {
        return m_cMessageBuffer;
        }

    /**
     * Configure the receive buffer capacity for this LocalQueue expressed in
     * number of fixed-size message receive operations. The value is capped
     * at the {@link Dependencies#getMaximumReceiveMessageCount maximum}.
     * Shrinking only lowers the target; buffers beyond the target are not
     * reclaimed once released.
     *
     * @param cMsg the number of messages of the configured size this LocalQueue
     *             buffer space must be able to hold at any given time
     *
     * @see #getReceiveSpaceMessageCount()
     * @see #bind()
     *
     * @throws IOException if the queue is not open
     */
    public void setReceiveSpaceMessageCount(int cMsg)
            throws IOException
        {
        synchronized (f_ctx)
            {
            ensureOpen();
    
            // ensure the limit is honored
            int cMsgLimit = f_deps.getMaximumReceiveMessageCount();
            // Requests above the configured maximum are silently capped rather than rejected.
            cMsg = Math.min(cMsg, cMsgLimit);
    
            int  cMsgCur    = m_cMessageBuffer;
            int  cMsgQueued = f_mapBuffReceive.size();
            int  cbMsg      = getMaximumMessagePayloadSize();
            // cbMsg is the payload size. cbReal adds the header back and is the per-message size
            // used only in logging.
            int  cbReal     = cbMsg + f_ctx.getMessageHeaderSize();
            Logger logger   = f_ctx.getDependencies().getLogger();
    
            if (cMsg == cMsgCur)
                {
                return;
                }
            else if (cMsg < cMsgCur)
                {
                // mark the space as decreased
                if (logger != null && logger.isLoggable(Level.FINER))
                    {
                    logger.log(Level.FINER,
                               "{0} trimming read space by {1} {2} byte messages, " +
                               "target size {3}, unreclaimed {4}",
                               new Object[]
                                   {
                                   this,
                                   Integer.valueOf(m_cMessageBuffer - cMsg),
                                   Integer.valueOf(cbReal),
                                   new MemorySize(cMsg * cbReal),
                                   new MemorySize(Math.max(0, cMsgQueued - cMsg) * cbReal)
                                   });
                    }
                // Shrinking only lowers the target. Buffers already posted stay posted. When
                // released, they are not re-posted while the queued count is at or above the new
                // target, so the surplus drains away over time.
                m_cMessageBuffer = cMsg;
                // The threshold is truncated to whole messages. For example, 64 messages at 0.25
                // give 16, and 10 messages at 0.25 give 2. A fraction of zero, or a product below
                // one, yields 0, which means released buffers are re-posted immediately.
                m_cReclaimThreshold = (int) (cMsg * f_deps.getBufferReclaimThreshold());
                }
            else if (cMsg <= cMsgQueued)
                {
                // revive some of the defunct allocation
                if (logger != null && logger.isLoggable(Level.FINER))
                    {
                    logger.log(Level.FINER,
                               "{0} reviving read space by {1} {2} byte unreclaimed messages, " +
                               "target size {3}",
                               new Object[]
                                   {
                                   this,
                                   Integer.valueOf(cMsg - cMsgCur),
                                   Integer.valueOf(cbReal),
                                   new MemorySize(cMsg * cbReal)
                                   });
                    }
                m_cMessageBuffer = cMsg;
                m_cReclaimThreshold = (int) (cMsg * f_deps.getBufferReclaimThreshold());
                }
            else
                {
                // allocate and post the additional buffers
                if (logger != null && logger.isLoggable(Level.FINER))
                    {
                    logger.log(Level.FINER,
                               "{0} growing read space by {1} {2} byte messages, " +
                               "target size {3}, queued {4} from {5}",
                               new Object[]
                                   {
                                   this,
                                   Integer.valueOf(cMsg - cMsgCur),
                                   Integer.valueOf(cbReal),
                                   new MemorySize(cMsg * cbReal),
                                   new MemorySize(cMsgQueued * cbReal),
                                   f_ctx.f_bufMgr
                                   });
                    }
                // Earlier shrinks can leave more buffers posted than the target. Raising the
                // target to the queued count first means only the shortfall is allocated. For
                // example, with a current target of 8, 12 queued and a new target of 20, 8 buffers
                // are allocated.
                if (cMsgQueued > cMsgCur)
                    {
                    m_cMessageBuffer = cMsgCur = cMsgQueued;
                    m_cReclaimThreshold = (int) (cMsgCur * f_deps.getBufferReclaimThreshold());
                    }
    
                final float flReclaimThreshold = f_deps.getBufferReclaimThreshold();
                Buffers.allocate(
                    f_ctx.f_bufMgr, new Collector<BufferSequence>()
                        {
                        public void add(BufferSequence bufseq)
                            {
                            try
                                {
                                // Stops growing once the hard limit is reached. Any sequences
                                // still delivered by the allocator are disposed instead of posted.
                                if (m_cMessageBuffer == cMsgLimit)
                                    { // limit already reached
                                    bufseq.dispose();
                                    return;
                                    }
                                // Wraps each allocated sequence so that disposing it first tries
                                // to re-post it to this queue through reclaimBuffers. The buffers
                                // are really freed only when the reclaim is refused. Without a
                                // registration key on the context, a plain MultiBufferSequence is
                                // used; otherwise the buffers are keyed lazily with the context
                                // key.
                                addMessageBufferInternal(f_ctx.f_regKey == null ? new MultiBufferSequence(null, bufseq.getBuffers())
                                {
                                    @Override
                                    public void dispose()
                                    {
                                        if (!reclaimBuffers(this))
                                        {
                                            super.dispose();
                                        }
                                    }
                                } : new LazyKeyedBufferSequence(f_ctx.f_regKey, bufseq)
                                {
                                    @Override
                                    public void dispose()
                                    {
                                        if (!reclaimBuffers(this))
                                        {
                                            super.dispose();
                                        }
                                    }
                                });
                               // The target and threshold grow one buffer at a time as buffers are
                               // posted. So if allocation stops early, m_cMessageBuffer reflects
                               // what was actually handed to the queue. For example, 17 buffers at
                               // a 0.25 fraction give a threshold of 4.
                               m_cReclaimThreshold = (int) (++m_cMessageBuffer * flReclaimThreshold);
                               }
                            catch (IOException e)
                                {
                                // Collector.add cannot throw a checked exception, so failures to
                                // post are rethrown unchecked out of Buffers.allocate.
                                throw new IllegalStateException(e);
                                }
                            }
    
                        public void flush()
                            {
                            }
                        },
                        cMsg - cMsgCur,
                        cbMsg,
                        f_deps.getMaximumMessageBufferCount());
                }
            }
        }

    /**
     * Post the specified buffer sequence to this LocalQueue as a destination
     * for a received message. The message header is received into a separate
     * header buffer.
     * <p>
     * The BufferSequence may contain at most three buffers; zero-length
     * buffers are skipped.
     *
     * @param bufseq the BufferSequence to link to the LocalQueue as a message
     *               destination
     *
     * @return true iff the BufferSequence was accepted as a LocalQueue
     *         message destination
     *
     * @throws IOException if the queue is not open
     * @throws IllegalArgumentException if the BufferSequence contains more
     *         than three buffers
     *
     * @see #setReceiveSpaceMessageCount
     * @see #getReceiveSpaceMessageCount
     *
     * @see #bind()
     */ 
    public boolean addMessageBuffer(BufferSequence bufseq)
            throws IOException
        {
        // synchronize unless the context is flagged as unsafe
        if ((f_ctx.f_nUnsafe & 1) == 0)
            {
            synchronized (f_ctx)
                {
                return addMessageBufferInternal(bufseq);
                }
            }
        else
            {
            return addMessageBufferInternal(bufseq);
            }
        }

    /**
     * Post an array of buffer sequences as message destinations. Accepted
     * entries are set to null in the array.
     *
     * See {@link #addMessageBuffer(BufferSequence)} for details.
     *
     * @param aBufseq  an array of BufferSequence objects
     * @param ofStart  the offset into the array of the first BufferSequence to
     *                 add
     * @param cBufSeq  the number of BufferSequence entries to add, starting
     *                 with the specified offset
     *
     * @return the number of buffers added as message destinations
     *
     * @throws IOException          if any IO error occurs
     * @throws ArrayIndexOutOfBoundsException if the range specified by
     *                                  ofStart and cBufSeq is invalid
     */
    public int addMessageBuffers(BufferSequence[] aBufseq, int ofStart, int cBufSeq)
            throws IOException
        {
        // synchronize unless the context is flagged as unsafe
        if ((f_ctx.f_nUnsafe & 1) == 0)
            {
            synchronized (f_ctx)
                {
                return addMessageBuffersInternal(aBufseq, ofStart, cBufSeq);
                }
            }
        else
            {
            return addMessageBuffersInternal(aBufseq, ofStart, cBufSeq);
            }
        }

    private int addMessageBuffersInternal(BufferSequence[] aBufseq, int ofStart, int cBufSeq)
            throws IOException
        {
        int cAdd = 0;
        // A range outside the array throws part way through. Entries accepted before that point
        // are already nulled and posted.
        for (int i = ofStart, c = i + cBufSeq; i < c; ++i)
            {
            // Accepted entries become owned by the queue, so they are nulled. Refused entries stay
            // in the array for the caller.
            if (addMessageBuffer(aBufseq[i]))
                {
                // accepted
                aBufseq[i] = null;
                cAdd += 1;
                }
            }
        return cAdd;
        }

    /**
     * Internal, unsynchronized implementation of
     * {@link #addMessageBuffer(com.oracle.common.io.BufferSequence)}.
     *
     * @param bufseq  the BufferSequence to post as a message destination
     *
     * @return true iff the BufferSequence was accepted
     *
     * @throws IOException if the queue is not open
     */
    private boolean addMessageBufferInternal(BufferSequence bufseq)
            throws IOException
        {
        int cBuffersMsg = bufseq.getBufferCount();
        // The native message vector holds the header plus at most three payload entries.
        if (cBuffersMsg > 3)
            {
            throw new IllegalArgumentException("MQL Message BufferSequence may contain "
                                               + "a maximum of 3"
                                               + " buffers, " + cBuffersMsg + " were provided");
            }
        ensureOpen();

        // The queue is already at the count the native queue was created with, so the sequence is
        // refused without calling the native layer.
        if (f_mapBuffReceive.size() == f_deps.getMaximumReceiveMessageCount())
            {
            return false;
            }

        Context.PendingOp op = f_ctx.acquirePendingOp();
        op.bufseqMsg   = bufseq;
        KeyedBufferSequence kbufseq = bufseq instanceof KeyedBufferSequence ?
                (KeyedBufferSequence) bufseq : null;

        // message vector: (address, length, key) triples, header first
        LongBuffer lbMsg = f_ctx.f_lbMsg;
        lbMsg.clear();

        long pabHeader = Unsafe.getAddress(op.bufAopHeaderResult);
        // Each entry is a triple of address, length and registration key, with 0 meaning no key.
        // The header always comes first.
        lbMsg.put(pabHeader)
             .put(f_ctx.getMessageHeaderSize())
             .put(op.keyHeader == null ? 0L : op.keyHeader.ensureLocalId());

        for (int i = 0, c = cBuffersMsg; i < c; ++i)
            {
            int    cbBuff = bufseq.getBufferLength(i);
            // The address is adjusted by the buffer's position so that data lands at the position,
            // not at the start of the backing memory.
            long   pab    = Unsafe.getAddress(bufseq.getUnsafeBuffer(i), true) + bufseq.getBufferPosition(i);
            if (cbBuff > 0)
                {
                long lKey = 0;
                // Once any buffer of a keyed sequence has no key, key lookups stop. That buffer
                // and all later buffers in the sequence are sent with key 0.
                if (kbufseq != null)
                    {
                    RegistrationKey key = kbufseq.getKey(i);
                    if (key == null)
                        {
                        kbufseq = null;
                        }
                    else
                        {
                        lKey = key.ensureLocalId();
                        }
                    }
                lbMsg.put(pab)
                     .put(cbBuff)
                     .put(lKey);
                }
            else
                {
                // skip zero-length buffers
                --cBuffersMsg;
                }
            }
        // After the flip, the limit covers exactly the triples written, three longs for each
        // entry.
        lbMsg.flip();

        boolean fAdded = true;
        try
            {
            // The count includes the header entry, so it is one more than the number of non-empty
            // payload buffers.
            int nRet = Unsafe.mql_qrcvbuf(f_ctx.m_pCtx, m_pQueue, cBuffersMsg + 1,
                                          Unsafe.getAddress(lbMsg), 0, pabHeader);
            switch (nRet)
                {
                case 0:
                case 3: // buffer accepted
                    // Ownership of the op passes to the map, keyed by its header value. Nulling op
                    // keeps the finally block from releasing it. For codes 2 and others, the op is
                    // released and the sequence stays with the caller.
                    f_mapBuffReceive.put(op.m_mutableLongHeader, op);
                    op = null;
                    break;

                // A refusal is not an error. The caller keeps the sequence and may retry or
                // dispose it.
                case 2: // buffer not accepted
                	fAdded = false;
                    break;

                default:
                    throw new IllegalStateException("MQL retval " + nRet);
                }
            }
        finally
            {
            if (op != null)
                {
                f_ctx.releasePendingOp(op);
                }
            }

        return fAdded;
        }

    /**
     * {@inheritDoc}.
     */
    public void close()
            throws IOException
        {
        // A closed queue returns without taking the lock. Closing twice is a no-op.
        if (!m_fClosed)
            {
            synchronized (f_ctx)
                {
                // The queue is closed only while no thread is waiting on the context.
                f_ctx.ensureNotWaiting();

                // This is set before teardown so that a later bind fails with an IOException.
                m_fClosed = true;
                if (m_pQueue != 0)
                    {
                    Logger logger = f_ctx.f_deps.getLogger();
                    if (logger != null)
                        {
                        logger.fine("Closing " + this);
                        }

                    // The queue is removed from the context before the native queue is deleted.
                    f_ctx.removeQueue(this);
                    long pQueue = m_pQueue;
                    // Zeroing first makes the queue read as unbound from here on, even if deletion
                    // throws.
                    m_pQueue = 0;

                    try
                        {
                        // The native queue is deleted before the buffers it held are disposed and
                        // their ops returned to the context.
                        Unsafe.mql_delete(pQueue, 0);
                        for (Context.PendingOp op : f_mapBuffReceive.values())
                            {
                            op.bufseqMsg.dispose();
                            f_ctx.releasePendingOp(op);
                            }
                        f_mapBuffReceive.clear();
                        }
                    finally
                        {
                        // The name buffer is returned to the pool even if deletion fails. getName
                        // returns null afterwards.
                        ByteBuffer bufName = m_name.m_bufName;
                        m_name.m_bufName = null;
                        m_name = null;
                        f_ctx.f_bufMgr.release(bufName);
                        }
                    }
                }
            }
        }

    // ----- internal -------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processCallbacks(long lCookie)
            throws IOException
        {
        // Hands the context the map of posted ops along with the current callback, so a completion
        // can be matched to its op.
        f_ctx.doDirectReadCallback(f_mapBuffReceive, lCookie, m_callbackRead);
        }

    /**
     * Attempt to reclaim the specified buffers.
     *
     * @param bufseq  the buffer to re-add as a message destination
     *
     * @return true iff the buffer was accepted for MQL
     */
    protected boolean reclaimBuffers(BufferSequence bufseq)
        {
        // synchronize unless the context is flagged as unsafe
        if ((f_ctx.f_nUnsafe & 1) == 0)
            {
            synchronized (f_ctx)
                {
                return reclaimBuffersInternal(bufseq);
                }
            }
        else
            {
            return reclaimBuffersInternal(bufseq);
            }
        }

    /**
     * Internal method to reclaim the specified buffers.
     *
     * @param bufseq  the buffer to re-add as a message destination
     *
     * @return true iff the buffer was accepted for MQL
     */
    protected boolean reclaimBuffersInternal(BufferSequence bufseq)
        {
        try
            {
            // The receive space is already at its target, so the buffer is refused and the
            // caller's dispose frees it. This is how a shrunk target takes effect.
            if (f_mapBuffReceive.size() >= m_cMessageBuffer)
                { // receive space already full
                return false;
                }

            // A batch of buffer submissions is pending on the context. This buffer is queued
            // behind that batch rather than posted ahead of it.
            if (!f_ctx.f_mapBufferSubmit.isEmpty())
                { // a batch is pending; queue behind it
                return f_ctx.scheduleBufferAdd(this, bufseq, Integer.MAX_VALUE);
                }

            // A zero threshold means each released buffer is re-posted at once. Otherwise, buffers
            // are collected until the threshold number of messages is reached, and then re-added
            // as a batch.
            if (m_cReclaimThreshold == 0)
                {
                boolean fAdded = true;
                if (addMessageBuffer(bufseq))
                    { // immediate re-use of buffer

                    // flush any pending batched reclaims as well
                    int cBatchedStart = f_listBufSeqReclaim.size();
                    // A successful immediate post also drains any buffers that earlier failed and
                    // were deferred to a batch.
                    if (cBatchedStart > 0)
                        {
                        f_ctx.doBatchedBufferAdd();

                        Logger logger = f_ctx.getDependencies().getLogger();
                        if (logger != null)
                            {
                            logger.log(Level.FINE, "{0} has reclaimed "
                                        + (cBatchedStart - f_listBufSeqReclaim.size())
                                        + " buffers from batch", this);
                            }
                        }
                    }
                else
                    { // unable to re-use buffer; defer it to a batch reclaim
                    Logger logger = f_ctx.getDependencies().getLogger();
                    if (logger != null)
                        {
                        if (f_mapBuffReceive.isEmpty())
                            {
                            logger.log(Level.SEVERE, "{0} was unable to reclaim buffer and "
                                        + "has no buffers queued", this);
                            }
                        else
                            {
                            logger.log(Level.WARNING, "{0} was unable to reclaim buffer; "
                                        + "scheduling for deferred batch reclaim", this);
                            }
                        }

                    // When the immediate post fails, the buffer is handed to the context for a
                    // deferred batch reclaim instead of being freed.
                    fAdded = f_ctx.scheduleBufferAdd(this, bufseq, Integer.MAX_VALUE);
                    }

                return fAdded;
                }
            else
                {
                // trigger the batch re-add
                return f_ctx.scheduleBufferAdd(this, bufseq, m_cReclaimThreshold);
                }
            }
        catch (IOException e)
            {
            // Any IO failure, such as the queue no longer being open, reports the buffer as not
            // reclaimed, so the caller's dispose frees it.
            return false;
            }
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        // Counts both buffers deferred locally and those batched on the context for this queue.
        int cDeferred = f_listBufSeqReclaim.size();
        List<BufferSequence>   listBatch;
        if ((listBatch = f_ctx.f_mapBufferAdd.get(this)) != null)
            {
            cDeferred += listBatch.size();
            }

        return super.toString()
               + ", buffers(" +
               (m_cMessageBuffer == 0 ? "" : "allocated=" + m_cMessageBuffer + ", ")
               + "queued=" + f_mapBuffReceive.size()
               + (cDeferred == 0 ? "" : ", deferred=" + cDeferred)
               + ")";
        }

    // ----- inner class: Dependencies --------------------------------------

    /**
     * Dependencies represents the dependencies of a {@link LocalQueue}.
     */
    public static interface Dependencies
        {
        /**
         * Magic value indicating that the {@link LocalQueue} message size
         * is variable.
         */
        public static final int VARIABLE_MTU = 0x100000;

        /**
         * Obtain the maximum message size of the {@link LocalQueue}.
         * <p>
         * When unset, the value is taken from the Context dependencies, or
         * the Context's maximum message size if there are none.
         *
         * @return the maximum message size for all messages sent to the
         * 			{@link LocalQueue}
         */
        public int getMaximumMessageSizeBytes();

        /**
         * Obtain the maximum number of messages to receive in parallel.
         * This therefore also defines the maximum receive space for this queue
         * expressed in number of messages.
         * When unset, the value is derived from the configured receive space,
         * or else is three times the Context's maximum outstanding message
         * count; it is then rounded up to a power of two, and is at least one
         * and at most 4096.
         *
         * @return the maximum number of messages to receive in parallel
         *
         * @see Context.Dependencies#getMaximumOutstandingMessageCount
         */
        public int getMaximumReceiveMessageCount();

        /**
         * Obtain the number of message receive operations to be initially posted.
         * When unset, the value is zero for {@link #VARIABLE_MTU}, is derived
         * from the initial receive space if one is configured, and otherwise
         * equals the maximum receive message count.
         *
         * @return the number of message receive operations to be initially posted
         *
         * @see LocalQueue#getReceiveSpaceMessageCount()
         */
        public int getInitialReceiveMessageCount();

        /**
         * Obtain the maximum number of buffers allowed in a single
         * BufferSequence allocated for receiving a message.
         * The value must be between 1 and 3; the default value is 3.
         *
         * @return the maximum number of buffers per message BufferSequence
         *
         * @see #getMaximumMessageSizeBytes
         */
        public int getMaximumMessageBufferCount();

        /**
         * Obtain the buffer reclaim threshold, as a fraction of the receive
         * space. A value of zero causes released buffers to be re-posted
         * immediately; otherwise reclaims are batched.<p>
         *
         * The default value for this setting is zero.
         *
         * @return the threshold for buffered reclaims
         */
        public float getBufferReclaimThreshold();
        }

    // ----- inner class: DefaultDependencies -------------------------------

    /**
     * Provide the default implementation for LocalQueue.Dependencies.
     *
     * @see LocalQueue.Dependencies
     */
    public static class DefaultDependencies
            implements Dependencies
        {
        /**
         * Construct a Dependencies instance with default member data.
         * 
         * @see Dependencies
         * @see #DefaultDependencies(Dependencies)
         */
        public DefaultDependencies()
            {
            this(null);
            }

        /**
         * Construct a Dependencies instance by copying the specified
         * Dependencies target.
         *
         * @param deps a Dependencies object whose values will be copied into
         *             this Dependencies object; may be null
         *
         * @see Dependencies
         */
        public DefaultDependencies(Dependencies deps)
            {
            this(null, deps);
            }

        /**
         * Construct a Dependencies instance by copying the specified
         * Dependencies target.
         *
         * @param depsCtx Context dependencies from which values will be
         *                defaulted; may be null
         * @param deps a Dependencies object whose values will be copied into
         *             this Dependencies object; may be null
         *
         * @see Dependencies
         */
        public DefaultDependencies(Context.DefaultDependencies depsCtx, Dependencies deps)
            {
            if (deps != null)
                {
                // The source's getters resolve any derived defaults. Copying their results fixes
                // those values here as explicit settings. The byte-based receive space settings
                // are not part of the interface and are not copied.
                setMaximumMessageSizeBytes       (deps.getMaximumMessageSizeBytes ());
                setMaximumReceiveMessageCount    (deps.getMaximumReceiveMessageCount ());
                setInitialReceiveMessageCount    (deps.getInitialReceiveMessageCount ());
                setMaximumMessageBufferCount     (deps.getMaximumMessageBufferCount ());
                setBufferReclaimThreshold        (deps.getBufferReclaimThreshold ());
                }

            f_depsCtx     = depsCtx;
            }

        /**
         * Obtain the Context dependencies for this object.
         *
         * @return the {@link Context} Dependencies, or null
         */
        public Context.DefaultDependencies getContextDependencies()
            {
            return f_depsCtx;
            }

        /**
         * {@inheritDoc}
         */
        public int getMaximumMessageSizeBytes()
            {
            int cbMsg = m_cbMessageMax;
            if (cbMsg == 0)
                {
                // Zero means unset. The default is resolved on first use and cached.
                m_cbMessageMax = cbMsg = f_depsCtx == null
                    ? Context.MAX_MSG_SIZE : f_depsCtx.getMaximumMessageSizeBytes();
                }
            return cbMsg;
            }

        /**
         * Configure the maximum message size for the {@link LocalQueue}.
         *
         * @param cbMessageMax the maximum message size in bytes, or zero to
         *                     use the default
         *
         * @return this Dependencies object
         *
         * @see #getMaximumMessageSizeBytes()
         * 
         * @see LocalQueue.Dependencies#VARIABLE_MTU
         */
        public DefaultDependencies setMaximumMessageSizeBytes(int cbMessageMax)
            {
            m_cbMessageMax = cbMessageMax;
            return this;
            }

        /**
         * {@inheritDoc}
         */
        public int getMaximumReceiveMessageCount()
            {
            int cMsg = m_cMessageMaxIn;
            if (cMsg == 0)
                {
                // A configured maximum read space takes precedence over the initial one when
                // deriving the count.
                int cbReadSpace = m_cbReadSpaceMax == 0 ? m_cbReadSpaceInit : m_cbReadSpaceMax;
                int cbMsg       = getMaximumMessageSizeBytes();
                if (cbReadSpace > 0 && cbMsg > 0)
                    {
                    // For example, a 1 MiB read space with 64 KiB messages gives 16 messages. A
                    // read space smaller than one message still yields 1.
                    cMsg = Math.max(1, cbReadSpace / cbMsg);
                    }
                else
                    {
                    // For example, 10 outstanding messages on the context give 30, which rounds to
                    // 32.
                    cMsg = f_depsCtx == null ? 1 : (f_depsCtx.getMaximumOutstandingMessageCount() * 3);
                    }
                // round up to a power of two
                cMsg = m_cMessageMaxIn = Math.min(4096, Math.max(1, Integer.highestOneBit(cMsg-1)<<1));
                }
            return cMsg;
            }

        /**
         * Configure the maximum number of messages that can ever be in
         * receive space.
         *
         * @param cMsgMaxIn  the maximum number of messages to receive in parallel
         *
         * @return this Dependencies object
         *
         * @see #getMaximumReceiveMessageCount()
         */
        public DefaultDependencies setMaximumReceiveMessageCount(int cMsgMaxIn)
            {
            m_cMessageMaxIn = cMsgMaxIn;
            return this;
            }

        /**
         * Set the maximum size of the receive space for the queue; when the
         * maximum receive message count is not set, it is derived from this
         * value.
         *
         * @param cbReadSpace the number of bytes this LocalQueue buffer space
         *                    must be able to hold
         *
         * @return this Dependencies object
         */
        public DefaultDependencies setMaximumReceiveSpaceBytes(int cbReadSpace)
            {
            m_cbReadSpaceMax = cbReadSpace;
            return this;
            }

        /**
         * Obtain the maximum number of bytes of buffer space this LocalQueue
         * may consume.
         *
         * @return the number of bytes of buffer space of the configured size
         *         this queue can hold at full capacity
         */
        public int getMaximumReceiveSpaceBytes()
            {
            int cbReadSpace = m_cbReadSpaceMax;
            if (cbReadSpace == 0)
                {
                // The value is derived and cached from the resolved count and size. For example,
                // 32 messages of 64 KiB give 2 MiB.
                cbReadSpace = m_cbReadSpaceMax = getMaximumReceiveMessageCount() * getMaximumMessageSizeBytes();
                }
            return cbReadSpace;
            }

        /**
         * Set the initial size of the receive space for the queue; when the
         * initial receive message count is not set, it is derived from this
         * value.
         *
         * @param cbReadSpace the number of bytes this LocalQueue buffer space
         *                    must be able to hold initially
         *
         * @return this Dependencies object
         */
        public DefaultDependencies setInitialReceiveSpaceBytes(int cbReadSpace)
            {
            m_cbReadSpaceInit = cbReadSpace;
            return this;
            }

        /**
         * Obtain the initial receive space for this LocalQueue in bytes
         * of buffer space, i.e. {@link #getInitialReceiveMessageCount() this
         * many} messages of the {@link #getMaximumMessageSizeBytes() configured
         * size}.
         *
         * @return the number of bytes of buffer space initially posted on bind
         *
         * @see #getInitialReceiveMessageCount()
         */
        public int getInitialReceiveSpaceBytes()
            {
            int cbReadSpace = m_cbReadSpaceInit;
            // This uses a negative sentinel, unlike the maximum space, because zero is a valid
            // initial space.
            if (cbReadSpace < 0)
                {
                cbReadSpace = m_cbReadSpaceInit = getInitialReceiveMessageCount()
                          * getMaximumMessageSizeBytes();
                }
            return cbReadSpace;
            }

        /**
         * {@inheritDoc}
         */
        public int getInitialReceiveMessageCount()
            {
            // A negative value means unset, because zero is a valid explicit count meaning no
            // initial buffers.
            int cMsg = m_cMessageInitIn;
            if (cMsg < 0)
                {
                // This checks the raw field, so it applies only when VARIABLE_MTU was set
                // explicitly. The zero returned here is not cached.
                if (m_cbMessageMax == VARIABLE_MTU)
                    {
                    // no initial receive space for variable size messages
                    return 0;
                    }
                else if (m_cbReadSpaceInit == 0)
                    {
                    cMsg = m_cMessageInitIn = 0;
                    }
                else if (m_cbReadSpaceInit > 0)
                    {
                    // calculate the number of messages for the desired space
                    cMsg = m_cMessageInitIn = Math.max(1, m_cbReadSpaceInit
                                                            / getMaximumMessageSizeBytes());
                    }
                else
                    {
                    // With neither an initial count nor an initial space configured, all receive
                    // buffers up to the maximum are posted at bind.
                    cMsg = m_cMessageInitIn = getMaximumReceiveMessageCount();
                    }
                }
            return cMsg;
            }

        /**
         * Configure the number of message receive operations to be posted
         * when the queue is bound.
         *
         * @param cMessageInitIn the initial receive message count
         * @return this Dependencies object
         *
         * @see #getInitialReceiveMessageCount()
         */
        public DefaultDependencies setInitialReceiveMessageCount(int cMessageInitIn)
            {
            m_cMessageInitIn = cMessageInitIn;
            return this;
            }

        /**
         * {@inheritDoc}
         */
        public int getMaximumMessageBufferCount()
            {
            return m_cBufMsgMax;
            }

        /**
         * Configure the maximum number of buffers in a BufferSequence
         * allocated for receiving a single message.
         *
         * @param cBuf  the maximum number of buffers per message
         *              BufferSequence
         *
         * @return this Dependencies object
         */
        public DefaultDependencies setMaximumMessageBufferCount(int cBuf)
            {
            m_cBufMsgMax = cBuf;
            return this;
            }

        /**
         * Validate the dependencies.
         *
         * @param depsCtx  the dependencies of the owning Context
         *
         * @return this DependenciesObject
         *
         * @throws IllegalArgumentException if the configuration is illegal
         */
        DefaultDependencies validate(Context.Dependencies depsCtx)
            {
            // maximum message size vs. initial receive space
            int cbMTU = getMaximumMessageSizeBytes();
            // VARIABLE_MTU is exempt from the context's message size limit.
            if (cbMTU > depsCtx.getMaximumMessageSizeBytes() && cbMTU != VARIABLE_MTU)
                {
                throw new IllegalArgumentException(
                        "MaximumMessageSize exceeds context limit of "
                            + depsCtx.getMaximumMessageSizeBytes());
                }
            if (cbMTU< 0)
                {
                throw new IllegalArgumentException("invalid MaximumMessageSize");
                }
            // Variable-size queues cannot pre-post fixed-size buffers at bind.
            if (cbMTU == VARIABLE_MTU && getInitialReceiveMessageCount() != 0)
                {
                throw new IllegalArgumentException(
                    "InitialReceiveMessageCount is not supported with VARIABLE_MTU");
                }

            // receive space message count
            if (Integer.highestOneBit(getMaximumReceiveMessageCount())
                != Integer.lowestOneBit(getMaximumReceiveMessageCount()))
                {
                throw new IllegalArgumentException("MaximumReceiveMessageCount "
                  + getMaximumReceiveMessageCount() + " must be a power of two");
                }

            // Otherwise bind would try to post more buffers than the native queue was created to
            // hold.
            if (getInitialReceiveMessageCount() > getMaximumReceiveMessageCount())
                {
                throw new IllegalArgumentException("InitialReceiveMessageCount "
                    + getInitialReceiveMessageCount()
                    + " exceeds MaximumReceiveMessageCount of "
                    + getMaximumReceiveMessageCount());
                }

            // number of buffers
            if (    getMaximumMessageBufferCount() < 1
                ||  getMaximumMessageBufferCount() > 3)
                {
                throw new IllegalArgumentException("MaximumMessageBufferCount "
                    + getMaximumMessageBufferCount() + " must be between 1 and "
                    + 3);
                }

            // receive space reclaim threshold
            if (getBufferReclaimThreshold() < 0 || getBufferReclaimThreshold() > 1)
                {
                throw new IllegalArgumentException(
                    "BufferReclaimThreshold must be between 0 and 1");
                }

            return this;
            }

        /**
         * {@inheritDoc}
         */
        public float getBufferReclaimThreshold()
            {
            return m_flReadSpaceDefer;
            }

        /**
         * Configure the fraction of the receive space used as the threshold
         * for batching buffer reclaims. With zero, released buffers are
         * re-posted immediately.
         *
         * @param fl the reclaim threshold for buffered received messages
         *
         * @return this Dependencies object
         *
         * @see #getBufferReclaimThreshold()
         */
        public DefaultDependencies setBufferReclaimThreshold(float fl)
            {
            m_flReadSpaceDefer = fl;
            return this;
            }

        /**
         * {@inheritDoc}
         */
        public String toString()
            {
            int cbMTU = getMaximumMessageSizeBytes();
            return "LocalQueue.Dependencies("
                + "maxReceiveSpace=" + new MemorySize(getMaximumReceiveSpaceBytes())
                        + "/" + getMaximumReceiveMessageCount()
                + ", initReceiveSpace="
                    + new MemorySize(getInitialReceiveSpaceBytes())
                        + "/" + getInitialReceiveMessageCount()
                + ", reclaimThreshold=" + getBufferReclaimThreshold()
                + ", messageSize="
                    + (cbMTU == VARIABLE_MTU ? "variable" : new MemorySize(cbMTU).toString(true))
                + ")";
            }

        // data members
        protected final Context.DefaultDependencies f_depsCtx;

        /**
         * Zero means unset, and the getter resolves and caches a default.
         */
        protected int   m_cbMessageMax;        // max message size in bytes (0 = default)

        /**
         * Zero means unset, and the value is derived from the read space or the context.
         */
        protected int   m_cMessageMaxIn;       // receive message max
        protected int   m_cbReadSpaceMax;      // receive buffer max space in bytes
        /**
         * -1 means unset; 0 is a valid explicit initial space of none.
         */
        protected int   m_cbReadSpaceInit = -1;// receive buffer initial space in bytes
        /**
         * -1 means unset; 0 is a valid explicit count of no initial buffers.
         */
        protected int   m_cMessageInitIn = -1; // initial receive count
        /**
         * The default of 3 equals the largest number of buffers a posted sequence may hold.
         */
        protected int   m_cBufMsgMax      = 3;
                                               // max number of buffers per
                                               // message
        protected float m_flReadSpaceDefer = 0;// fraction of receive space used
                                               // as the reclaim threshold
        }

    // ----- inner class: ReadCallback --------------------------------------

    /**
     * ReadCallback is the callback class for receiving messages sent to the
     * LocalQueue by the IPC transport.
     *
     * @see #setReadCallback(ReadCallback callbackRead)
     */
    public interface ReadCallback
        {
        /**
         * Callback for processing received messages.
         *
         * @param bufseq a BufferSequence returned by the IPC transport
         * @param errSend if <code>null</code>, indicates a successful receive;
         *                otherwise, indicates a failure
         */
        public void onMessage(BufferSequence bufseq, IOException errSend)
                throws IOException;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The caller supplied ReadCallback.
     *
     * @see #setReadCallback(ReadCallback callbackRead)
     */
    protected ReadCallback m_callbackRead;

    /**
	 * The callback for mql queue read messages
	 */
	private final Unsafe.mql_readcb f_callbackUnsafeRead = new Unsafe.mql_readcb()
		{
			public void invoke(int cBuff, int nErr) throws IOException{
				// Reads m_callbackRead at each delivery, so a callback set after bind takes effect
				// for later messages.
				f_ctx.doReadCallback(cBuff, nErr, m_callbackRead);
			}
		};

    /**
     * Parameters impacting this LocalQueue instance.
     */
    protected final DefaultDependencies f_deps;

    /**
     * The name of this queue, assigned on bind.
     */
    protected MessageQueue.Name m_name;

    /**
     * Posted receive operations, keyed by their header.
     */
    protected final Map<MutableLong, Context.PendingOp> f_mapBuffReceive = new HashMap<MutableLong, Context.PendingOp>();

    /**
     * The number of fixed-size messages the LocalQueue buffer wants to be able
     * to hold; released buffers are not re-posted beyond this count.
     */
    protected int m_cMessageBuffer;

    /**
     * The reclaim threshold expressed as a number of messages; zero means
     * released buffers are re-posted immediately.
     */
    protected int m_cReclaimThreshold;

    /**
     * BufferSequences awaiting batched reclaim.
     */
    protected List<BufferSequence> f_listBufSeqReclaim = new ArrayList<BufferSequence>();
    }
