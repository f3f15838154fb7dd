package com.oracle.common.internal.net.ipclw.mql;

import com.oracle.common.io.BufferSequence;
import com.oracle.common.io.Buffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * A RemoteQueue sends messages, optionally zero copy, to a remote MQL
 * endpoint.  Additionally, this class provides access to remote memory
 * (RDMA/Atomic) made available by the destination message queue.
 */
public class RemoteQueue
        extends MessageQueue
    {
    /**
     * Operation flag to request zero copy messaging if available.
     */
    public static final int OP_FLAG_ZCOPY = 0x1;

    /**
     * Operation flag to fence the operation.
     */
    public static final int OP_FLAG_FENCE = 0x2;

    /**
     * Operation flag to indicate unreliable send.
     */
    public static final int OP_FLAG_UNRELIABLE = 0x4;

    // ----- constructors -------------------------------------------------

    /**
     * Construct a RemoteQueue within the specified Context.
     *
     * @param ctx  the owning Context
     */
    RemoteQueue(Context ctx)
        {
        super(ctx);
        // Both values are captured once, so later changes to the Context's flags are not seen by
        // this queue.
        f_cbHeader  = ctx.getMessageHeaderSize();
        f_nCtxFlags = ctx.getDependencies().getFlags();
        }

    // -------- RemoteQueue methods ---------------

    /**
     * Return the name of this queue as addressed by the remote end.
     *
     * @return the name of this message queue
     */
    public MessageQueue.Name getDestinationName()
        {
        return m_nameDest;
        }

    /**
     * Specify the callback to receive Write notifications.
     * The provided callback will be invoked when remote read/write or atomic
     * operations, or sends, complete.
     *
     * @param callbackWrite  the callback to receive write notification
     */
    public void setWriteCallback(WriteCallback callbackWrite)
        {
        m_callbackWrite = callbackWrite;
        }

    /**
     * Send the specified message to remote queue.
     * The provided cookie will be returned to
     * the application in a WriteCallback notification.
     * Optionally, if the OP_FLAG_ZCOPY flag is used and the message is
     * a KeyedBufferSequence, then zero copy messaging is used.
     *
     * @param bufseqMsg  the message
     * @param oCookie    the cookie object associated with the operation
     * @param nFlagsOp   flags to control operation handling
     *
     * @return true if the operation has completed or is pending, false on backpressure
     */
    public boolean send(final BufferSequence bufseqMsg, final Object oCookie, final int nFlagsOp)
    	throws IOException
        {
        if (bufseqMsg == null)
            {
            throw new IllegalArgumentException("bufseqMsg may not be null");
            }

        // When bit 0 of the Context's f_nUnsafe is clear, every operation is serialized on the
        // Context, because scheduleMsgOp fills the per-Context f_lbMem and f_lbMsg buffers and
        // draws from the Context's pending-op pool. With the bit set, no lock is taken here, so
        // operations on the same Context must not overlap.
        if ((f_ctx.f_nUnsafe & 1) == 0)
            {
            synchronized (f_ctx)
                {
                return scheduleMsgOp(Unsafe.mqlaoptype.mqlaopMsgSnd, null, 0L, null, bufseqMsg, oCookie, nFlagsOp);
                }
            }
        return scheduleMsgOp(Unsafe.mqlaoptype.mqlaopMsgSnd, null, 0L, null, bufseqMsg, oCookie, nFlagsOp);
        }

    /**
     * Read the contents of the specified remote memory into the provided local buffers.
     * The NIC performs the read.
     * The provided cookie will be returned to the application in a
     * WriteCallback notification.
     * Optionally, a message may be sent upon operation completion.
     *
     * @param keyRemote   the remote memory to read
     * @param offset      the offset within the remote memory
     * @param bufseqLocal the local buffers to fill
     * @param bufseqMsg   the optional local message to send when the read completes
     * @param oCookie     the cookie object associated with the operation
     * @param nFlagsOp    flags to control operation handling
     *
     * @return true if the operation has completed or is pending, false on backpressure
     */
    public boolean read(final RegistrationKey keyRemote, final long offset,
                        final KeyedBufferSequence bufseqLocal,
                        final BufferSequence bufseqMsg, final Object oCookie, final int nFlagsOp)
    	throws IOException
        {
        if (keyRemote == null)
            {
            throw new IllegalArgumentException("keyRemote may not be null");
            }
        if (bufseqLocal == null)
            {
            throw new IllegalArgumentException("bufseqLocal may not be null");
            }

        if ((f_ctx.f_nUnsafe & 1) == 0)
            {
            synchronized (f_ctx)
                {
                // A non-null bufseqMsg selects the variant that also sends that message when the
                // read completes.
                return scheduleMsgOp(bufseqMsg == null ?
                        Unsafe.mqlaoptype.mqlaopRdmaRead : Unsafe.mqlaoptype.mqlaopRdmaReadMsg, keyRemote, offset, bufseqLocal, bufseqMsg, oCookie, nFlagsOp);
                }
            }

        return scheduleMsgOp(bufseqMsg == null ?
                Unsafe.mqlaoptype.mqlaopRdmaRead : Unsafe.mqlaoptype.mqlaopRdmaReadMsg, keyRemote, offset, bufseqLocal, bufseqMsg, oCookie, nFlagsOp);
        }

    /**
     * Write the specified memory to the remote memory at the specified offset.
     * The NIC performs the write.
     * The provided cookie will be returned to the application in a
     * WriteCallback notification.
     * Optionally, a message may be sent upon operation completion.
     *
     * @param keyRemote   the remote memory to write
     * @param offset      the offset within the remote memory
     * @param bufseqLocal the local buffers to write
     * @param bufseqMsg   the optional local message to send when the write completes
     * @param oCookie     the cookie object associated with the operation
     * @param nFlagsOp    flags to control operation handling
     *
     * @return true if the operation has completed or is pending, false on backpressure
     */
    public boolean write(final RegistrationKey keyRemote, final long offset,
                         final KeyedBufferSequence bufseqLocal,
                         final BufferSequence bufseqMsg, final Object oCookie, final int nFlagsOp)
    	throws IOException
        {
        if (keyRemote == null)
            {
            throw new IllegalArgumentException("keyRemote may not be null");
            }
        if (bufseqLocal == null)
            {
            throw new IllegalArgumentException("bufseqLocal may not be null");
            }

        if ((f_ctx.f_nUnsafe & 1) == 0)
            {
            synchronized (f_ctx)
                {
                // A non-null bufseqMsg selects the variant that also sends that message when the
                // write completes.
                return scheduleMsgOp(bufseqMsg == null ?
                        Unsafe.mqlaoptype.mqlaopRdmaWrite : Unsafe.mqlaoptype.mqlaopRdmaWriteMsg, keyRemote, offset, bufseqLocal, bufseqMsg, oCookie, nFlagsOp);
                }
            }

        return scheduleMsgOp(bufseqMsg == null ?
               Unsafe.mqlaoptype.mqlaopRdmaWrite : Unsafe.mqlaoptype.mqlaopRdmaWriteMsg, keyRemote, offset, bufseqLocal, bufseqMsg, oCookie, nFlagsOp);
        }

    /**
     * Compare and swap the 64-bit value at the specified offset of
     * the remote memory with the lCompare value.
     * If the values are the same, the remote memory is set to the lSet value.
     * The original value of the remote memory is returned in the provided
     * AtomicLong result.  The NIC performs the atomic compare and swap operation.
     * The provided cookie will be returned to the application in a
     * WriteCallback notification.
     *
     * @param keyRemote  the remote memory to update if equal to lCompare
     * @param offset     the offset within the remote memory
     * @param lCompare   the value to compare to the remote memory
     * @param lSet       the value to store if the remote memory equals lCompare
     * @param lResult    the return value of the original remote memory
     * @param oCookie    the cookie object associated with the operation
     * @param nFlagsOp   flags to control operation handling
     *
     * @return true if the operation has completed or is pending, false on backpressure
     */
    public boolean compareAndSwap(final RegistrationKey keyRemote, final long offset,
                                  final long lCompare, final long lSet, final AtomicLong lResult, final Object oCookie, final int nFlagsOp)
    	throws IOException
        {
        if (keyRemote == null)
            {
            throw new IllegalArgumentException("keyRemote may not be null");
            }

        if ((f_ctx.f_nUnsafe & 1) == 0)
            {
            synchronized (f_ctx)
                {
                return scheduleAtomicOp(Unsafe.mqlaoptype.mqlaopAtomCas, keyRemote, offset, lCompare, lSet, lResult, oCookie, nFlagsOp);
                }
            }

        return scheduleAtomicOp(Unsafe.mqlaoptype.mqlaopAtomCas, keyRemote, offset, lCompare, lSet, lResult, oCookie, nFlagsOp);
        }

    /**
     * Add the specified value to the value of the remote memory at the
     * specified offset.  The original value of the remote memory is
     * returned in the provided AtomicLong.
     * The provided cookie will be returned to the application in a
     * WriteCallback notification.
     *
     * @param keyRemote  the remote memory to update
     * @param offset     the offset within the remote memory
     * @param lAdd       the value to add to the remote memory
     * @param lResult    the return value of the original remote memory
     * @param oCookie    the cookie object associated with the operation
     * @param nFlagsOp   flags to control operation handling
     *
     * @return true if the operation has completed or is pending, false on backpressure
     */
    public boolean getAndAdd(final RegistrationKey keyRemote, final long offset,
                             final long lAdd, final AtomicLong lResult, final Object oCookie, final int nFlagsOp)
    	throws IOException
        {
        if (keyRemote == null)
            {
            throw new IllegalArgumentException("keyRemote may not be null");
            }

        if ((f_ctx.f_nUnsafe & 1) == 0)
            {
            synchronized (f_ctx)
                {
                // Fetch-and-add has no swap operand, so 0 fills the lSet slot.
                return scheduleAtomicOp(Unsafe.mqlaoptype.mqlaopAtomFadd, keyRemote, offset, lAdd, 0L, lResult, oCookie, nFlagsOp);
                }
            }

        return scheduleAtomicOp(Unsafe.mqlaoptype.mqlaopAtomFadd, keyRemote, offset, lAdd, 0, lResult, oCookie, nFlagsOp);
        }

    /**
     * Determine if sends are pending on this queue.
     *
     * @return true if sends are pending, otherwise false
     */
    public boolean isWorkPending()
        throws IOException
        {
        if ((f_ctx.f_nUnsafe & 1) == 0)
            {
            synchronized(f_ctx)
                {
                ensureOpen();
                return Unsafe.mql_sends_pending(f_ctx.m_pCtx, m_pQueue, 0);
                }
            }

        ensureOpen();
        return Unsafe.mql_sends_pending(f_ctx.m_pCtx, m_pQueue, 0);
        }

    /**
     * Post read/write/send RDMA operations to the message queue;
     * Must be synchronized.
     *
     * @param opType     the operation type
     * @param keyRemote  the remote key (or null)
     * @param offset     the offset within the remote memory
     * @param bufseqMem  the local memory buffers
     * @param bufseqMsg  the message to send (or null)
     * @param oCookie    the cookie object associated with the operation
     * @param flagsOp    flags to control operation handling
     *
     * @return true if the operation has completed or is pending, false on backpressure
     */
    boolean scheduleMsgOp(final Unsafe.mqlaoptype opType,
            final RegistrationKey keyRemote, final long offset, 
            final KeyedBufferSequence bufseqMem,
            final BufferSequence bufseqMsg, final Object oCookie, int flagsOp)
    	throws IOException
        {
        int cbKey = f_ctx.getKeySize();
        int cBuffersMsg  = bufseqMsg == null ? 0 : bufseqMsg.getBufferCount();
        int cBuffersMem  = bufseqMem == null ? 0 : bufseqMem.getBufferCount();

        // At most 3 local RDMA buffers are accepted. The count is taken before empty buffers are
        // dropped, so 4 buffers with one empty are still rejected.
        if( cBuffersMem > 3 )
            {
            throw new IllegalArgumentException("MQL RDMA BufferSequence may contain a maximum of 3" +
                                               " buffers, " +cBuffersMem+ " were provided");
            }
        // f_nCtxFlags gates features: 4 for zero copy, 1 for RDMA and 2 for atomics (checked in
        // scheduleAtomicOp).
        if ((flagsOp & OP_FLAG_ZCOPY) != 0 && (f_nCtxFlags & 4) == 0)
            {
            throw new IllegalArgumentException("Context is not ZCOPY enabled");
            }
        if (cBuffersMem > 0 && (f_nCtxFlags & 1) == 0)
            {
            throw new UnsupportedOperationException("Context is not RDMA enabled");
            }
        if (offset < 0L)
            {
            throw new IndexOutOfBoundsException("offset cannot be negative");
            }
        // bufseqMem is only passed together with keyRemote, as read and write enforce. Example:
        // with f_cb 128 and a 28-byte local sequence, offset 100 fits and offset 101 fails.
        if (bufseqMem != null && offset+bufseqMem.getLength() > keyRemote.f_cb)
            {
            throw new IndexOutOfBoundsException("insufficient remote capacity offset");
            }
        if (keyRemote != null && keyRemote.m_bufKey.remaining() != cbKey)
            {
            throw new IllegalArgumentException("incompatible RegistraiontKey");
            }

        // Zero copy is used only when it is requested and the message, if any, carries
        // registration keys. A plain BufferSequence falls back to copy mode without error.
        boolean fZcopy  = (flagsOp & OP_FLAG_ZCOPY) != 0
                && (bufseqMsg == null || bufseqMsg instanceof KeyedBufferSequence);
        KeyedBufferSequence kbufseqMsg  = fZcopy ? (KeyedBufferSequence) bufseqMsg : null;

        // The remote address of the first byte touched is the key's base plus the offset; it is 0
        // for a plain send.
        long rva = keyRemote == null ? 0L : keyRemote.f_rva + offset;
        long pabRvaKey = keyRemote == null ? 0L : Unsafe.getAddress(keyRemote.m_bufKey);

        ensureOpen();

        // The op comes from the Context pool and is returned in finally unless the native call
        // leaves it pending.
        Context.PendingOp op = f_ctx.acquirePendingOp();
        try
            {
            long plbMem = 0;
            if (cBuffersMem > 0)
                {
                LongBuffer lbMem = f_ctx.f_lbMem;
                plbMem = Unsafe.getAddress(lbMem);
                // For reads the NIC writes into the local buffers, so read-only buffers are
                // refused.
                boolean fRead = cBuffersMem > 0 && (opType == Unsafe.mqlaoptype.mqlaopRdmaRead ||
                                                    opType == Unsafe.mqlaoptype.mqlaopRdmaReadMsg);
                // lbMem holds one triple per buffer: address plus position, length and local key
                // id. Empty buffers get no triple and are subtracted from cBuffersMem, so the
                // count matches the triples written.
                lbMem.clear();
                for (int i = 0; i < cBuffersMem; ++i)
                    {
                    ByteBuffer buffUnsafe = bufseqMem.getUnsafeBuffer(i);
                    int cbBuff = bufseqMem.getBufferLength(i);
                    if (fRead && buffUnsafe.isReadOnly())
                        {
                        throw new IllegalArgumentException("bufseqLocal contains a read-only buffer"+
                                " at index "+i);
                        }
                    // Only non-empty buffers need a registration key.
                    if (cbBuff > 0)
                        {
                        RegistrationKey key = bufseqMem.getKey(i);
                        if (key.m_bufKey.remaining() != cbKey)
                            {
                            throw new IllegalArgumentException("incompatible RegistraiontKey");
                            }
                        lbMem.put(Unsafe.getAddress(buffUnsafe, true)+bufseqMem.getBufferPosition(i)).put(cbBuff).put(key.ensureLocalId());
                        }
                    else
                        {
                        --cBuffersMem;
                        }
                    }
                lbMem.flip();
                }
            // each entry of lbMsg is (address, length, key); the first entry is reserved
            // for the protocol header, which is filled in below
            LongBuffer lbMsg = f_ctx.f_lbMsg;

            if (cBuffersMsg > 0)
                {
                // buffer to hold application head
                ByteBuffer buffAppHeader = null;

                // More than 3 message buffers can only go out by coalescing into the op's app
                // header, so copying is forced. If the op has no app header, nothing is coalesced,
                // and the check after the loop rejects the message unless dropping empty buffers
                // brings it to 3 or fewer.
                if( cBuffersMsg > 3 )
                    {
                    buffAppHeader = op.bufAppHeader; // more than 3 buffers means we have to copy
                    }
                else if( op.bufAppHeader != null ) // do we have an app header ?
                    {
                    // With 3 or fewer buffers, copying is chosen only if a heap buffer appears
                    // among the leading buffers whose combined length still fits the header.
                    // Example: with capacity 64 and buffers of 40 (direct) and 30 (heap), 64-40=24
                    // and then 24-30<0, so the scan stops and nothing is copied.
                    int cbHeader = op.bufAppHeader.remaining();
                    for (int i = 0; i < cBuffersMsg; ++i)
                        {
                        cbHeader -= bufseqMsg.getBufferLength(i);
                        if( cbHeader < 0 ) // don't have room for header
                            {
                            break;
                            }
                        if( !bufseqMsg.getUnsafeBuffer(i).isDirect() )
                            {
                            buffAppHeader = op.bufAppHeader; // we need room and need a copy
                            break;
                            }
                        }
                    }
                
                // Longs 0 to 2 are the protocol header triple written after the loop; data triples
                // start at long 3.
                final int LB_MSG_START = 3;
                    
                lbMsg.clear().position(LB_MSG_START); // skip the protocol header entry


                int c = cBuffersMsg;

                for (int i = 0; i < c; ++i)
                    {
                    ByteBuffer bufUnsafe   = bufseqMsg.getUnsafeBuffer(i);
                    int        nPosBuff    = bufseqMsg.getBufferPosition(i);
                    int        nLimBuff    = bufseqMsg.getBufferLimit(i);
                    int        cbBuff      = nLimBuff - nPosBuff;

                    if (cbBuff > 0)
                        {
                        // while an app header is in use, message data is coalesced into it
                        if( buffAppHeader != null )
                            {
                            if( cbBuff <= buffAppHeader.remaining()  )
                                {
                                Buffers.copy(bufUnsafe, nPosBuff, cbBuff, buffAppHeader);
                                // This relies on the app header starting at position 0. After the
                                // first copy its position equals that buffer's length, so a new
                                // triple is added; later copies fold into that triple. Example:
                                // buffers of 10 then 20 bytes give one triple of length 30, with
                                // the count reduced by one.
                                if( buffAppHeader.position() == cbBuff ) // first data copied into the app header
                                    {
                                    lbMsg.put(Unsafe.getAddress(buffAppHeader, true))
                                            .put(cbBuff)
                                            .put( (fZcopy && op.keyHeader != null) ? Unsafe.getAddress(op.keyHeader.m_bufKey) : 0L );
                                    }
                                else // coalesced into the existing app header entry, so update its length
                                    {
                                    --cBuffersMsg;
                                    // Long LB_MSG_START+1 is the length of the first data triple.
                                    // That triple is always the app header's, because coalescing
                                    // starts at the first non-empty buffer and never resumes once
                                    // dropped.
                                    lbMsg.put(LB_MSG_START+1, buffAppHeader.position() );
                                    }
                                continue;
                                }
                            else
                                {
                                // the data doesn't fit into the app header;
                                // the remaining buffers will be sent as is
                                buffAppHeader = null;
                                }
                            }

                        long lKey = 0L;

                        if (fZcopy)
                            {
                            RegistrationKey key = kbufseqMsg.getKey(i);
                            // A buffer without a key turns zero copy off for itself and every
                            // later buffer, which then carry key 0. The ZCOPY flag is also cleared
                            // before posting, while keys already written for earlier buffers stay.
                            if( key == null ) // no key allowing zcopy so revert to copy mode
                                {
                                fZcopy = false;
                                }
                            else
                                {
                                if( key.m_bufKey.remaining() != cbKey)
                                    {
                                    throw new IllegalArgumentException("incompatible RegistraiontKey");
                                    }
                                lKey = key.ensureLocalId();
                                }
                            }

                        lbMsg.put(Unsafe.getAddress(bufUnsafe, true)+nPosBuff).put(cbBuff).put(lKey);
                        }
                    else    // skip 0 length buffers
                        {
                        --cBuffersMsg;
                        }
                    }
                lbMsg.flip();

                // The limit of 3 applies after coalescing and after empty buffers are dropped. The
                // protocol header triple added below brings the posted count to at most 4.
                if( cBuffersMsg > 3 )
                    {
                    throw new IllegalArgumentException("MQL Message BufferSequence may contain a maximum of 3" +
                                                       " buffers, " +bufseqMsg.getBufferCount()+ " were provided, coalesced to "+cBuffersMsg);
                    }
                }

            op.cookie = oCookie;
            op.bufseqMsg = bufseqMsg;
            op.bufSeqMem = bufseqMem;
            // bufAopHeaderResult holds the native op area (MQL_AOP_MAXSZ bytes), then the
            // f_cbHeader-byte protocol header, then an 8-byte atomic result.
            long pabAop = Unsafe.getAddress(op.bufAopHeaderResult);


            // If every message buffer was empty, no header triple is added and the op is posted
            // with no message triples.
            if( cBuffersMsg > 0 )   // the protocol header takes the first entry
                {
                long pabHdr = pabAop + Unsafe.MQL_AOP_MAXSZ;

                lbMsg.put(0, pabHdr)
                     .put(1, f_cbHeader)
                     .put(2, (fZcopy && op.keyHeader != null) ? Unsafe.getAddress(op.keyHeader.m_bufKey) : 0L);

                ++cBuffersMsg;
               }

            f_ctx.m_cOp += 1;
            if( fZcopy )
                {
                f_ctx.m_cOpZcopy += 1;
                }
            else
                {
                // ZCOPY is removed whenever zero copy was refused or fell back, so the posted
                // flags agree with the keys in the triples.
                flagsOp &= ~OP_FLAG_ZCOPY;
                }

            int nRet = Unsafe.mql_op(m_pQueue, opType.ordinal(), flagsOp, pabAop, rva, pabRvaKey,
                    cBuffersMem, plbMem, cBuffersMsg, Unsafe.getAddress(lbMsg), 0L, 0L, 0L);

            // 0 means the op finished at once. 2 means backpressure: nothing is queued and the op
            // goes back to the pool. 3 means pending: the op moves to f_queueOpsPending and is
            // nulled so that finally does not release it. Any other code releases the op and
            // throws.
            switch (nRet)
                {
                case 0:
                    {
                    // The write callback runs on the caller's thread, inside the Context lock when
                    // one is held, and before the op returns to the pool.
                    WriteCallback wcb = m_callbackWrite;
                    if (wcb != null)
                        {
                        wcb.onCompletion(oCookie, null);
                        }
                    return true;
                    }

                case 2:
                    return false;


                case 3:    // continue async
                    // Completions are matched by order. The notify callback takes the oldest
                    // pending op, so ops posted on this queue must complete in the order they were
                    // posted.
                    f_queueOpsPending.add(op);
                    op = null;
                    return true;

                default:
                    throw new IllegalStateException("MSGLQT error: " + nRet);
                }

            }
        finally
            {
            if (op != null)
                {
                f_ctx.releasePendingOp(op);
                }
            }
        }

    /**
     * keyRemote must be non-null, as compareAndSwap and getAndAdd check before calling.
     */
    protected boolean scheduleAtomicOp(final Unsafe.mqlaoptype opType, final RegistrationKey keyRemote,
                              final long offset, final long lCmpAdd, final long lSwap, final AtomicLong lResult,
                              final Object oCookie, final int flagsOp)
    	throws IOException
        {
        if ((f_nCtxFlags & 2) == 0)
            {
            throw new UnsupportedOperationException("Context is not ATOMICs enabled");
            }
        if (offset < 0L)
            {
            throw new IndexOutOfBoundsException("offset cannot be negative");
            }
        // The 64-bit target must lie wholly inside the region. Example: with f_cb 64, offset 56 is
        // accepted and 57 rejected.
        if (offset + 8 > keyRemote.f_cb)
            {
            throw new IndexOutOfBoundsException("insufficient remote capacity");
            }
        if (keyRemote.m_bufKey.remaining() != f_ctx.getKeySize())
            {
            throw new IllegalArgumentException("incompatible RegistraiontKey");
            }

        long rva = keyRemote.f_rva + offset;
        long pabRvaKey = Unsafe.getAddress(keyRemote.m_bufKey);

        // This lock is always taken here, even when bit 0 of f_nUnsafe is set. Callers already
        // holding it re-enter it.
        synchronized (f_ctx)
            {
            ensureOpen();

            Context.PendingOp op = f_ctx.acquirePendingOp();
            try
                {
                op.cookie = oCookie;
                op.lAtomicResult = lResult;
                // On synchronous completion the result is read back from this offset. Asynchronous
                // completion reads the last 8 bytes of the buffer instead, which is the same spot
                // only if the buffer's limit ends right after the result.
                int ofResult = Unsafe.MQL_AOP_MAXSZ + f_cbHeader;

                long pabAop = Unsafe.getAddress(op.bufAopHeaderResult);

                long pabResult = pabAop + ofResult;

                int nRet  = Unsafe.mql_op(m_pQueue, opType.ordinal(), flagsOp, pabAop, rva, pabRvaKey,
                        0, 0L, 0, 0L, lCmpAdd, lSwap, pabResult);

                switch (nRet)
                    {
                    case 0:
                        if (lResult != null)
                            {
                            lResult.set(op.bufAopHeaderResult.getLong(ofResult));
                            }

                        WriteCallback wcb = m_callbackWrite;
                        if (wcb != null)
                            {
                            wcb.onCompletion(oCookie, null);
                            }
                        return true;

                    case 2:
                        return false;


                    case 3:    // continue async
                        f_queueOpsPending.add(op);
                        op = null;
                        return true;

                    default:
                        throw new IllegalStateException("MQL error " + nRet);
                    }
                }
            finally
                {
                if (op != null)
                    {
                    f_ctx.releasePendingOp(op);
                    }
                }
            }
        }

    /**
     * Open a queue to the named destination.
     *
     * @param nameDest  the name of the destination queue
     *
     * @throws java.io.IOException if the queue cannot be opened due to an I/O error
     */
    public void connect(Name nameDest)
        throws IOException
        {
        synchronized (f_ctx)
            {
            if (m_fClosed)
                {
                throw new IOException("queue has been closed");
                }

            if (nameDest.m_bufName.remaining() != f_ctx.getNameSize())
                {
                throw new IllegalArgumentException("incompatible MessageQueue.Name");
                }

            // A queue connects at most once. After close, m_fClosed blocks any reconnect.
            if (m_pQueue != 0L)
                {
                throw new IllegalStateException("queue already open");
                }

            f_ctx.ensureOpen();

            long pQueue = m_pQueue = Unsafe.mql_open(f_ctx.m_pCtx, Unsafe.getAddress(nameDest.getBuffer()), 0, f_callbackUnsafeNotify);
            m_nQueueId = Unsafe.mql_getQueueId(pQueue);
            m_nameDest = nameDest;
            
            f_ctx.addQueue(this);

            Logger logger = f_ctx.getDependencies().getLogger();
            if (logger != null)
                {
                logger.fine("Opened " + this + " within " + f_ctx);
                }
            }
        }

    // ----- Closeable methods --------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
        throws IOException
        {
        // This unlocked check is only a shortcut. A concurrent second close that passes it finds
        // m_pQueue already 0 under the lock, so mql_close runs once.
        if (!m_fClosed)
            {
            synchronized (f_ctx)
                {
                f_ctx.ensureNotWaiting(); // ensure this isn't the callback thread

                m_fClosed = true;

                if (m_pQueue != 0L)
                    {
                    Logger logger = f_ctx.f_deps.getLogger();
                    if (logger != null)
                        {
                        logger.fine("Closing " + this);
                        }

                    f_ctx.removeQueue(this);

                    // The field is cleared before mql_close, so no later call in this class passes
                    // the handle again.
                    long pQueue = m_pQueue;
                    m_pQueue = 0;
                    Unsafe.mql_close(pQueue, 0);
                    }
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processCallbacks(long lCookie)
    	throws IOException
        {
	    Context ctx = f_ctx;
	    ctx.doWriteCallback(lCookie, f_callbackUnsafeNotify );
        }

    // ----- inner classes: MQL Notify callback ---------------------------

    /**
     * Unsafe callback delegate; completes the oldest pending operation.
     */
    protected final Unsafe.mql_ncb f_callbackUnsafeNotify = new Unsafe.mql_ncb()
        {
        @Override
        public void invoke(MQLException exception)
    		throws IOException
            {
            // remove() throws NoSuchElementException if a notification arrives while nothing is
            // pending.
            Context.PendingOp op = f_queueOpsPending.remove();

            Object oCookie;
            oCookie = op.cookie;

            if (op.lAtomicResult != null)
                {
                op.lAtomicResult.set(op.bufAopHeaderResult.getLong(op.bufAopHeaderResult.limit() - 8));
                }

            // The op goes back to the pool before the application callback runs, so the callback
            // may post new operations; the cookie is saved first for that reason.
            f_ctx.releasePendingOp(op);

            WriteCallback cb = m_callbackWrite;
            if (cb != null)
                {
                cb.onCompletion(oCookie, exception);
                }
            }
        };


    // ----- inner class: WriteCallback -----------------------------------

    /**
     * A callback interface for processing send and RDMA completions.
     */
    public interface WriteCallback
        {
        /**
         * A notification of operation completion, done either immediately
         * or asynchronously.
         *
         * @param oCookie     the cookie supplied by the application, or null
         * @param exception   the error, or null if the operation completed successfully
         *
         * @throws IOException if an I/O error occurs processing the notification
         */
        public void onCompletion(Object oCookie, IOException exception)
            throws IOException;
        }

    // ----- data members -------------------------------------------------

    /**
     * The size of the header.
     */
    protected final int f_cbHeader;

    /**
     * The Context flags.
     */
    protected final int f_nCtxFlags;

    /**
     * The name of the destination queue.
     */
    protected MessageQueue.Name m_nameDest;

    /**
     * The write callback.
     */
    protected WriteCallback m_callbackWrite;

    /**
     * Operations awaiting asynchronous completion.
     */
    protected final ArrayDeque<Context.PendingOp> f_queueOpsPending = new ArrayDeque<>();
    }
