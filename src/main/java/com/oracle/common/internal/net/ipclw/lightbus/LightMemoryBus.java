package com.oracle.common.internal.net.ipclw.lightbus;

import com.oracle.common.base.Blocking;
import com.oracle.common.collections.LongArray;
import com.oracle.common.collections.SparseArray;
import com.oracle.common.internal.net.SignalEvent;
import com.oracle.common.internal.net.ipclw.mql.Context;
import com.oracle.common.internal.net.ipclw.mql.KeyedBufferSequence;
import com.oracle.common.internal.net.ipclw.mql.KeyedMultiBufferSequence;
import com.oracle.common.internal.net.ipclw.mql.KeyedSingleBufferSequence;
import com.oracle.common.internal.net.ipclw.mql.MessageQueue;
import com.oracle.common.internal.net.ipclw.mql.RdmaBufferManager;
import com.oracle.common.internal.net.ipclw.mql.RegistrationKey;
import com.oracle.common.internal.net.ipclw.mql.RemoteQueue;
import com.oracle.common.internal.net.socketbus.AbstractSocketBus;
import com.oracle.common.internal.net.socketbus.SocketBusDriver;
import com.oracle.common.io.BufferManager;
import com.oracle.common.io.BufferSequence;
import com.oracle.common.io.BufferSequenceInputStream;
import com.oracle.common.io.BufferSequenceOutputStream;
import com.oracle.common.io.Buffers;
import com.oracle.common.io.SingleBufferSequence;
import com.oracle.common.net.InetSocketAddress32;
import com.oracle.common.net.exabus.EndPoint;
import com.oracle.common.net.exabus.Event;
import com.oracle.common.net.exabus.MemoryBus;
import com.oracle.common.net.exabus.util.UrlEndPoint;
import com.oracle.common.util.Duration;
import com.oracle.common.util.MemorySize;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public class LightMemoryBus
        extends AbstractLightBus
        implements MemoryBus
    {
    /**
     * Construct a new LightMemoryBus.
     *
     * @param driver             the LightBusDriver that owns the bus
     * @param pointLocal         the EndPoint to act as this SocketBus' local EndPoint
     *
     * @throws IOException if an I/O error occurs
     */
    public LightMemoryBus(LightBusDriver driver, UrlEndPoint pointLocal)
            throws IOException
        {
        super(driver, pointLocal);
        }

    // ----- MemoryBus interface --------------------------------------------

    @Override
    public void setBufferSequence(BufferSequence bufseq)
        {
        verifyState(BusState.INITIAL);

        // verify that the buffers are word aligned
        long cbLocal = 0;
        // A null sequence hosts no memory and leaves the capacity at zero.
        if (bufseq != null)
            {
            for (int i = 0, c = bufseq.getBufferCount(); i < c; i++)
                {
                ByteBuffer buffer = bufseq.getBuffer(i);
                // Every buffer must start on an eight byte boundary, and every buffer but the last
                // must also hold a multiple of eight bytes, so each buffer begins at a
                // word-aligned offset of the combined space. Lengths 16 then 12 are accepted; 12
                // then 16 is rejected.
                if (buffer.position() % 8 != 0 || i < c - 1 && buffer.remaining() % 8 != 0)
                    {
                    throw new IllegalArgumentException("buffer " + i + " is not word aligned");
                    }
                cbLocal += buffer.remaining();
                }
            }

        m_bufferSequenceLocal = bufseq;
        m_cbLocal = cbLocal;
        }

    @Override
    public BufferSequence getBufferSequence()
        {
        return m_bufferSequenceLocal;
        }

    @Override
    public long getCapacity(EndPoint peer)
        {
        // A null peer asks for the locally hosted capacity.
        return peer == null ? m_cbLocal : ((MemoryConnection) ensureConnection(peer)).getCapacity();
        }

    @Override
    public void read(EndPoint peer, long offset, BufferSequence bufseq, Object receipt)
        {
        addTxBundle(((MemoryConnection) ensureConnection(peer)).fragmentRDMA(true, offset, bufseq, receipt));
        }

    @Override
    public void write(EndPoint peer, long offset, BufferSequence bufseq, Object receipt)
        {
        addTxBundle(((MemoryConnection) ensureConnection(peer)).fragmentRDMA(false, offset, bufseq, receipt));
        }

    @Override
    public void compareAndSwap(EndPoint peer, long offset, long expect, long update, AtomicLong result, Object receipt)
        {
        addTxBundle(((MemoryConnection) ensureConnection(peer)).compareAndSwap(offset, expect, update, result, receipt));
        }

    @Override
    public void getAndAdd(EndPoint peer, long offset, long delta, AtomicLong result, Object receipt)
        {
        addTxBundle(((MemoryConnection) ensureConnection(peer)).getAndAdd(offset, delta, result, receipt));
        }

    @Override
    public void signal(EndPoint peer, long lContent, Object receipt)
        {
        long cSentPre = Long.MAX_VALUE;
        // Waits until every fragment sent or buffered before this call has been acknowledged, so
        // the signal cannot overtake earlier reads and writes. cSentPre stays at Long.MAX_VALUE
        // until this thread first wins the transmit lock, which keeps the loop running until a
        // snapshot exists.
        while (cSentPre > m_cAcks)
            {
            flush();
            // before sending the signal, wait until all fragments sent so far have been acknowledged, flushing the
            // output while waiting
            if (f_lockTx.compareAndSet(0, 1))
                {
                if (cSentPre == Long.MAX_VALUE)
                    {
                    cSentPre = m_cFragSent + f_cFragBuffered.get();
                    }
                try
                    {
                    if (m_cFragOutstanding > 0)
                        {
                        awaitCompletions(f_cMicrosBusyFlush, Integer.MAX_VALUE);
                        }
                    }
                finally
                    {
                    f_lockTx.set(0);
                    flush();
                    }
                }
            }
        addTxBundle(((MemoryConnection) ensureConnection(peer)).signal(lContent, receipt));
        }

    @Override
    public void open()
        {
        verifyState(BusState.INITIAL);

        UrlEndPoint pointLocal = (UrlEndPoint) getLocalEndPoint();
        String sQuery = pointLocal.getQueryString();
        // The concatenation yields the key "capacity=". When it is absent, the local endpoint is
        // rebuilt with the hosted size appended, using "&" if a query already exists and "?"
        // otherwise, so peers can read the capacity from the endpoint.
        if (sQuery == null || !sQuery.contains(CAPACITY + '='))
            {
            // augment the local endpoint with the capacity specification
            SocketBusDriver.Dependencies deps = getSocketDriver().getDependencies();
            m_pointLocal = new UrlEndPoint(
                    pointLocal.getCanonicalName() + (sQuery != null ? "&" : "?") + CAPACITY + '=' + new MemorySize(m_cbLocal).toString(true),
                    deps.getSocketProvider(), deps.getSocketAddressHasher());
            }
        else if (m_bufferSequenceLocal == null)
            {
            String sMem;
            long cbMem;
            // allocate a buffer set based on the capacity
            int ofCap = sQuery.indexOf(CAPACITY + '=') + CAPACITY.length() + 1;
            int ofNext = sQuery.indexOf("&", ofCap);

            sMem = ofNext == -1 ? sQuery.substring(ofCap) : sQuery.substring(ofCap, ofNext);
            cbMem = new MemorySize(sMem).getByteCount();
            // When the endpoint names a capacity but no sequence was supplied, the bus allocates
            // the memory itself; m_fBusAllocated makes onClose dispose it.
            setBufferSequence(Buffers.allocateDirect(null, cbMem));
            m_fBusAllocated = true;
            }
        else
            {
            String sMem;
            long cbMem;
            int ofCap = sQuery.indexOf(CAPACITY + '=') + CAPACITY.length() + 1;
            int ofNext = sQuery.indexOf("&", ofCap);

            sMem = ofNext == -1 ? sQuery.substring(ofCap) : sQuery.substring(ofCap, ofNext);
            cbMem = new MemorySize(sMem).getByteCount();
            // verify that the buffer allocation coordinates with the endpoint specification
            if (m_cbLocal != cbMem)
                {
                throw new IllegalStateException("the local endpoing contains a capacity which doesn't match size of hosted BufferSequence");
                }
            }
        super.open();
        }

    @Override
    protected void onOpen()
        {
        // Without a polling receiver, one is acquired for the local address; onClose releases it.
        if (m_receiverPolling == null)
            {
            m_receiverRdma = f_driver.acquireReceiver(((InetSocketAddress32) ((UrlEndPoint) getLocalEndPoint()).getAddress()).getAddress(), null);
            }
        else
            {
            m_receiverRdma = m_receiverPolling;
            }

        BufferSequence bufseq = m_bufferSequenceLocal;
        // With no hosted buffers, peers receive an empty key list and m_laKeysLocal stays null.
        int cBuffers = bufseq == null ? 0 : bufseq.getBufferCount();
        if (cBuffers == 0)
            {
            m_bufKeys = Buffers.getEmptyBuffer();
            m_laKeysLocal = null;
            }
        else
            {
            LightBusDriver.Receiver receiver = m_receiverRdma;
            // Each key record is an eight byte address, an eight byte capacity and the key bytes;
            // with a 32 byte key and three buffers that is 3 * 48 = 144 bytes.
            ByteBuffer bufKeys = ByteBuffer.allocate((16 + f_ctxTx.getKeySize()) * cBuffers);
            LongArray<RegistrationKey> laKeys = new SparseArray<RegistrationKey>();

            // register and enumerate the local buffers on the receiver thread, and wait for it to finish
            synchronized (this)
                {
                receiver.addTask(new Runnable()
                    {
                    public void run()
                        {
                        try
                            {
                            for (int i = 0; i < cBuffers; ++i)
                                {
                                ByteBuffer buf = bufseq.getBuffer(i);
                                RegistrationKey key = receiver.f_ctx.register(buf);
                                // Keys are indexed by buffer address so getLocalKey can find the
                                // registration holding a slice with a floor lookup.
                                laKeys.set(RdmaBufferManager.getAddress(buf), key);
                                bufKeys.putLong(key.getRemoteVirtualAddress())
                                       .putLong(key.getCapacity())
                                       .put(key.getKeyBuffer());
                                }
                            }
                        catch (IOException e)
                            {
                            throw new IllegalStateException(e);
                            }
                        finally
                            {
                            synchronized (LightMemoryBus.this)
                                {
                                bufKeys.flip();
                                m_bufKeys = bufKeys;
                                m_laKeysLocal = laKeys;

                                LightMemoryBus.this.notify();
                                }
                            }
                        }
                    });

                boolean fInterrupted = false;
                // Loops on the published field rather than trusting a single wakeup, since a wait
                // can return spuriously. An interrupt is remembered and re-asserted after the keys
                // arrive instead of abandoning the wait.
                while (m_laKeysLocal == null)
                    {
                    try
                        {
                        Blocking.wait(this);
                        }
                    catch (InterruptedException e)
                        {
                        fInterrupted = true;
                        }
                    }

                if (fInterrupted)
                    {
                    Thread.currentThread().interrupt();
                    }
                }
            }

        super.onOpen();
        }

    @Override
    protected void onClose()
        {
        // Unregistration runs on the receiver that registered the buffers. The receiver is
        // released, m_receiverRdma cleared and the superclass close run in the finally, so they
        // happen even when an unregister fails.
        final LongArray<RegistrationKey> laKeysLocal = m_laKeysLocal;
        final LightBusDriver.Receiver receiver = m_receiverRdma;
        receiver.addTask(new Runnable()
            {
            public void run()
                {
                try
                    {
                    if (laKeysLocal != null)
                        {
                        for (Iterator<RegistrationKey> iter = laKeysLocal.iterator(); iter.hasNext(); )
                            {
                            RegistrationKey key = iter.next();
                            try
                                {
                                receiver.f_ctx.unregister(key);
                                }
                            catch (IOException e)
                                {
                                throw new IllegalStateException(e);
                                }
                            }
                        laKeysLocal.clear();
                        }
                    }
                finally
                    {
                    receiver.release();
                    m_receiverRdma = null;

                    LightMemoryBus.super.onClose();

                    // Only buffers this bus allocated in open are disposed; a sequence passed to
                    // setBufferSequence is left to the caller.
                    if(m_fBusAllocated)
                        {
                        // dispose the buffers allocated by this bus
                        m_bufferSequenceLocal.dispose();
                        }
                    }
                }
            });
        }

    @Override
    protected String getProtocolName()
        {
        return getSocketDriver().getDependencies().getMemoryBusProtocol();
        }

    @Override
    protected AbstractSocketBus.Connection makeConnection(UrlEndPoint peer)
        {
        return new MemoryConnection(peer);
        }

    @Override
    protected int getProtocolIdentifier()
        {
        return 1522655236;
        }


    // ----- inner class: MemoryConnection ----------------------------------

    protected class MemoryConnection
            extends LightConnection
        {
        public MemoryConnection(UrlEndPoint peer)
            {
            super(peer);

            // The peer's capacity comes from its endpoint query, in the format open writes.
            // Without one it is Long.MAX_VALUE, so the bounds checks place no upper limit on
            // offsets.
            String sQuery = peer.getQueryString();
            if (sQuery != null && sQuery.contains(CAPACITY + '='))
                {
                String sMem;
                long cbMem;
                int ofCap = sQuery.indexOf(CAPACITY + '=') + CAPACITY.length() + 1;
                int ofNext = sQuery.indexOf("&", ofCap);

                sMem = ofNext == -1 ? sQuery.substring(ofCap) : sQuery.substring(ofCap, ofNext);
                cbMem = new MemorySize(sMem).getByteCount();
                m_cbRemote = cbMem;
                }
            else
                {
                m_cbRemote = Long.MAX_VALUE;
                }
            }

        public long getCapacity()
            {
            return m_cbRemote;
            }

        public RegistrationKey getLocalKey(ByteBuffer buf)
            {
            RegistrationKey key = null;
            // Heap buffers never get a key, which forces the payload to be copied into registered
            // memory.
            if (buf.isDirect())
                {
                // this buffer may be a fragment of a buffer that we registered (however it may not be
                // aligned to a memory segment, so we attempt to find the biggest mapped area that
                // is still in bound and then verify that this mapped key is still big enough to
                // cover the entire buffer; if it's not, we force a multi-key allocation to support the data transfer.
                key = f_regKey.getKey(buf);
                int cbBuf = buf.remaining();
                // A buffer larger than the whole hosted space cannot lie inside it, so the address
                // lookup is skipped. floor returns the registration starting at or below the
                // buffer address, and the buffer must also end within it: a region at A with 4096
                // bytes does not cover 200 bytes at A + 4000, since A + 4200 > A + 4096.
                if (key == null && m_cbLocal >= cbBuf)
                    {
                    long lAddrBuf = RdmaBufferManager.getAddress(buf);
                    key = m_laKeysLocal.floor(lAddrBuf);
                    if (key != null && key.getRemoteVirtualAddress() + key.getCapacity() < lAddrBuf + cbBuf)
                        {
                        // the registered region doesn't cover the whole buffer
                        return null;
                        }
                    }
                }
            return key;
            }

        public FragmentBundle fragmentRDMA(boolean fRead, long lOffset, BufferSequence bufseq, Object receipt)
            {
            long cbOp = bufseq.getLength();
            // The whole operation must fit in the peer's hosted space: with a capacity of 1024,
            // offset 1000 and length 32 reach 1032 and are rejected.
            if (lOffset < 0 || cbOp < 0 || lOffset + cbOp > m_cbRemote)
                {
                throw new IndexOutOfBoundsException("offset " + lOffset + " length " + cbOp + " on " + getPeer() + " with capacity of " + m_cbRemote);
                }

            // at this point we want to make sure that every buffer we operate on is registered with a key, if not, we
            // will have to copy the entire read or write payload.
            BufferSequence bufSeqCopy = null;
            KeyedBufferSequence keyedBufSeq = null;

            // construct a local buffer sequence that is keyed
            if (bufseq.getBufferCount() == 1)
                {
                ByteBuffer buf = bufseq.getBuffer(0);
                RegistrationKey key = getLocalKey(buf);
                if (key != null)
                    {
                    keyedBufSeq = new KeyedSingleBufferSequence(null, buf, null, key);
                    }
                }
            if (keyedBufSeq == null)
                {
                BufferManager mgrDispose = null;
                ByteBuffer[] aBuff = bufseq.getBuffers();
                RegistrationKey[] aKey = new RegistrationKey[aBuff.length];
                for (int i = 0, c = aKey.length; i < c; ++i)
                    {
                    RegistrationKey key = getLocalKey(aBuff[i]);
                    // A single unregistered buffer forces the entire payload to be copied into
                    // buffers from f_mgr, whose keys come from f_regKey. The original is kept in
                    // bufSeqCopy so a read can be copied back into it; the last fragment's
                    // completion disposes the copy.
                    if (key == null)
                        {
                        // at this point we know the lump of memory that we want to
                        // send is fundamentally not registered to a place this particular bus can access; copy it into
                        // a buffer that we know is registered
                        try
                            {
                            mgrDispose = f_mgr;
                            BufferSequenceOutputStream out = new BufferSequenceOutputStream(mgrDispose, cbOp);
                            out.writeBufferSequence(bufseq);
                            bufSeqCopy = bufseq; // store the original...
                            bufseq = out.toBufferSequence();

                            aBuff = bufseq.getBuffers();
                            aKey = new RegistrationKey[aBuff.length];
                            for (int i0 = 0, c0 = aKey.length; i0 < c0; ++i0)
                                {
                                aKey[i0] = f_regKey.getKey(aBuff[i0]);
                                }
                            }
                        catch (IOException e)
                            {
                            throw new IllegalStateException(e);
                            }
                        break;
                        }
                    else
                        {
                        aKey[i] = key;
                        }
                    }
                keyedBufSeq = new KeyedMultiBufferSequence(mgrDispose, aBuff, null, aKey);
                }

            // at this point we know we have a keyed buffer sequence
            LongArray<OffsetAwareRegistrationKey> laKeyRemote = m_laKeyRemote;
            // A single fragment is used only when remote keys are known, nothing was copied, and
            // the payload fits inside one remote key from the offset, within Context.MAX_RDMA_SIZE
            // and in at most three buffers. With a key at offset 0 of 4096 bytes, 200 bytes at
            // offset 4000 exceed the 96 bytes left and go to MultiFragmentMemoryBundle.
            if (laKeyRemote != null && !laKeyRemote.isEmpty() && bufSeqCopy == null)
                {
                OffsetAwareRegistrationKey keyRemote = laKeyRemote.floor(lOffset);
                // Converts the bus-wide offset into one relative to the remote key that contains
                // it.
                long lOffsetKey = lOffset - keyRemote.getOffset();
                long cbSeq      = bufseq.getLength();

                // only send a single fragment if it is within an existing key, no larger than the maximum RDMA size
                // and sufficiently finely fragmented
                if (cbSeq <= keyRemote.getCapacity() - lOffsetKey && cbSeq <= Context.MAX_RDMA_SIZE && bufseq.getBufferCount() <= 3)
                    {
                    return new SingleFragmentMemoryBundle(fRead, keyRemote, lOffsetKey, keyedBufSeq, receipt);
                    }
                else
                    {
                    return new MultiFragmentMemoryBundle(fRead, lOffset, keyedBufSeq, receipt, null);
                    }
                }
            else
                {
                // we don't have remote keys yet, or the payload was copied
                return new MultiFragmentMemoryBundle(fRead, lOffset, keyedBufSeq, receipt, bufSeqCopy);
                }
            }

        public FragmentBundle compareAndSwap(long offset, long expect, long update, AtomicLong result, Object receipt)
            {
            // An atomic operation acts on one whole eight byte word that must lie inside the
            // peer's space and start on a multiple of eight; offset 12 is rejected, while offset
            // 16 is accepted when the capacity is at least 24.
            if (offset < 0 || offset + Long.BYTES > m_cbRemote)
                {
                throw new IndexOutOfBoundsException("offset " + offset + " length " + Long.BYTES + " on " + getPeer() + " with capacity of " + m_cbRemote);
                }
            if (offset % Long.BYTES != 0)
                {
                throw new IllegalArgumentException("offset is not on an eight byte word boundary");
                }
            return new AtomicFragmentBundle(offset, expect, update, result, receipt);
            }

        public FragmentBundle getAndAdd(long offset, long delta, AtomicLong result, Object receipt)
            {
            if (offset < 0 || offset + Long.BYTES > m_cbRemote)
                {
                throw new IndexOutOfBoundsException("offset " + offset + " length " + Long.BYTES + " on " + getPeer() + " with capacity of " + m_cbRemote);
                }
            if (offset % Long.BYTES != 0)
                {
                throw new IllegalArgumentException("offset is not on an eight byte word boundary");
                }
            return new AtomicFragmentBundle(offset, delta, result, receipt);
            }

        protected FragmentBundle signal(long lContent, Object receipt)
            {
            // The signal value travels in an eight byte buffer from f_mgr, which the anonymous
            // bundle disposes along with itself.
            BufferSequence bufseq = new SingleBufferSequence(f_mgr, f_mgr.acquire(Long.BYTES).putLong(0, lContent));
            return new SingleFragmentBundle(getPeer(), f_bufHeaderAppSignal, f_keyHeaders, bufseq, Long.BYTES, receipt)
                {
                @Override
                public Object dispose(boolean fTakeContent)
                    {
                    f_bufseq.dispose();
                    return super.dispose(fTakeContent);
                    }
                };
            }

        @Override
        protected void open() throws IOException
            {
            UrlEndPoint pointThis = (UrlEndPoint) getLocalEndPoint();
            UrlEndPoint peer      = (UrlEndPoint) getPeer();
            long        lPeer     = getId(peer);
            long        lThis     = getId(pointThis);

            // The header holds two endpoint ids of eight bytes each, the connection sequence at
            // byte 16 and the fragment type at byte 17. updateHeaderConSeq patches byte 16 in
            // place, so this layout and that index must change together.
            f_bufHeaderAppSignal
                    .putLong(lPeer)
                    .putLong(lThis)
                    .put((byte) 0)               // connection sequence, overwritten by updateHeaderConSeq
                    .put(HEADER_TYPE_APP_SIGNAL); // application signal marker
            f_bufHeaderAppSignal.flip();

            if (m_receiverPolling == null)
                {
                // m_receiver keeps its own reference because onClose clears m_receiverRdma; the
                // attach is balanced by the release in onReleased.
                m_receiver = m_receiverRdma; // cached, so that it won't be set to NULL in close()
                m_receiver.attach();
                }
            else
                {
                m_receiver = m_receiverPolling;
                m_receiver.attach();
                }

            BufferSequence bufseqLocal = m_bufferSequenceLocal;

            // The handshake sent to the peer is one byte for native order (1 for big endian), the
            // local buffer count as an int, the serialized key records and the receive queue name.
            // The five byte input buffer first reads the peer's order byte and key count.
            m_bufSockIn     = ByteBuffer.allocateDirect(1 + 4); // peer byte order and key count
            m_abufSockOut   = new ByteBuffer[3];
            m_abufSockOut[0] = (ByteBuffer) ByteBuffer.allocate(1+4)
                    .put((byte) (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 1 : 0))
                    .putInt(bufseqLocal == null ? 0 : bufseqLocal.getBufferCount())
                    .flip();
            m_abufSockOut[1] = m_bufKeys.duplicate();
            m_abufSockOut[2] = m_receiver.getQueueName().getBuffer();

            // Registers the connection under the peer id so incoming fragments can be routed to
            // it.
            f_laPeers.set(lPeer, this);

            // if configured, delay acceptance in order to spread-out connect requests into a trickle rather than a rush.
            long cMillisDelay = f_driver.getDependencies().getAcceptDelayMillis();
            if (cMillisDelay > 0)
                {
                // generate a random acceptance delay
                cMillisDelay = Math.max(1, new Random().nextLong() % (cMillisDelay * 2));

                // update global acceptance delay
                long ldtNow = System.currentTimeMillis();
                long ldtThis;
                // Reserves the next accept slot shared by all connections: the shared time moves
                // to the later of now and the previous slot, plus this delay. This connection
                // waits only for the backlog ahead of it, ldtThis - ldtNow; if the previous slot
                // has passed it is accepted at once.
                do
                    {
                    ldtThis = f_ldtNextAccept.get();
                    }
                while (!f_ldtNextAccept.compareAndSet(ldtThis,
                        Math.max(ldtNow, ldtThis) + cMillisDelay));

                // check for backlog
                cMillisDelay = ldtThis - ldtNow;
                if (cMillisDelay > 0)
                    {
                    getLogger().log(Level.FINE, "{0} delaying accept of {1} by {2}",
                            new Object[]
                                {
                                getLocalEndPoint(),
                                getPeer(),
                                new Duration(cMillisDelay, Duration.Magnitude.MILLI),
                                } );
                    scheduleTxTask(new Runnable()
                        {
                        public void run()
                            {
                            try
                                {
                                // m_fAccept gates the handshake write in onReadySafe.
                                m_fAccept = true;
                                wakeup();
                                }
                            catch (IOException ignore) {}
                            }
                        }, cMillisDelay);
                    }
                else
                    {
                    m_fAccept = true;
                    }
                }
            else
                {
                m_fAccept = true;
                }

            super.open();
            }

        @Override
        protected boolean heartbeat()
            {
            // Heartbeats start only after the whole handshake is written, so the single byte
            // cannot interleave with it. A failed write is passed to onException and reported as
            // not sent.
            if (m_abufSockOut == null)
                {
                try
                    {
                    write(ByteBuffer.allocate(1)); // one byte heartbeat
                    return true;
                    }
                catch (IOException e)
                    {
                    onException(e);
                    // fall-through
                    }
                }
            return false;
            }

        @Override
        protected int onReadySafe(int nOps)
                throws IOException
            {
            ByteBuffer    bufIn  = m_bufSockIn;
            ByteBuffer [] abufOut = m_abufSockOut;
            int           nOpNext = 0; // no interest

            // The handshake goes out as a gathering write and is complete only when its last
            // buffer is drained; m_abufSockOut is then cleared for good.
            if (abufOut != null && m_fAccept)
                {
                write(abufOut);
                if (abufOut[abufOut.length-1].hasRemaining())
                    {
                    nOpNext |= 4; // write interest
                    }
                else
                    {
                    m_abufSockOut = null;
                    }
                }

            // read more data
            if (read(bufIn) < 0 && f_driver.getDependencies().isDeathDetectionEnabled())
                {
                getLogger().log(Level.FINE, "{0} Detected disconnect of {1}", new Object[] {getLocalEndPoint(), this});
                scheduleDisconnect(new EOFException());
                return 0;
                }

            // The input buffer moves through three stages: the five byte prefix, the key records
            // with the queue name, and then a one byte heartbeat buffer. A capacity of one
            // identifies the last stage.
            if (bufIn.hasRemaining())
                {
                // more data is needed
                nOpNext |= 1; // read interest
                }
            else if (bufIn.capacity() == 1)
                {
                // this is just a heartbeat that we read
                bufIn.flip();

                // there is no action required, but the read interest must be re-registered
                nOpNext |= 1;
                }
            else
                {
                bufIn.flip();
                LongArray<OffsetAwareRegistrationKey> laKeysRemote = m_laKeyRemote;
                int cbKeyBuf = f_ctxTx.getKeySize();
                int cbKey    = 16 + cbKeyBuf; // [RVA,CAP,KEY]

                if (laKeysRemote == null)
                    {
                    // Peers with a different byte order are refused.
                    ByteOrder orderPeer = bufIn.get() == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
                    if (orderPeer != ByteOrder.nativeOrder())
                        {
                        scheduleDisconnect(new UnsupportedOperationException("cross endian connection"));
                        return 0;
                        }
                    else
                        {
                        int cKeys  = bufIn.getInt();
                        int cbName = f_ctxTx.getNameSize();
                        // Bounds the count so the name size plus cKeys * cbKey still fits in an
                        // int; a negative or larger count disconnects instead of allocating.
                        if (cKeys < 0 || cKeys > (Integer.MAX_VALUE - cbName) / cbKey)
                            {
                            scheduleDisconnect(new IOException("invalid peer key count " + cKeys));
                            return 0;
                            }
                        m_laKeyRemote = new SparseArray<OffsetAwareRegistrationKey>();
                        m_bufSockIn = ByteBuffer.allocate(f_ctxTx.getNameSize() + cKeys * cbKey);
                        nOpNext |= 1;
                        }
                    }
                else
                    {
                    // this is the remote registration keys and remote queue
                    laKeysRemote = new SparseArray<OffsetAwareRegistrationKey>();
                    // Each key's offset is the running sum of the capacities before it, so the
                    // peer's buffers form one contiguous offset space. Capacities of 4096 and 8192
                    // give offsets 0 and 4096 and a total of 12288.
                    int cKeys = (bufIn.remaining() - f_ctxTx.getNameSize())/cbKey;
                    long of = 0; // offset in target data segment that defines a buffer

                    for (int i = 0; i < cKeys; ++i)
                        {
                        long       lRva   = bufIn.getLong();
                        long       lcb    = bufIn.getLong();
                        // The key bytes are a view over bufIn rather than a copy, so that buffer
                        // must not be overwritten while the keys are in use.
                        ByteBuffer bufKey = (ByteBuffer) bufIn.duplicate().limit(bufIn.position() + cbKeyBuf);
                        bufIn.position(bufKey.limit());
                        laKeysRemote.set(of, new OffsetAwareRegistrationKey(bufKey, lRva, lcb, of));
                        of += lcb;
                        }

                    // we have now reconstituted the target buffer; verify that the registered keys cover the entire
                    // remote capacity
                    if (of < m_cbRemote)
                        {
                        throw new IOException("inconsistent peer capacity of " + new MemorySize(of).toString(true)
                                 + " expected " + new MemorySize(m_cbRemote).toString(true));
                        }

                    // Publishing the complete map through the volatile field lets fragments
                    // created earlier resolve their remote keys when they are sent.
                    m_laKeyRemote = laKeysRemote;

                    // open a remote queue to the peer's queue
                    final MessageQueue.Name name = new MessageQueue.Name(bufIn);
                    // The remote queue is opened by a task on f_queueTxTask; any failure there
                    // disconnects the connection.
                    f_queueTxTask.add(new Runnable()
                        {
                        public void run()
                            {
                            try
                                {
                                RemoteQueue queueTx = m_queueTx = f_ctxTx.openRemoteQueue();
                                queueTx.setWriteCallback(MemoryConnection.this);
                                queueTx.connect(name);

                                // sync with the peer if configured
                                if (m_cbRemote > 0 && f_driver.getDependencies().isSyncOnConnect() && f_queueBacklog.isEmpty()) // don't sync if we already have pending work
                                    {
                                    sync(false);
                                    }

                                getLogger().log(makeRecord(Level.FINE, "{0} connecting to {1} using {2}",
                                        getLocalEndPoint(), getPeer(), queueTx));
                                f_taskTx.FLUSH.schedule();
                                }
                            catch (Exception e)
                                {
                                scheduleDisconnect(e);
                                }
                            }
                        });

                    getLogger().log(makeRecord(Level.FINE, "{0} negotiated rdma connection with {1} hosting {2} in {3} buffers",
                            getLocalEndPoint(), getPeer(), new MemorySize(m_cbRemote).toString(), cKeys));

                    f_taskTx.FLUSH.schedule();

                    // keep the read interest registered in order to monitor heartbeats
                    if (f_driver.getDependencies().isDeathDetectionEnabled() || f_driver.getDependencies().getSocketBusDependencies().getHeartbeatMillis() > 0)
                        {
                        // release this byte buffer memory
                        m_bufSockIn = ByteBuffer.allocate(1);
                        nOpNext |= 1;
                        }
                    }
                }

            // no further socket interest; deregister the handler
            if (nOpNext == 0 && m_abufSockOut == null)
                {
                registerHandler(null);
                }

            return nOpNext;
            }

        @Override
        public void onReleased()
            {
            final LightBusDriver.Receiver receiver = m_receiver;
            // Releases the receiver on its own thread, balancing the attach in open.
            receiver.addTask(new Runnable()
                {
                public void run()
                    {
                    receiver.release();
                    }
                });
            super.onReleased();
            }

        void updateHeaderConSeq(byte bSeqConn)
            {
            super.updateHeaderConSeq(bSeqConn);
            // Byte 16 of the signal header carries the connection sequence.
            f_bufHeaderAppSignal.put(16, bSeqConn);
            }

        // ----- inner class MemoryFragment ---------------------------------

        /**
         * A memory fragment describes a keyed buffer set to be read from or written to a remote key.
         */
        public class MemoryFragment
                implements Fragment, KeyedBufferSequence
            {
            /**
             * True if the remote fragment is a read operation ("read from remote"), or false if this is a write
             * operation ("write to remote")
             */
            protected final boolean f_fRead;

            /**
             * The keyed buffer sequence that leverages the LOCAL key space. For a write operation the BufferSequence
             * defines what is to be written into the store. For a read operation the BufferSequence defines the
             * buffers to be populated in the response.
             */
            protected final KeyedBufferSequence f_bufseqLocal;

            /**
             * The offset is local to the size of the registered remote buffer.
             */
            protected long m_lOffset;

            /**
             * The remote key to leverage for the operation.
             */
            protected OffsetAwareRegistrationKey m_keyRemote;

            /**
             * The receipt for the fragment; null for all but the last fragment of a multi-fragment operation.
             */
            protected final Object f_oReceipt;

            /**
             * Create a new MemoryFragment.
             *
             * @param fRead          true if this is a read operation (otherwise a write operation)
             * @param keyRemote      the remote key this operation operates on
             * @param lOffset        the offset to the base of the key
             * @param bufseq         the BufferSequence to send, or to receive the fetched data in
             * @param receipt        the receipt to emit once the operation completes
             */
            public MemoryFragment(boolean fRead, OffsetAwareRegistrationKey keyRemote, long lOffset, KeyedBufferSequence bufseq, Object receipt)
                {
                ++m_cFragProduced; // single threaded
                f_fRead     = fRead;
                m_keyRemote = keyRemote;
                m_lOffset   = lOffset;
                f_bufseqLocal = bufseq;
                f_oReceipt  = receipt;
                }

            // interface Fragment
            public boolean send(RemoteQueue rq) throws IOException
                {
                OffsetAwareRegistrationKey keyRemote = m_keyRemote;
                long lOffset = m_lOffset;
                // A fragment built before the remote keys arrived carries the bus-wide offset and
                // no key. The key and the key-relative offset are resolved on the first send and
                // stored, so a resend reuses them.
                if (keyRemote == null)
                    {
                    LongArray<OffsetAwareRegistrationKey> laKeyRemote = m_laKeyRemote;
                    m_keyRemote = keyRemote = laKeyRemote.floor(lOffset);
                    m_lOffset = lOffset -= keyRemote.getOffset();
                    }

                boolean fSent = f_fRead ? rq.read(keyRemote, lOffset, this, null, this, 2)
                                        : rq.write(keyRemote, lOffset, this, null, this, 2);

                // count reads and eagerly acknowledged writes as high priority completions
                if (fSent && (f_fRead || !f_fLazyAck))
                    {
                    m_cHighPriorityCompletions++; // single threaded
                    }

                return fSent;
                }

            public Object getReceipt()
                {
                return f_oReceipt;
                }

            public boolean isOrdered()
                {
                return true;
                }

            public void onCompletion(Exception e)
                {
                if (f_fRead)
                    {
                    // decrement outstanding completions and update (bytes/fragments) received; single threaded
                    --m_cHighPriorityCompletions;
                    // Only reads count bytes as received, since their data lands in the local
                    // buffers.
                    long cbFrags = getLength();
                    f_cbReceived.getAndAdd(cbFrags);
                    m_cbConnRecv += cbFrags;
                    m_cConnFragRecv++;
                    f_cFragReceived.incrementAndGet();
                    }
                else if (!f_fLazyAck)
                    {
                    m_cHighPriorityCompletions--;
                    }
                }

            // ---- interface BufferSequence -----------------------

            @Override
            public long getLength()
                {
                return f_bufseqLocal.getLength();
                }

            @Override
            public long getRequestLength()
                {
                // A read request is counted as 16 bytes whatever its length; a write counts its
                // payload.
                return f_fRead ? 16L : getLength();
                }

            // ---- interface KeyedBufferSequence -----------------------

            @Override
            public RegistrationKey getKey(int iBuffer)
                {
                return f_bufseqLocal.getKey(iBuffer);
                }

            @Override
            public RegistrationKey[] getKeys()
                {
                return f_bufseqLocal.getKeys();
                }

            @Override
            public void getKeys(int iBuffer, int cKeys, RegistrationKey[] aKeys, int iDest)
                {
                f_bufseqLocal.getKeys(iBuffer, cKeys, aKeys, iDest);
                }

            @Override
            public int getBufferCount()
                {
                return f_bufseqLocal.getBufferCount();
                }

            @Override
            public ByteBuffer getBuffer(int iBuffer)
                {
                return f_bufseqLocal.getBuffer(iBuffer);
                }

            @Override
            public ByteBuffer getUnsafeBuffer(int iBuffer)
                {
                return f_bufseqLocal.getUnsafeBuffer(iBuffer);
                }

            @Override
            public int getBufferPosition(int iBuffer)
                {
                return f_bufseqLocal.getBufferPosition(iBuffer);
                }

            @Override
            public int getBufferLimit(int iBuffer)
                {
                return f_bufseqLocal.getBufferLimit(iBuffer);
                }

            @Override
            public int getBufferLength(int iBuffer)
                {
                return f_bufseqLocal.getBufferLength(iBuffer);
                }

            @Override
            public ByteBuffer[] getBuffers()
                {
                return f_bufseqLocal.getBuffers();
                }

            @Override
            public void getBuffers(int iBuffer, int cBuffers, ByteBuffer[] aBufferDest, int iDest)
                {
                f_bufseqLocal.getBuffers(iBuffer, cBuffers, aBufferDest, iDest);
                }

            // ---- interface Receipt ------------------------------

            @Override
            public Event.Type getType()
                {
                return Event.Type.RECEIPT;
                }

            @Override
            public EndPoint getEndPoint()
                {
                return getPeer();
                }

            @Override
            public Object getContent()
                {
                return f_oReceipt;
                }

            // ---- interface Disposable ---------------------------

            @Override
            public Object dispose(boolean fTakeContent)
                {
                // the wrapped buffers are not disposed here; only report whether the content is taken
                return fTakeContent ? f_oReceipt : null;
                }

            @Override
            public void dispose()
                {
                // no-op
                }
            }


        // ----- inner class: SingleFragmentMemoryBundle ------------------

        /**
         * FragmentBundle for operations that are sent as a single fragment.
         */
        public class SingleFragmentMemoryBundle
                extends MemoryFragment
                implements FragmentBundle
            {
            /**
             * Construct a FragmentBundle consisting of a single fragment.
             *
             * @param fRead           true if this is a read operation
             * @param keyRemote       the remote key this operation operates on
             * @param lOffset         the offset to the base of the key
             * @param bufseq          the fragment buffer sequence
             * @param receipt         the fragment receipt
             */
            public SingleFragmentMemoryBundle(boolean fRead, OffsetAwareRegistrationKey keyRemote, long lOffset, KeyedBufferSequence bufseq, Object receipt)
                {
                super(fRead, keyRemote, lOffset, bufseq, receipt);
                }

            @Override
            public LightConnection getConnection()
                {
                return MemoryConnection.this;
                }

            @Override
            public int getFragmentCount()
                {
                return 1;
                }

            @Override
            public Fragment getFragment(int of)
                {
                return this;
                }

            @Override
            public void run()
                {
                getConnection().send((FragmentBundle) this);
                }
            }


        // ----- inner class: MultiFragmentMemoryBundle -------------------

        /**
         * MultiFragmentMemoryBundle splits a memory operation into smaller fragments.
         */
        public class MultiFragmentMemoryBundle
                implements FragmentBundle
            {
            /**
             * The child fragments.
             */
            protected final MemoryFragment[] f_aFragment;

            /**
             * The global length of this fragment bundle.
             */
            protected final long f_cb;

            /**
             * Create a fragment bundle out of a source BufferSequence.
             *
             * @param fRead             is a read operation
             * @param lOffset           the remote offset where the data shall be fetched/stored
             * @param bufseq            the keyed buffer sequence
             * @param receipt           the Receipt to respond with
             * @param bufseqCopyTo      in case we copied the bufseq to make it registered, we need to copy it back
             */
            public MultiFragmentMemoryBundle(boolean fRead, long lOffset, KeyedBufferSequence bufseq, Object receipt, BufferSequence bufseqCopyTo)
                {
                LongArray<OffsetAwareRegistrationKey> laKeyRemote = m_laKeyRemote;
                // Fragments are at most Context.MAX_RDMA_SIZE and a third of f_cbTxLimitConn, with
                // at most three buffers each. Remote keys are walked from the one holding lOffset;
                // before keys are known, an endless run of eight byte keys starting at lOffset
                // rounded down to eight is used, so offset 21 starts at 16.
                ByteBuffer[][] aaBufs = fragment(
                        bufseq,
                        Math.min(Context.MAX_RDMA_SIZE, f_cbTxLimitConn / 3), // lSize
                        3,
                        laKeyRemote == null || laKeyRemote.isEmpty() ? new EndlessKeyIterator(8, lOffset - lOffset % 8) : laKeyRemote.iterator(laKeyRemote.floorIndex(lOffset)),
                        lOffset, 0);
                MemoryFragment[] aFrag = new MemoryFragment[aaBufs.length];
                int cFrags = aaBufs.length;
                for (int i = 0, c = aFrag.length; i < c; ++i)
                    {
                    ByteBuffer[]          aBufs = aaBufs[i];
                    RegistrationKey keys[] = new RegistrationKey[aBufs.length];
                    for (int k = 0, ck = keys.length; k < ck; ++k)
                        {
                        // Each fragment holds its own buffers, so their local keys are looked up
                        // again.
                        keys[k] = getLocalKey(aBufs[k]);
                        }

                    KeyedBufferSequence bufseqFrag = new KeyedMultiBufferSequence(null, aBufs, null, keys);
                    long cbFrag = bufseqFrag.getLength();
                    // Without remote keys the fragment keeps the bus-wide offset and a null key,
                    // both resolved in MemoryFragment.send.
                    OffsetAwareRegistrationKey keyRemote = laKeyRemote == null ? null : laKeyRemote.floor(lOffset);
                    long lOffsetKey = keyRemote == null ? lOffset : lOffset - keyRemote.getOffset();

                    // all fragments except for the last one have a null receipt ...
                    aFrag[i] = i < c-1
                            ? new MemoryFragment(fRead, keyRemote, lOffsetKey, bufseqFrag, null)
                            : new MemoryFragment(fRead, keyRemote, lOffsetKey, bufseqFrag, receipt)
                                {
                                public void onCompletion(Exception e)
                                    {
                                    // The last fragment's completion copies a read's data from the
                                    // registered copy back into the caller's buffers and then
                                    // disposes the copy; for a write the copy is only counted and
                                    // disposed. cFrags is the number of fragments in the
                                    // operation.
                                    if (bufseqCopyTo != null)
                                        {
                                        // we need to copy back, as we shadowed this on entry
                                        if (f_fRead)
                                            {
                                            f_cCopyFragReceived.getAndAdd(cFrags);
                                            Buffers.copy(bufseq, bufseqCopyTo);
                                            }
                                        else
                                            {
                                            m_cFragCopied += cFrags;
                                            }
                                        // release the shadowed copy now
                                        bufseq.dispose();
                                        }
                                    super.onCompletion(e);
                                    }
                                };


                    // Advances the bus-wide offset by this fragment's length for the next
                    // fragment's key lookup.
                    lOffset += cbFrag;
                    }

                f_aFragment = aFrag;
                f_cb = bufseq.getLength();
                }

            @Override
            public LightConnection getConnection()
                {
                return MemoryConnection.this;
                }

            @Override
            public long getLength()
                {
                return f_cb;
                }

            @Override
            public int getFragmentCount()
                {
                return f_aFragment.length;
                }

            @Override
            public Fragment getFragment(int of)
                {
                return f_aFragment[of];
                }

            @Override
            public void run()
                {
                send(this);
                }
            }


        // ----- inner class: AtomicFragmentBundle ------------------------

        /**
         * AtomicFragmentBundle contains a required atomic operation (either a CAS or a XADD).
         */
        protected class AtomicFragmentBundle
                implements FragmentBundle, Fragment, Event
            {
            /**
             * Construct an immutable fragment bundle containing a CAS operation.
             *
             * @param lOffset          the fragment offset
             * @param lExpect          the value expected
             * @param lUpdate          the value to put if the expected value equals the current value
             * @param lResult          a reference to the output value
             * @param oReceipt         the receipt
             */
            AtomicFragmentBundle(long lOffset, long lExpect, long lUpdate, AtomicLong lResult, Object oReceipt)
                {
                ++m_cFragProduced; // single threaded
                f_fCAS      = true;
                f_lOffset   = lOffset;
                f_lExpect   = lExpect;
                f_lUpdate   = lUpdate;
                f_lResult   = lResult;
                f_oReceipt  = oReceipt;
                }

            /**
             * Construct an immutable fragment bundle containing a XADD operation.
             *
             * @param lOffset          the fragment offset
             * @param lAdd             the value to add
             * @param lResult          a reference to the output value
             * @param oReceipt         the receipt
             */
            AtomicFragmentBundle(long lOffset, long lAdd, AtomicLong lResult, Object oReceipt)
                {
                ++m_cFragProduced; // single threaded
                f_fCAS      = false;
                f_lOffset   = lOffset;
                f_lExpect   = 0;
                f_lUpdate   = lAdd;
                f_lResult   = lResult;
                f_oReceipt  = oReceipt;
                }

        // ----- FragmentBundle interface -----------------------------

            @Override
            public LightConnection getConnection()
                {
                return MemoryConnection.this;
                }

            @Override
            public long getLength()
                {
                // A CAS is counted as 24 bytes and an add as 16.
                return f_fCAS ? 24L : 16L;
                }

            @Override
            public long getRequestLength()
                {
                return getLength();
                }

            @Override
            public int getFragmentCount()
                {
                return 1; // we don't get this big
                }

            @Override
            public Fragment getFragment(int of)
                {
                return this; // there is only one
                }

            @Override
            public void run()
                {
                MemoryConnection.this.send((FragmentBundle) this);
                }

            @Override
            public boolean send(RemoteQueue rq) throws IOException
                {
                // The remote keys must be known by the time an atomic operation is sent; the
                // offset is made relative to the key that contains it.
                LongArray<OffsetAwareRegistrationKey> laKeys = m_laKeyRemote;
                OffsetAwareRegistrationKey keyRemote = laKeys.floor(f_lOffset);
                long lOffsetKey = f_lOffset - keyRemote.getOffset();
                boolean fSent = f_fCAS ? rq.compareAndSwap(keyRemote, lOffsetKey, f_lExpect, f_lUpdate, f_lResult, this, 2)
                                       : rq.getAndAdd(keyRemote, lOffsetKey, f_lUpdate, f_lResult, this, 2);
                if (fSent)
                    {
                    m_cHighPriorityCompletions++; // single threaded
                    }
                return fSent;
                }

        // ----- Completion interface ---------------------------------

            @Override
            public Object getReceipt()
                {
                return f_oReceipt;
                }

            @Override
            public boolean isOrdered()
                {
                return true;
                }

            @Override
            public void onCompletion(Exception e)
                {
                // Every atomic completion counts one eight byte word as received.
                --m_cHighPriorityCompletions;

                // update bandwidth counters; single threaded
                f_cbReceived.getAndAdd(Long.BYTES);
                m_cbConnRecv += Long.BYTES;
                m_cConnFragRecv++;
                f_cFragReceived.incrementAndGet();

                // After a failed CAS, or a failed add with a nonzero delta, it is unknown whether
                // the remote word changed, so the connection is shut down. An add of zero only
                // reads the word and may fail without that.
                if (e != null && (f_fCAS || f_lUpdate != 0))
                    {
                    // we have a non-deterministic condition and need to terminate the connection
                    getLogger().log(Level.FINE, "{0} terminating failover with {1} do to pending atomic operation",
                            new Object[]{getLocalEndPoint(), getPeer()});
                    scheduleShutdown(new IOException("non-deterministic atomic result", e), false, null);
                    }
                }

        // ---- Receipt interface -------------------------------------

            @Override
            public Type getType()
                {
                return Type.RECEIPT;
                }

            @Override
            public EndPoint getEndPoint()
                {
                return getPeer();
                }

            @Override
            public Object getContent()
                {
                return f_oReceipt;
                }

        // ---- Disposable interface ----------------------------------

            @Override
            public Object dispose(boolean fTakeContent)
                {
                return fTakeContent ? f_oReceipt : null;
                }

            @Override
            public void dispose()
                {
                // no-op
                }

            /**
             * The value to compare in case of an atomic compare and swap.
             */
            protected final long f_lExpect;

            /**
             * The value to set in case of an atomic compare and swap, or to apply to the existing value in case of an
             * atomic add.
             */
            protected final long f_lUpdate;

            /**
             * The result of the operation.
             */
            protected final AtomicLong f_lResult;

            /**
             * The offset of the value to CAS or XADD.
             */
            protected final long f_lOffset;

            /**
             * The flag that distinguishes between a CAS and an XADD operation.
             */
            protected final boolean f_fCAS;

            /**
             * The receipt for this operation.
             */
            protected final Object f_oReceipt;
            }


        // ----- data members ---------------------------------------------

        /**
         * The capacity of the remote side
         */
        protected long m_cbRemote = -1L;

        /**
         * The header for application signal fragments.
         */
        protected final ByteBuffer f_bufHeaderAppSignal = allocateHeader();

        /**
         * The remote registration keys, indexed by offset.
         */
        protected volatile LongArray<OffsetAwareRegistrationKey> m_laKeyRemote;
        }

    // ----- AbstractLightBus methods ---------------------------------------

    @Override
    protected FragmentCollector instantiateFragmentCollector()
        {
        return new MemoryFragmentCollector();
        }

    // ----- inner class: MemoryFragmentCollector ---------------------------

    /**
     * MemoryFragmentCollector is responsible for converting a stream of BufferSequences into a dispatch of an Event to
     * the callback.
     */
    protected class MemoryFragmentCollector
            extends FragmentCollector
        {
        protected MemoryFragmentCollector()
            {
            super();
            }

        @Override
        public void add(BufferSequenceInputStream inHdr, BufferSequence bufseq)
            {
            long cbFrag = bufseq.getLength();

            // bandwidth counters
            f_cbReceived.addAndGet(cbFrag);
            f_cFragReceived.incrementAndGet();

        // ----- read header ---------------------------------------

            byte bType;
            byte bConSeq;
            long lPeer;
            try
                {
                lPeer   = inHdr.readLong();
                bConSeq = inHdr.readByte();
                bType   = inHdr.readByte();
                }
            catch (IOException e)
                {
                // The payload is disposed before failing, since no connection will take it.
                bufseq.dispose();
                throw new IllegalStateException(e);
                }

            MemoryConnection conn = (MemoryConnection) f_laPeers.get(lPeer);
            if (conn == null)
                {
                // Fragments naming an unknown peer id go to onUnknownPeer.
                onUnknownPeer(bufseq);
                return;
                }

            // bandwidth counters
            conn.m_cConnFragRecv++;
            conn.m_cbConnRecv += cbFrag;

            // now that we know who we are talking to, dispatch the fragment
            try
                {
                // Sync fragments are handled before the sequence checks, so they are accepted
                // under any connection sequence.
                if (bType == 3) // sync fragment
                    {
                    m_fTxFlushRequired |= conn.onSync(inHdr, bufseq, bConSeq);
                    }
                else if (bConSeq != conn.m_bSeqConnIn)
                    {
                    conn.onOutOfOrderFragment(bufseq, bType, bConSeq);
                    }
                else if (conn.m_cFragAppDrop > 0)
                    {
                    conn.onDuplicateFragment(bufseq);
                    }
                else
                    {
                    switch (bType)
                        {
                        case HEADER_TYPE_APP_SIGNAL:
                            {
                            conn.m_cFragAppReceived++;

                            // The signal value is read from the header before the payload is
                            // disposed.
                            long lSignal = inHdr.readLong();
                            bufseq.dispose();
                            emitEvent(new SignalEvent(conn.getPeer(), lSignal));
                            break;
                            }

                        default:
                            throw new IllegalStateException("unknown fragment type " + bType);
                        }
                    }
                }
            catch (Exception e)
                {
                // Any failure while dispatching shuts down that one connection.
                conn.scheduleShutdown(e, false, null);
                }
            }
        }


    // ----- inner class: OffsetAwareRegistrationKey ------------------------

    /**
     * A OffsetAwareRegistrationKey is a RegistrationKey which is aware of the offset into this key.
     */
    protected static class OffsetAwareRegistrationKey
            extends RegistrationKey
        {
        public OffsetAwareRegistrationKey(ByteBuffer bufKey, long rva, long cb, long offset)
            {
            super(bufKey, rva, cb);
            // The offset is where this registration starts within the peer's combined memory.
            f_lOffset = offset;
            }

        /**
         * Return the offset within the mapped memory region for this registration.
         *
         * @return  the offset of the registration
         */
        public long getOffset()
            {
            return f_lOffset;
            }

        /**
         * The offset of the registration.
         */
        protected final long f_lOffset;
        }


     // ----- inner class: EndlessKeyIterator -------------------------------

    /**
     * This iterator represents an endless list of empty keys.
     */
    protected static class EndlessKeyIterator
            extends RegistrationKey
            implements LongArray.Iterator<RegistrationKey>
        {
        public EndlessKeyIterator(int cbSize, long i)
            {
            super(Buffers.getEmptyDirectBuffer(), 0, cbSize);
            // Starts one step back so the first next() lands on i; with a size of 8 and i of 16
            // the indexes are 16, 24, 32 and so on. The same instance is returned every time.
            m_i = i - cbSize;
            }

        // interface LongArray.Iterator
        public boolean hasNext()
            {
            return true;
            }

        // interface LongArray.Iterator
        public RegistrationKey next()
            {
            m_i += getCapacity();
            return this;
            }

        // interface LongArray.Iterator
        public long getIndex()
            {
            return m_i;
            }

        // interface LongArray.Iterator
        public RegistrationKey getValue()
            {
            return this;
            }

        // interface LongArray.Iterator
        public RegistrationKey setValue(RegistrationKey oValue)
            {
            throw new UnsupportedOperationException();
            }

        // interface LongArray.Iterator
        public void remove()
            {
            throw new UnsupportedOperationException();
            }

        protected long m_i;
        }


    // ----- data members ---------------------------------------------------

    /**
     * The total byte count of the local buffer sequence.
     */
    protected long m_cbLocal;

    /**
     * The local buffer sequence hosted by this bus.
     */
    protected BufferSequence m_bufferSequenceLocal;

    /**
     * True if the local buffer sequence was allocated by this bus.
     */
    protected boolean m_fBusAllocated;

    /**
     * The registration keys of the local buffers, indexed by buffer address.
     */
    protected LongArray<RegistrationKey> m_laKeysLocal;

    /**
     * The serialized local registration keys sent to peers.
     */
    protected ByteBuffer m_bufKeys;

    /**
     * The receiver used for registering the local buffers.
     */
    protected LightBusDriver.Receiver m_receiverRdma;


    // ----- constants ------------------------------------------------------

    /**
     * The "application signal" fragment type header.
     */
    protected static final byte HEADER_TYPE_APP_SIGNAL = 0;

    /**
     * The endpoint query parameter naming the hosted memory capacity.
     */
    private static final String CAPACITY = "capacity";
    }
