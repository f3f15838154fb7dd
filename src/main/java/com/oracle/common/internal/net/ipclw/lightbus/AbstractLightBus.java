package com.oracle.common.internal.net.ipclw.lightbus;

import com.oracle.common.base.Collector;
import com.oracle.common.base.Continuation;
import com.oracle.common.base.Holder;
import com.oracle.common.base.SimpleHolder;
import com.oracle.common.collections.ConcurrentLinkedQueue;
import com.oracle.common.collections.CopyOnWriteLongArray;
import com.oracle.common.collections.LongArray;
import com.oracle.common.internal.continuations.AbstractContinuationFrame;
import com.oracle.common.internal.net.ipclw.mql.Context;
import com.oracle.common.internal.net.ipclw.mql.KeyRegistry;
import com.oracle.common.internal.net.ipclw.mql.KeyedBufferSequence;
import com.oracle.common.internal.net.ipclw.mql.MQLException;
import com.oracle.common.internal.net.ipclw.mql.MultiInterfaceKeyRegistry;
import com.oracle.common.internal.net.ipclw.mql.RegistrationKey;
import com.oracle.common.internal.net.ipclw.mql.RemoteQueue;
import com.oracle.common.internal.net.socketbus.AbstractSocketBus;
import com.oracle.common.io.BufferManager;
import com.oracle.common.io.BufferSequence;
import com.oracle.common.io.BufferSequenceInputStream;
import com.oracle.common.io.Buffers;
import com.oracle.common.io.SingleBufferSequence;
import com.oracle.common.net.InetSocketAddress32;
import com.oracle.common.net.SelectionService;
import com.oracle.common.net.exabus.EndPoint;
import com.oracle.common.net.exabus.Event;
import com.oracle.common.net.exabus.util.PollingEventCollector;
import com.oracle.common.net.exabus.util.SimpleEvent;
import com.oracle.common.net.exabus.util.UrlEndPoint;
import com.oracle.common.util.Bandwidth;
import com.oracle.common.util.Duration;
import com.oracle.common.util.MemorySize;
import com.oracle.common.util.Threads;

import java.io.IOException;
import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An abstract super class for implementing a light-weight MessageBus protocol.
 */
public abstract class AbstractLightBus
        extends AbstractSocketBus
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct the LightBus.
     *
     * @param driver  the driver
     * @param pointEP  the LightBus endpoint for the local host
     *
     * @throws IOException if the transmit context cannot be opened
     */
    protected AbstractLightBus(LightBusDriver driver, UrlEndPoint pointEP)
            throws IOException
        {
        super(driver.f_driverSocket, pointEP);

        Context.Dependencies dependencies = driver.getDependencies().getMqlDependencies();
        Context.DefaultDependencies depsCtx = new Context.DefaultDependencies(dependencies)
                .setInetAddress(((InetSocketAddress32) pointEP.getAddress()).getAddress());
        driver.configureContext(depsCtx);

        BufferManager mgr = depsCtx.getBufferManager();
        // Keys are used only when one of the three low context flag bits is set. A manager serving
        // several interfaces supplies the registry for this bus's address; otherwise the manager
        // itself must be a KeyRegistry.
        KeyRegistry keyCtx = (depsCtx.getFlags() & 7) == 0 ? null :
                mgr instanceof MultiInterfaceKeyRegistry
                ? ((MultiInterfaceKeyRegistry) mgr).getRegistry(depsCtx.getInetAddress())
                : (KeyRegistry) mgr;

        f_mgr = mgr;
        f_regKey = keyCtx;
        f_driver = driver;
        f_ctxTx = new Context(depsCtx);
        f_nFlags = depsCtx.getFlags();

        final int cMicrosBusyFlush = driver.getDependencies().getBusyFlushMicros();
        f_cMicrosBusyFlush = cMicrosBusyFlush;
        f_cMicrosBusyBackgroundFlush = driver.getDependencies().getBusyBackgroundFlushMicros();
        f_cMillisAutoFlush = (int) driver.getDependencies().getAutoFlushIntervalMillis();
        f_cbAutoFlush = driver.getDependencies().getAutoFlushByteThreshold();
        long cFragTxLimit = f_ctxTx.getDependencies().getMaximumOutstandingMessageCount();
        f_cFragTxLimit = cFragTxLimit;
        // Auto-flush at two thirds of the outstanding-fragment limit, using long arithmetic: 1000
        // gives 666.
        f_cFragAutoFlush = cFragTxLimit * 2/3;

        int cbTxLimit = f_ctxTx.getDependencies().getMaximumWriteSpaceBytes();
        // A configured limit of 0 means no byte limit.
        f_cbTxLimit = cbTxLimit == 0 ? Integer.MAX_VALUE : cbTxLimit;
        // One connection may use an eighth of the bus byte limit, but never less than one
        // maximum-size message. A 16 MB limit with 64 KB messages gives 2 MB.
        f_cbTxLimitConn = Math.max(f_ctxTx.getDependencies().getMaximumMessageSizeBytes(), (cbTxLimit == 0? Integer.MAX_VALUE : cbTxLimit) / 8);
        f_cAckPollLimit = driver.getDependencies().getAckPollLimit();
        f_fLazyAck = driver.getDependencies().isLazyAckEnabled();

        Context ctxTx = f_ctxTx;
        // The context must be open before the wakeup buffer and selector callback are set on it.
        ctxTx.open();

        // Maintain wakeup buffer for the life of the context
        ctxTx.setWakeupBuffer(f_bufTxWakeup);

        // Establish the initial selectable channel for the context
        // This requires an initial busy-await before we can grab the channel
        // rather than simply calling await(-1)
        final Holder<SelectableChannel> holderChan = new SimpleHolder<SelectableChannel>();
        // The context reports its channel only through the selector callback during an await. A
        // zero-length await with a capturing callback obtains the channel used to schedule
        // transmit tasks.
        ctxTx.setSelectorCallback(new Context.SelectorCallback()
            {
            public void onInterest(SelectableChannel chan, int nOps) throws IOException
                {
                holderChan.set(chan);
                }
            });
        ctxTx.await(0,0);
        f_ctxTxChan = holderChan.get();
        // Removing the callback stops interest reports until BacklogTransmitter installs itself.
        ctxTx.setSelectorCallback(null);
        ctxTx.await(0,0);
        }


    // ----- AbstractSocketBus methods --------------------------------------
    @Override
    protected short getMaximumProtocolVersion()
        {
        return 0;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isInterrupted()
        {
        return false;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
        {
        // capture the values of the last description
        long cSentLast             = m_cFragSentLast;
        long cSendForegroundLast   = m_cSendForegroundLast;
        long cSendBackgroundLast   = m_cSendBackgroundLast;
        long cAckForegroundLast    = m_cAckForegroundLast;
        long cAckBackgroundLast    = m_cAckBackgroundLast;
        long cAckSystemLast        = m_cAckSystemLast;
        long cMicroTxSpinLast      = m_cMicroTxSpinLast;
        long cFragCopiedLast       = m_cFragCopiedLast;
        long cFragProducedLast     = m_cFragProducedLast;
        long cbSentLast            = m_cbSentLast;
        long cFragRecveivedLast    = m_cFragRecveivedLast;
        long cbReceivedLast        = m_cbRecveivedLast;
        long cCopyFragReceivedLast = m_cCopyFragReceivedLast;
        long cAwaitSystemLast      = m_cAwaitSystemLast;
        long cAwaitUserLast        = m_cAwaitUserLast;
        long cFragTxRetryLast      = m_cFragTxRetryLast;
        long cFragTxNoRxSpaceLast  = m_cFragTxNoRxSpaceLast;
        long cFragTxNoTxSpaceLast  = m_cFragTxNoTxSpaceLast;
        long cFragTxNotEmptyLast   = m_cFragTxNotEmptyLast;

        // capture the current values
        long cSent             = m_cFragSent;
        long cSendForeground   = m_cSendForeground;
        long cSendBackground   = m_cSendBackground;
        long cAckForeground    = m_cAckForeground;
        long cAckBackground    = m_cAckBackground;
        long cAckSystem        = m_cAckSystem;
        long cFragCopied       = m_cFragCopied;
        long cFragProduced     = m_cFragProduced;
        long cMicroTxSpin      = f_ctxTx.getBusyWaitMicros();
        long cbSent            = m_cbSent;
        long cFragRecveived    = f_cFragReceived.get();
        long cbReceived        = f_cbReceived.get();
        long cCopyFragReceived = f_cCopyFragReceived.get();
        long cAwaitSystem      = m_cAwaitSystem;
        long cAwaitUser        = m_cAwaitUser;
        long cFragTxRetry      = m_cFragTxRetry;
        long cFragTxNoRxSpace  = m_cFragTxNoRxSpace;
        long cFragTxNoTxSpace  = m_cFragTxNoTxSpace;
        long cFragTxNotEmpty   = m_cFragTxNotEmpty;
        long ldtNow            = System.currentTimeMillis();
        // A floor of 1 ms avoids dividing by zero when described twice within one millisecond.
        long cMillis           = Math.max(1L, ldtNow - m_ldtLast);

        // remember the current values for the next description
        m_cFragSentLast         = cSent;
        m_cSendForegroundLast   = cSendForeground;
        m_cSendBackgroundLast   = cSendBackground;
        m_cAckForegroundLast    = cAckForeground;
        m_cAckBackgroundLast    = cAckBackground;
        m_cAckSystemLast        = cAckSystem;
        m_cMicroTxSpinLast      = cMicroTxSpin;
        m_cFragCopiedLast       = cFragCopied;
        m_cFragProducedLast     = cFragProduced;
        m_cbSentLast            = cbSent;
        m_cFragRecveivedLast    = cFragRecveived;
        m_cbRecveivedLast       = cbReceived;
        m_cCopyFragReceivedLast = cCopyFragReceived;
        m_cAwaitSystemLast      = cAwaitSystem;
        m_cAwaitUserLast        = cAwaitUser;
        m_cFragTxRetryLast      = cFragTxRetry;
        m_cFragTxNoRxSpaceLast  = cFragTxNoRxSpace;
        m_cFragTxNoTxSpaceLast  = cFragTxNoTxSpace;
        m_cFragTxNotEmptyLast   = cFragTxNotEmpty;
        m_ldtLast               = ldtNow;

        // compute the deltas
        cSent             -= cSentLast;
        cSendForeground   -= cSendForegroundLast;
        cSendBackground   -= cSendBackgroundLast;
        cAckForeground    -= cAckForegroundLast;
        cAckBackground    -= cAckBackgroundLast;
        cAckSystem        -= cAckSystemLast;
        cMicroTxSpin      -= cMicroTxSpinLast;
        cFragProduced     -= cFragProducedLast;
        cFragCopied       -= cFragCopiedLast;
        cbSent            -= cbSentLast;
        cFragRecveived    -= cFragRecveivedLast;
        cbReceived        -= cbReceivedLast;
        cCopyFragReceived -= cCopyFragReceivedLast;
        cAwaitSystem      -= cAwaitSystemLast;
        cAwaitUser        -= cAwaitUserLast;
        cFragTxRetry      -= cFragTxRetryLast;
        cFragTxNoRxSpace  -= cFragTxNoRxSpaceLast;
        cFragTxNoTxSpace  -= cFragTxNoTxSpaceLast;
        cFragTxNotEmpty   -= cFragTxNotEmptyLast;

        long cAckTotal      = cAckForeground + cAckBackground;
        long cAwaitTotal    = cAwaitUser + cAwaitSystem;
        // Every send attempt ends as a send or as one of the four refusals. The pending
        // percentages below are shares of this total.
        long cFragTxAttempt = cFragTxRetry + cFragTxNoRxSpace + cFragTxNoTxSpace + cFragTxNotEmpty + cSent;

        // Rates are delta * 1000 / ms: 5000 fragments in 2500 ms is 2000 frag/s. zcopy is the
        // share of fragments not copied.
        return super.getDescription() + ", " + f_driver + ", tx" + f_ctxTx +
            ", txRate(" + cSent * 1000L / cMillis + "frag/s, " + new Bandwidth(cbSent * 1000L / cMillis, Bandwidth.Rate.BYTES) + ")" +
            ", rxRate(" + cFragRecveived * 1000L / cMillis + "frag/s, " + new Bandwidth(cbReceived * 1000L / cMillis, Bandwidth.Rate.BYTES) + ")" +
            ", zcopyBus(tx=" + LightBusDriver.percentage(cFragProduced - cFragCopied, cFragProduced) +
            ", rx=" + LightBusDriver.percentage(cFragRecveived - cCopyFragReceived, cFragRecveived) + ")" +
            ", busyFlush(cpu=" + LightBusDriver.percentage(cMicroTxSpin, cMillis * 1000L) + ")" +
            ", buffered(" + new MemorySize(f_cbBuffered.get()) + "/" + f_cFragBuffered +
            ", pending(ack=" + LightBusDriver.percentage(cFragTxNoTxSpace, cFragTxAttempt) +
            ", credit=" + LightBusDriver.percentage(cFragTxNoRxSpace, cFragTxAttempt) +
            ", backlog=" + LightBusDriver.percentage(cFragTxNotEmpty, cFragTxAttempt) +
            ", retry=" + LightBusDriver.percentage(cFragTxRetry, cFragTxAttempt) + "))" +
            ", outstanding=" + new MemorySize(m_cbOutstanding) + "/" + m_cFragOutstanding +
            ", foreground(sends=" + LightBusDriver.percentage(cSendForeground, cSent) +
            ", acks=" + LightBusDriver.percentage(cAckForeground, cAckTotal) + ")" +
            ", userspace(acks=" + LightBusDriver.percentage(cAckTotal - cAckSystem, cAckTotal) +
            ", awaits=" + LightBusDriver.percentage(cAwaitUser, cAwaitTotal) + ")" +
            ", system(awaits=" + cAwaitSystem * 1000L / cMillis + "/s" +
            ", last=" + new Duration(ldtNow - m_ldtOSAwaitLast, Duration.Magnitude.MILLI) + ")" +
            ", acks/await=" + String.format("%.2f", Double.valueOf((double) cAckTotal / Math.max(1L, cAwaitTotal)));
        }

    // ----- LightBusSPI methods --------------------------------------------

    /**
     * Queue a fragment bundle for transmission, flushing if the buffered
     * amount exceeds the auto-flush thresholds.
     *
     * @param bundle  the bundle to transmit
     */
    protected void addTxBundle(FragmentBundle bundle)
        {
        LightConnection conn = (LightConnection) bundle.getConnection();
        long cbMsg = bundle.getLength();
        int cFragMsg = bundle.getFragmentCount();
        // The read lock spans only the validity check and the enqueue, pairing with the write lock
        // held in doRelease.
        Lock lockRead = f_lockReadConnection;
        lockRead.lock();
        try
            {
            conn.ensureValid();
            f_queueTxTask.add(bundle);
            }
        finally
            {
            lockRead.unlock();
            }
        // Counted as buffered until a send moves the bytes to outstanding. The counts are updated
        // outside the lock.
        long cbBuffered = f_cbBuffered.addAndGet(cbMsg);
        long cFragBuffered = f_cFragBuffered.addAndGet(cFragMsg);
        // Crossing either threshold triggers a single non-explicit flush attempt.
        if(cbBuffered > f_cbAutoFlush || cFragBuffered > f_cFragAutoFlush)
            {
            evaluateGlobalBacklog(cbBuffered);
            flush(false);
            }
        }

    /**
     * Evaluate the global backlog, emitting an excessive backlog event if appropriate.
     *
     * @param cbBacklog  the total bytes waiting to be sent
     */
    protected void evaluateGlobalBacklog(long cbBacklog)
        {
        // Hysteresis: the global backlog becomes excessive above 3x the transmit limit and normal
        // again below 1x. With a 1 MB limit that means above 3 MB and below 1 MB.
        if(f_fBacklogGlobal.get())
            {
            final int cbTxLimit = f_cbTxLimit;
            if(cbBacklog < cbTxLimit)
                {
                // The argument only gates the check. The live count is tested again under the
                // monitor, and the CAS ensures only one event per transition.
                synchronized(f_fBacklogGlobal)
                    {
                    if(f_cbBuffered.get() < cbTxLimit && f_fBacklogGlobal.compareAndSet(true, false))
                        {
                        emitEvent(new SimpleEvent(Event.Type.BACKLOG_NORMAL, null, null));
                        }
                    }
                }
            }
        else
            {
            final int cbTxLimit3x = f_cbTxLimit * 3;
            if(cbBacklog > cbTxLimit3x)
                {
                synchronized(f_fBacklogGlobal)
                    {
                    if(f_cbBuffered.get() > cbTxLimit3x && f_fBacklogGlobal.compareAndSet(false, true))
                        {
                        emitEvent(new SimpleEvent(Event.Type.BACKLOG_EXCESSIVE, null, null));
                        }
                    }
                }
            }
        }

    /**
     * Produce an nested buffer array suitable for fragmenting to a remote peer
     * using the underlying socket provider.
     *
     * @param bufseq            the message buffer sequence
     * @param cbLimitFrag       the maximum number of bytes per fragment
     * @param cBufLimit         the maximum number of buffers per fragment
     * @param iterKeyRemote     the registration key iterator for the remote host,
     *                          or null if nor registration is required
     * @param lOffsetRemote     the starting offset within the remote buffer
     * @param cBufHeaderColasce the buffers to combine to the head of the buffer sequence
     *                          to reside in the same fragment
     *
     * @return the fragmented nested buffer array
     */
    protected ByteBuffer[][] fragment(BufferSequence bufseq, int cbLimitFrag, int cBufLimit, LongArray.Iterator<? extends RegistrationKey> iterKeyRemote, long lOffsetRemote, int cBufHeaderColasce)
        {
        // Splits the sequence into fragments that each hold at most cbLimitFrag bytes and at most
        // cBufLimit buffers, and never cross the end of a remote key's capacity. The sequence must
        // hold at least one buffer, since buffer 0 is read without a check.
        int              cBuff        = bufseq.getBufferCount();
        ArrayList<ByteBuffer[]> listFrag     = new ArrayList<ByteBuffer[]>();
        ArrayList<ByteBuffer>   listBuff     = new ArrayList<ByteBuffer>();
        int              iBuf         = 0;
        ByteBuffer buf          = bufseq.getBuffer(iBuf++);
        int              cbBuf        = buf.remaining();
        int              cbFrag       = 0;
        int              cBufFrag     = 0;
        RegistrationKey key;
        long             cbKey;
        long             cbLimitOp;

        if (iterKeyRemote == null)
            {
            key = null;
            // With no key, cbKey is never decremented, so the cbKey == 0 test below can never end
            // a fragment.
            cbKey = Integer.MAX_VALUE;
            cbLimitOp = cbLimitFrag;
            }
        else
            {
            key       = iterKeyRemote.next();
            // Room left in the first remote key, taking the iterator index as the key's starting
            // offset. For example, a key at 4096 with capacity 8192 and lOffsetRemote 6000 leaves
            // 8192 - 1904 = 6288 bytes.
            cbKey     = key.getCapacity() - (lOffsetRemote - iterKeyRemote.getIndex());
            cbLimitOp = Math.min(cbLimitFrag, cbKey);
            }

        for (;;)
            {
            if (cbFrag + cbBuf <= cbLimitOp)
                {
                listBuff.add(buf);
                cbFrag += cbBuf;
                ++cBufFrag;
                if (key != null)
                    {
                    cbKey -= cbBuf;
                    }

                if (iBuf == cBuff)
                    {
                    // last buffer
                    listFrag.add(listBuff.toArray(new ByteBuffer[cBufFrag]));
                    break;
                    }

                // The head buffers being coalesced do not count toward cBufLimit. With 2 coalesced
                // buffers and a limit of 4, the first fragment may hold 6 buffers.
                if (cbFrag == cbLimitOp || cBufFrag - cBufHeaderColasce == cBufLimit || cbKey == 0)
                    {
                    // flush the fragment
                    listFrag.add(listBuff.toArray(new ByteBuffer[cBufFrag]));
                    listBuff.clear(); // don't collect garbage :-)

                    if (key != null)
                        {
                        if (cbKey == 0)
                            {
                            // The current key is full, so the next fragment starts at offset 0 of
                            // the next key and gets that key's whole capacity.
                            key   = iterKeyRemote.next();
                            cbKey = key.getCapacity();
                            }

                        cbLimitOp = Math.min(cbLimitFrag, cbKey);
                        }

                    cBufFrag = cbFrag = 0;
                    // Coalescing applies to the first fragment only.
                    cBufHeaderColasce = 0;
                    }

                buf   = bufseq.getBuffer(iBuf++);
                cbBuf = buf.remaining();
                }
            else
                {
                // produce a slice covering the remainder of the current fragment
                ByteBuffer bufSlice = buf.duplicate();
                // Take exactly the bytes that still fit. cbFrag is always below cbLimitOp here,
                // because a fragment that reached the limit was flushed in the branch above.
                bufSlice.limit(bufSlice.position() + (int) cbLimitOp - cbFrag);
                listBuff.add(bufSlice);
                cbBuf     = bufSlice.remaining();
                cbFrag   += cbBuf;
                ++cBufFrag;

                // flush the fragment
                listFrag.add(listBuff.toArray(new ByteBuffer[cBufFrag]));
                listBuff.clear(); // don't collect garbage :-)

                if (key != null)
                    {
                    cbKey -= cbBuf;
                    if (cbKey == 0)
                        {
                        key   = iterKeyRemote.next();
                        cbKey = key.getCapacity();
                        }

                    cbLimitOp = Math.min(cbLimitFrag, cbKey);
                    }

                cbFrag = cBufFrag = 0;
                // Step past the sliced bytes. The next pass offers the rest of this same buffer to
                // the new fragment, so one large buffer can span several fragments.
                buf.position(buf.position() + cbBuf);
                cbBuf = buf.remaining();
                }
            }

        return listFrag.toArray(new ByteBuffer[listFrag.size()][]);
        }


    // ----- MessageBusSPI methods ------------------------------------------

    /**
     * {@inheritDoc}
     */
    protected UrlEndPoint verifyEndPoint(EndPoint peer)
        {
        LightBusDriver driver = f_driver;
        return driver.verifyPeer(super.verifyEndPoint(peer));
        }

    /**
     * Handle a message which arrived from a peer without a connection.
     *
     * @param bufseq  the received message
     */
    protected void onUnknownPeer(BufferSequence bufseq)
        {
        long lIdDst;
        try
            {
            // The first 8 header bytes are the destination id.
            lIdDst = new BufferSequenceInputStream(bufseq).readLong();
            }
        catch (IOException e)
            {
            // A message shorter than 8 bytes cannot be read here.
            throw new IllegalStateException();
            }

        // A message addressed to this bus with no connection is late traffic from a dropped peer
        // and is discarded quietly. Any other destination counts as corruption: the message is
        // logged, disposed and rejected.
        if (lIdDst == getId((UrlEndPoint) getLocalEndPoint()))
            {
            getLogger().log(Level.FINE, "discarding message from unknown or recently disconnected peer; content {0}",
                    new Object[] {Buffers.toString(bufseq)});
            bufseq.dispose();
            return;
            }

        // the message was not addressed to this bus
        getLogger().log(Level.SEVERE, "discarding corrupted message from unknown peer; content {0}",
                new Object[] {Buffers.toString(bufseq)});
        bufseq.dispose();
        throw new IllegalStateException();
        }

    /**
     * {@inheritDoc}
     */
    protected void onOpen()
        {
        super.onOpen();

        UrlEndPoint pointThis = (UrlEndPoint) getLocalEndPoint();

        // register this with the driver for receiving messages
        f_driver.registerFragmentCollector(getId(pointThis), instantiateFragmentCollector());

        // Registration above routes inbound messages for this bus's id to its collector.
        getLogger().log(makeRecord(Level.FINE, "{0} opened {1}", getLocalEndPoint(), f_ctxTx));

        // bind a polling event collector to a receiver
        Collector<Event> collector = getEventCollector();
        if (collector instanceof PollingEventCollector)
            {
            try
                {
                getLogger().log(Level.FINE, "{0} binding to PollingEventCollector {1}",
                        new Object[] {pointThis, collector.getClass().getName()});
                LightBusDriver.Receiver receiver =
                        f_driver.makeReceiver(((InetSocketAddress32) pointThis.getAddress()).getAddress(), -1);
                // Kept so onClose can close it.
                m_receiverPolling = receiver;
                ((PollingEventCollector) collector).bind(receiver);
                }
            catch (IOException e)
                {
                throw new IllegalStateException(e);
                }
            }

        // Periodic background run. process(true) allows listening and health checks, and the
        // finally reschedules even after an exception.
        scheduleTxTask(new Runnable()
            {
            @Override
            public void run()
                {
                try {f_taskTx.process(true);}
                finally {scheduleTxTask(this, f_cMillisAutoFlush);}
                }
            }, f_cMillisAutoFlush);

        // log stats, if appropriate
        final long cMillisStats = f_driver.getDependencies().getStatisticsLoggingIntervalMillis();
        if (cMillisStats > 0)
            {
            scheduleTxTask(new Runnable()
                {
                @Override
                public void run()
                    {
                    // Rescheduled before logging, so a logging failure does not end the cycle.
                    scheduleTxTask(this, cMillisStats);
                    getLogger().log(Level.INFO, AbstractLightBus.this.toString() + ", " + f_mgr);
                    }
                }, cMillisStats);
            }
        }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose()
        {
        try
            {
            // remove receiver for this endpoint
            f_driver.registerFragmentCollector(getId((UrlEndPoint) getLocalEndPoint()), null);

            // Set only when a polling collector was bound in onOpen.
            if (m_receiverPolling != null)
                {
                m_receiverPolling.close();
                }

            // close the context
            f_queueTxTask.add(new Runnable()
                {
                public void run()
                    {
                    try
                        {
                        // Closing runs as a transmit task, after tasks already queued and under
                        // the transmit lock. The base close runs even if this fails.
                        f_ctxTx.close();
                        }
                    catch (IOException e) {}
                    finally
                        {
                        AbstractLightBus.super.onClose();
                        }
                    }
                });
            // Make the queued close run without waiting for the next auto-flush.
            scheduleUnsafeTask(f_taskTx.FLUSH, 0);
            }
        catch (Exception e)
            {
            getLogger().log(makeExceptionRecord(Level.WARNING, e, "while closing context"));
            }
        }


    // ----- internal methods -----------------------------------------------

    /**
     * Explicitly flush pending messages.
     */
    public void flush()
        {
        flush(true);
        }

    /**
     * Produce an id for the given endpoint.
     *
     * @param point the endpoint
     *
     * @return an id for the endpoint
     */
    protected long getId(UrlEndPoint point)
        {
        // Only IPv4 endpoints are accepted. Inet4Address.hashCode is the address as an int.
        InetSocketAddress32 addr  = (InetSocketAddress32) point.getAddress();
        long                nIp   = ((Inet4Address) addr.getAddress()).hashCode();
        long                nPort = addr.getPort();

        return (nIp << 32) | (0xFFFFFFFFL & nPort);
        }

    /**
     * Explicitly flush pending messages.
     *
     * @param fExplicit  indicates whether the pending messages should be flushed
     *                   synchronously.
     */
    protected void flush(boolean fExplicit)
        {
        boolean fAgain;
        // Only an explicit flush may busy-wait and loop. An implicit flush from addTxBundle makes
        // one attempt and leaves the rest to the background task.
        int     cMicroFlush      = fExplicit ? f_cMicrosBusyFlush : 0;
        // The spin budget is measured on the context's cumulative busy-wait counter, not on wall
        // time. The loop below stops retrying once this much spinning has been spent.
        long    ldtMicrosSpinEnd = f_ctxTx.getBusyWaitMicros() + cMicroFlush;
        do
            {
            fAgain           = false;

            switch (f_lockTx.get())
                {
                case TX_UNLOCKED:
                    // The transmit lock is an int state rather than a Lock, so a thread that loses
                    // can tell whether a foreground or background flusher holds it.
                    if (f_lockTx.compareAndSet(TX_UNLOCKED, TX_LOCK_FOREGROUND))
                        {
                        try
                            {
                            long cFragsPreAck  = m_cFragOutstanding;
                            long cbPreAck      = m_cbOutstanding;
                            long cFragsPreSend = m_cFragSent;
                            long cAcksPre      = m_cAcks;

                            // At the global byte limit nothing more can go out until completions
                            // arrive, so wait for them. Near the limit, or with many fragments
                            // unacknowledged, a non-blocking poll is enough.
                            if (cbPreAck >= f_cbTxLimit)
                                {
                                awaitCompletions(cMicroFlush, 0);
                                }
                            else if (cFragsPreAck >= f_cAckPollLimit || f_cbBuffered.get() + cbPreAck > f_cbTxLimit)
                                {
                                pollCompletions(cMicroFlush);
                                }
                            else
                                {
                                // Clear any earlier wakeupTx signal before this thread may
                                // busy-wait, so the spin is not cut short. Skipped when busy
                                // waiting is configured off, matching wakeupTx.
                                if (f_cMicrosBusyFlush + f_cMicrosBusyBackgroundFlush > 0)
                                    {
                                    f_bufTxWakeup.put(0, (byte) 0);
                                    }
                                }

                            // Flush the flushable connections, then run the queued bundles and
                            // lifecycle tasks on this thread while it holds the lock. Every drain
                            // of f_queueTxTask happens under the transmit lock.
                            super.flush();

                            Runnable task = f_queueTxTask.poll();
                            while (task != null)
                                {
                                task.run();
                                task = f_queueTxTask.poll();
                                }

                            m_cSendForeground += m_cFragSent - cFragsPreSend;
                            m_cAckForeground  += m_cAcks     - cAcksPre;
                            }
                        finally
                            {
                            flushEvents();
                            // Bytes blocked on credits cannot be sent by retrying. Capture them
                            // before unlocking so the retry test below ignores them.
                            long cbBuffCredits = m_cbBufferedCredits;
                            f_lockTx.set(TX_UNLOCKED);

                            // Follow-up is needed when high-priority completions are pending, when
                            // an explicit flush left data buffered, or when the buffer is over the
                            // transmit limit.
                            if (m_cHighPriorityCompletions > 0 || fExplicit && f_cFragBuffered.get() > 0
                                    || f_cbBuffered.get() > f_cbTxLimit)
                                {
                                // Retry here only for an explicit flush that has spin budget left
                                // and has bytes that are not merely waiting on credits. Otherwise
                                // hand over to the background task.
                                if (fExplicit && f_ctxTx.getBusyWaitMicros() < ldtMicrosSpinEnd && f_cbBuffered.get() > cbBuffCredits)
                                    {
                                    fAgain = true;
                                    }
                                else
                                    {
                                    f_taskTx.FLUSH.schedule();
                                    }
                                }
                            }
                        }
                    else
                        {
                        // The lock was taken between the read and the CAS, so re-read the state.
                        // Only an explicit flush loops.
                        fAgain = true;
                        }
                    break;

                // A foreground holder will pick up the new work. Waking it ends its busy wait
                // early.
                case TX_LOCK_FOREGROUND:
                    wakeupTx();
                    break;

                // A background holder may already have drained the task queue. Wake it and request
                // another background run so newly queued tasks are not stranded.
                case TX_LOCK_BACKGROUND:
                    if (!f_queueTxTask.isEmpty())
                        {
                        wakeupTx();
                        f_taskTx.FLUSH.schedule();
                        }
                    break;

                default:
                    // f_lockTx only ever holds the three TX_ values.
                    throw new IllegalStateException();
                }
            }
        while (fExplicit && fAgain);
        }

    /**
     * Wakeup a possible foreground flush thread.
     */
    protected void wakeupTx()
        {
        if (f_cMicrosBusyFlush + f_cMicrosBusyBackgroundFlush > 0)
            {
            f_bufTxWakeup.put(0, (byte) 1);
            }
        }

    /**
     * Await completion events on the context.
     *
     * @param cMicrosBusy  the number of microseconds to spend busy-waiting
     * @param cMillisTimeout  the number of milliseconds to wait for completion
     *
     * @return true iff the await yielded to the system
     */
    protected boolean awaitCompletions(int cMicrosBusy, int cMillisTimeout)
        {
        try
            {
            // Read by getDescription as the time of the last await.
            m_ldtOSAwaitLast = System.currentTimeMillis();
            long cFragsPreAck = m_cFragOutstanding;
            boolean fYield = f_ctxTx.await(cMicrosBusy, cMillisTimeout);
            if (fYield)
                {
                ++m_cAwaitSystem;
                // The acks collected during an await that yielded count as system acks, measured
                // by the drop in outstanding fragments.
                m_cAckSystem += cFragsPreAck - m_cFragOutstanding;
                }
            else
                {
                ++m_cAwaitUser;
                }
            // Busy waiting may have been ended by a wakeupTx signal, so clear it for the next
            // waiter.
            if (cMicrosBusy > 0)
                {
                f_bufTxWakeup.put(0, (byte) 0);
                }
            return fYield;
            }
        catch (IOException e)
            {
            throw new IllegalStateException(e);
            }
        }

    /**
     * Poll the context for completion events, busy-waiting for at most the
     * specified time.
     *
     * @param cMicrosBusy  the number of microseconds to spend busy-waiting
     */
    protected void pollCompletions(int cMicrosBusy)
        {
        try
            {
            // A timeout of -1 is expected never to yield to the system, and the assert checks
            // this.
            boolean fYield = f_ctxTx.await(cMicrosBusy, -1);
            assert (!fYield);
            ++m_cAwaitUser;
            if (cMicrosBusy > 0)
                {
                f_bufTxWakeup.put(0, (byte) 0);
                }
            }
        catch (IOException e)
            {
            throw new IllegalStateException(e);
            }
        }

    /**
     * Schedule the specified task.
     *
     * @param proc the task to schedule
     * @param cMillisDelay the maximum number of milliseconds to delay
     */
    protected void scheduleTxTask(Runnable proc, long cMillisDelay)
        {
        scheduleTask(f_ctxTxChan, proc, cMillisDelay);
        }

    /**
     * Ensure that the bus is healthy.
     *
     * In particular, ensure that the Bus hasn't been waiting indefinitely for
     * receipt events for a remote host that is in a bad state and will never
     * recover.
     *
     * @throws IOException if the Bus is found to be unhealthy
     */
    protected void ensureHealth()
            throws IOException
        {
        // Only checked while some thread holds the transmit lock. An unlocked bus is not waiting
        // on anything and cannot be stuck.
        if (f_lockTx.get() != TX_UNLOCKED)
            {
            // The stamp packs three fields into one long. Bits 32-63 hold the low 32 bits of the
            // millisecond clock, bits 4-31 hold 28 bits of the await count, and bits 0-3 hold the
            // pass count. This lets it be read and written as one volatile value.
            final long PASS_MASK    = 0xF;
            final long WAIT_MASK    = 0xFFFFFFFL;
            final long TIME_MASK    = 0xFFFFFFFFL;
            final int  WAIT_OFFSET  = 4;
            final int  TIME_OFFSET  = 32;

            long cAwaits     = (m_cAwaitSystem + m_cAwaitUser) & WAIT_MASK;
            long ldtNow      = System.currentTimeMillis() & TIME_MASK;
            long lHealthStamp = m_lHealthStamp;
            long cPass       = lHealthStamp & PASS_MASK;
            long cAwaitsLast = (lHealthStamp >>> WAIT_OFFSET) & WAIT_MASK;
            long ldtStamp    = lHealthStamp >>> TIME_OFFSET;

            // Rearm when there is no stamp yet, when any await has happened since the stamp was
            // taken (progress), or when the masked clock has wrapped below the stamp.
            if (lHealthStamp == 0 || cAwaits != cAwaitsLast || ldtStamp > ldtNow)
                {
                // rearm
                m_lHealthStamp = (ldtNow << TIME_OFFSET) | (cAwaits << WAIT_OFFSET);
                }
            else
                {
                long cMillisThreshold = f_driver.getDependencies().getStuckThresholdMillis();
                long cMillisStuck     = ldtNow - ldtStamp;
                // Each pass must see threshold/16 ms with no new await. After 15 stale passes the
                // next one declares failure. A 60000 ms threshold gives 3750 ms per pass, about 60
                // s in total, and longer if checks are less frequent.
                long cMillisError     = cMillisThreshold / (PASS_MASK + 1);
                if (cMillisStuck > cMillisError)
                    {
                    if (cPass == PASS_MASK)
                        {
                        String sMsg = this + " has been stuck for over " + new Duration(cMillisThreshold, Duration.Magnitude.MILLI) +
                            " and appears to be in an unrecoverable state requiring termination";
                        Logger logger = getLogger();
                        logger.severe(sMsg);
                        logger.severe(Threads.getThreadDump());
                        switch (f_driver.getDependencies().getUnrecoverableFailureAction())
                            {
                            case ABORT:
                                throw new MQLException(sMsg, MQLException.Reason.ABORT);

                            case DISCONNECT:
                                // After halting, control falls through to LOG, which clears the
                                // stamp so detection starts over.
                                halt();
                            case LOG:
                                m_lHealthStamp = 0;
                                break;

                            default:
                                break;
                            }
                        }
                    else
                        {
                        // reset it so we have time to continue to receive notifications
                        m_lHealthStamp = (ldtNow << TIME_OFFSET) | (cAwaits << WAIT_OFFSET) | (cPass + 1);
                        }
                    }
                }
            }
        }


    // ----- nested interface: FragmentBundle -------------------------------

    /**
     * Fragment-bundle:  the storage and organization for fragmented messages
     * targeting a particular peer.
     *
     * @see #flush()
     */
    protected interface FragmentBundle
            extends Runnable
        {
        /**
         * Obtain the connection for this message.
         *
         * @return the connection for this message
         */
        LightConnection getConnection();

        /**
         * The bundle length in bytes.
         *
         * @return the bundle length in bytes
         */
        long getLength();

        /**
         * The number of fragments.
         *
         * @return the number of fragments
         */
        int getFragmentCount();

        /**
         * Obtain a specific fragment
         *
         * @param of the index of the fragment
         * @return the fragment
         */
        Fragment getFragment(int of);
        }


    // ----- nested interface: Fragment -------------------------------------

    /**
     * In a given {@link FragmentBundle} an individual fragment, in most cases
     * the entirety, of a message.  The {@link Fragment} contains the actual
     * Buffers to send, a flag to describe ordering requirements and a
     * completion callback for the fragment to signal if successfully
     * distributed.
     *
     * @see FragmentBundle
     * @see LightConnection
     */
    protected interface Fragment
            extends Event
        {
        /**
         * Obtain the length of the fragment in bytes.
         *
         * @return length of fragment in bytes
         */
        long getLength();

        /**
         * Obtain the minimum required space for this fragment.
         *
         * @return required space in bytes
         */
        long getRequestLength();

        /**
         * Obtain the receipt for the message related to this fragment.
         *
         * @return the receipt
         */
        Object getReceipt();

        /**
         * Execute the send sequence on this fragment using the supplied {@link RemoteQueue}.
         *
         * @param queueTx  the remote queue to send to
         *
         * @return true if completed successfully
         *         false if insufficient operating system resources
         * @throws IOException if the send fails
         */
        boolean send(RemoteQueue queueTx) throws IOException;

        /**
         * Determine if this fragment requires ordered delivery.
         *
         * @return true iff this fragment requires ordering
         */
        boolean isOrdered();

        /**
         * Event to determine the status of this fragment.
         *
         * @param e  the failure, or null on success
         */
        void onCompletion(Exception e);
        }


    // ----- nested class: BacklogTransmitter -------------------------------

    /**
     * A task which uses a background thread to talk out a connection's backlog.
     */
    protected class BacklogTransmitter
            implements Context.SelectorCallback
        {
        /**
         * Construct the flusher.
         */
        protected BacklogTransmitter()
            {
            f_mapChan = new HashMap<SelectableChannel, MqlChannelHandler>();
            }

        /**
         * The flush task.
         */
        public final Task FLUSH = new Task()
            {
            public void run()
                {
                // Clear the request before running, so a request that arrives during processing
                // schedules a new run.
                f_fRequested.set(false);
                // Runs only when the lock is free and there is something to do: pending
                // completions, buffered bytes or queued tasks.
                if (f_lockTx.get() == TX_UNLOCKED && (m_cHighPriorityCompletions > 0
                        || f_cbBuffered.get() > 0 || !f_queueTxTask.isEmpty()))
                    {
                    process(false);
                    }
                }
            };

        /**
         * A runnable task which is scheduled at most once while pending.
         */
        public class Task
                implements Runnable
            {
            public void run()
                {
                f_fRequested.set(false);
                process(false);
                }

            /**
             * Schedule this task.
             *
             * @param cMillisDelay  the maximum number of milliseconds desired
             *                      for the delay in execution
             *
             * @return true iff this call caused the task to be scheduled
             */
            public boolean schedule(long cMillisDelay)
                {
                // At most one pending schedule. A later request's delay is ignored while one is
                // pending.
                if (f_fRequested.compareAndSet(false, true))
                    {
                    scheduleTxTask(this, cMillisDelay);
                    return true;
                    }
                else
                    {
                    return false;
                    }
                }

            /**
             * Attempt to invoke this task as soon as possible.
             *
             * @return true iff this call caused the task to be scheduled
             */
            public boolean schedule()
                {
                return schedule(0);
                }

            // ----- data members -------------------------------------------

            /**
             * Flag to avoid multiple requests to execute this task.
             */
            protected final AtomicBoolean f_fRequested = new AtomicBoolean();
            }

        /**
         * {@inheritDoc}
         */
        public void onInterest(SelectableChannel chan, int nOpsInterest)
                throws IOException
            {
            Map<SelectableChannel, MqlChannelHandler> map = f_mapChan;
            MqlChannelHandler handler = map.get(chan);

            // The first report for a channel ties it to the transmit channel and registers a
            // handler. Later reports re-register only when the interest set changes.
            if (handler == null)
                {
                handler = new MqlChannelHandler();
                handler.m_nOpsInterest = nOpsInterest;
                map.put(chan, handler);
                SelectionService svc = getSelectionService();
                svc.associate(f_ctxTxChan, chan);
                svc.register(chan, handler);
                }
            else if (handler.m_nOpsInterest != nOpsInterest)
                {
                handler.m_nOpsInterest = nOpsInterest;
                getSelectionService().register(chan, handler);
                }
            }

        /**
         * A SelectionService Handler for MQL SelectionService channels.
         */
        public class MqlChannelHandler
                implements SelectionService.Handler
            {
            // ----- SelectionService.Handler interface -----------------------

            /**
             * {@inheritDoc}
             */
            public int onReady(int nOpsReady)
                {
                if ((nOpsReady & m_nOpsInterest) != 0)
                    {
                    process(false);
                    }
                // Returning 0 once listening stops drops the channel's interest.
                return m_fListening ? m_nOpsInterest : 0;
                }

            // ----- data members ---------------------------------------------

            /**
             * The interest set.
             */
            protected int m_nOpsInterest;
            }

        /**
         * Transmit as much of the backlog as possible.
         *
         * @param fPeriodic  indicates the invocation is periodic in nature, and
         *                   thus it is appropriate to do lingering busy polling
         *                   processing, free health checking, etc.
         */
        public void process(boolean fPeriodic)
            {
            try
                {
                // Only runs when the lock is free. If another thread holds it, a periodic call
                // checks for a stuck flusher instead.
                if (f_lockTx.compareAndSet(TX_UNLOCKED, TX_LOCK_BACKGROUND))
                    {
                    try
                        {
                        long cFragsPreSend = m_cFragSent;
                        long cAcksPre      = m_cAcks;

                        AbstractLightBus.super.flush();

                        Runnable task = f_queueTxTask.poll();
                        while (task != null)
                            {
                            task.run();
                            task = f_queueTxTask.poll();
                            }

                        long cSent      = m_cFragSent - cFragsPreSend;
                        m_cSendBackground += cSent;

                        if (f_ctxTx.isOpen())
                            {
                            // Hand completion monitoring to the selection service when nothing was
                            // sent, on periodic runs, while high-priority completions or syncs are
                            // pending, or if already listening.
                            if (cSent == 0 || fPeriodic || m_cHighPriorityCompletions > 0 || m_cSyncing > 0 || m_fListening)
                                {
                                if (!m_fListening)
                                    {
                                    m_fListening = true;
                                    f_ctxTx.setSelectorCallback(this);
                                    }
                                // Stop listening once a non-yielding await collected new acks and
                                // no high-priority completions remain.
                                if (!awaitCompletions(f_cMicrosBusyBackgroundFlush, 0)
                                    && m_cAcks > cAcksPre && m_cHighPriorityCompletions == 0)
                                    {
                                    f_ctxTx.setSelectorCallback(null);
                                    m_fListening = false;
                                    }
                                }
                            else
                                {
                                // Spend some time to see if something resolves itself
                                // in a little time without having to transfer the monitoring to and
                                // from the selection service.
                                pollCompletions(f_cMicrosBusyBackgroundFlush);
                                }
                            }

                        long cAckRecv = m_cAcks - cAcksPre;
                        m_cAckBackground += cAckRecv;
                        // Reschedule only after progress, and only if some buffered bytes are not
                        // just waiting for credits.
                        if ((cSent > 0 || cAckRecv > 0) && f_cbBuffered.get() > m_cbBufferedCredits)
                            {
                            FLUSH.schedule();
                            }
                        }
                    finally
                        {
                        flushEvents();
                        f_lockTx.set(TX_UNLOCKED);
                        }
                    }
                else if (fPeriodic)
                    {
                    ensureHealth();
                    }
                }
            catch (Throwable e)
                {
                // log and swallow all throwables
                getLogger().log(makeExceptionRecord(Level.FINEST, e, "while flushing backlog"));
                }
            }

        // ----- data members ---------------------------------------------

        /**
         * The transmit selector channels and their associated handlers.
         */
        protected final Map<SelectableChannel, MqlChannelHandler> f_mapChan;

        /**
         * Indicates whether we're listening to selector notifications.
         */
        protected boolean m_fListening;
        }


    // ----- nested class: LightConnection -------------------------------------

    /**
     * Abstract Connection for use with lightweight socket protocols.
     *
     * @see AbstractLightBus
     */
    protected abstract class LightConnection
            extends Connection
            implements RemoteQueue.WriteCallback
        {
        /**
         * Construct the connection.
         *
         * @param peer the endpoint of the peer with whom we are communicating
         */
        public LightConnection(UrlEndPoint peer)
            {
            super(peer);

            this.f_eventBacklogExcessive = new SimpleEvent(Event.Type.BACKLOG_EXCESSIVE, peer);
            this.f_eventBacklogNormal    = new SimpleEvent(Event.Type.BACKLOG_NORMAL, peer);

            // room for four headers
            ByteBuffer bufHeaders = f_bufHeaders = f_mgr.acquire(MESSAGE_HEADER_SIZE * 4);
            RegistrationKey keyHeaders = f_regKey == null ? null : f_regKey.getKey(bufHeaders);
            f_keyHeaders = keyHeaders;
            f_bufHeaderSync   = allocateHeader();
            f_bufHeaderCredit = allocateHeader();
            }

        // ----- send methods -----------------------------------------------

        /**
         * Send a fragment on this connection's remote queue.
         *
         * @param fragment the fragment to send
         *
         * @return true iff the fragment was sent
         */
        protected boolean send(Fragment fragment)
                throws IOException
            {
            // A null queue means the connection is closed. This returns false without touching any
            // counter.
            RemoteQueue queueTx = m_queueTx;
            if (queueTx == null) // closed
                {
                return false;
                }

            AtomicInteger cCredits = m_cFragCreditsOut;
            // Without credit accounting, credits are treated as unlimited.
            int           cCreditsOut = cCredits == null ? Integer.MAX_VALUE : cCredits.get();
            long          cbFrag      = fragment.getLength();
            long          cbFragTx    = fragment.getRequestLength();

            // Three transmit windows are checked in order: fragments in flight on this connection,
            // bytes in flight on the bus, and bytes in flight on this connection. Any of them full
            // counts as "no tx space".
            if (m_cFragOutstandingConnection >= f_cFragTxLimit
                    || m_cbOutstanding + cbFrag > f_cbTxLimit
                    || m_cbOutstandingConnection + cbFrag > f_cbTxLimitConn)
                {
                ++m_cFragTxNoTxSpace;
                }
            else
                {
                // Ordered fragments need at least 2 credits. Unordered ones (credit messages) may
                // use the last one, so credit exchange can always proceed. With 1 credit left,
                // only unordered fragments go out.
                if (cCreditsOut >= MIN_CREDIT_APP_SEND || (cCreditsOut > 0 && !fragment.isOrdered()))
                    {
                    // Nothing is sent while a resend queue exists, so new fragments cannot
                    // overtake those waiting to be resent. A false return from the fragment means
                    // the system had no room; both cases count as retries.
                    if (m_queueResend != null || !fragment.send(queueTx))
                        {
                        ++m_cFragTxRetry;
                        }
                    else
                        {
                        ++m_cConnFragSent;
                        ++m_cFragSent;
                        // Sent bytes are counted by request length. The outstanding byte counters,
                        // updated by the caller, use getLength.
                        m_cbConnSent += cbFragTx;
                        m_cbSent += cbFragTx;

                        // The first send on an unestablished, idle connection starts the connect
                        // timer. It also holds a high-priority completion, which onCompletion
                        // releases at the first successful ack.
                        if (!m_fEstablished && m_cFragOutstandingConnection == 0)
                            {
                            getLogger().log(Level.FINE, "{0} " + (m_cAckApp == 0? "" : "re") + "establishing connection with {1} using {2}",
                                    new Object[] {getLocalEndPoint(), getPeer(), queueTx});
                            m_ldtConnect = System.currentTimeMillis();
                            ++m_cHighPriorityCompletions;
                            }
                        return true;
                        }
                    }
                else
                    {
                    ++m_cFragTxNoRxSpace;
                    if (cCreditsOut < MIN_CREDIT_APP_SEND)
                        {
                        // Only a shortage for ordered traffic asks the peer for credits.
                        m_fRequestCredits = true;
                        }
                    }
                }
            return false;
            }

        /**
         * Send a fragment bundle, backlogging the fragments which cannot be sent.
         *
         * @param bundle  the bundle to send
         */
        public void send(FragmentBundle bundle)
            {
            // if we have a backlog, just add it, else try to send
            boolean fEmpty = f_queueBacklog.isEmpty();
            int     c      = bundle.getFragmentCount();
            for (int i = 0; i < c; ++i)
                {
                Fragment fragment = bundle.getFragment(i);
                long cbFrag = fragment.getLength();
                boolean fSent = false;
                try
                    {
                    // When the backlog is non-empty, fragments join it without a send attempt so
                    // they cannot overtake it.
                    if (fEmpty)
                        {
                        if (send(fragment))
                            {
                            fSent = true;
                            // addTxBundle counted these bytes and fragments as buffered. A
                            // successful send hands them over to the outstanding counters.
                            evaluateGlobalBacklog(f_cbBuffered.addAndGet(-cbFrag));
                            f_cFragBuffered.decrementAndGet();
                            m_cbOutstanding += cbFrag;
                            m_cbOutstandingConnection += cbFrag;
                            ++m_cFragOutstanding;
                            ++m_cFragOutstandingConnection;
                            if (m_cFragCreditsOut != null)
                                {
                                m_cFragCreditsOut.decrementAndGet();
                                }
                            }
                        }
                    else
                        {
                        ++m_cFragTxNotEmpty;
                        }
                    }
                catch (IOException e)
                    {
                    // The fragment is then backlogged like any unsent one. Disconnect processing
                    // deals with it later.
                    scheduleDisconnect(e);
                    }

                if (!fSent)
                    {
                    // unordered fragments may go ahead of the backlog
                    if (fragment.isOrdered())
                        {
                        // Unordered fragments go to the front and are tried before the queued
                        // ordered traffic.
                        f_queueBacklog.add(fragment);
                        }
                    else
                        {
                        f_queueBacklog.addFirst(fragment);
                        }

                    m_cbBufferedConnection += cbFrag;
                    if (m_fCreditBasedBacklog)
                        {
                        m_cbBufferedCredits += cbFrag;
                        }
                    // check if we've gone into excessive
                    if (!m_fBacklog)
                        {
                        // Without credits, a connection is excessive above 3x the per-connection
                        // byte limit. With credits, it is excessive when queued fragments exceed
                        // both those in flight and the credits left.
                        if (m_cFragCreditsOut == null)
                            {
                            if (m_cbBufferedConnection > f_cbTxLimitConn * 3)
                                {
                                m_fBacklog = true;
                                emitEvent(f_eventBacklogExcessive);
                                }
                            }
                        else
                            {
                            long cFragBufferedConn = f_queueBacklog.size();
                            if (cFragBufferedConn > m_cFragOutstandingConnection && cFragBufferedConn > m_cFragCreditsOut.get())
                                {
                                m_fBacklog = true;
                                emitEvent(f_eventBacklogExcessive);
                                }
                            }
                        }
                    // the remaining fragments must queue behind this one
                    fEmpty = false;
                    }
                }
            // Try to drain this connection at once. If anything remains, register it as flushable
            // so bus-level flushes return to it.
            if (!fEmpty)
                {
                flush();
                if (!f_queueBacklog.isEmpty())
                    {
                    addFlushable(this);
                    }
                }
            }


        // ----- WriteCallback interface ------------------------------------

        /**
         * {@inheritDoc}
         */
        public void onCompletion(Object oCookie, IOException e)
            {
            // The cookie is the fragment passed to RemoteQueue.send by HeaderFragment.send.
            AbstractLightBus.Fragment event = (AbstractLightBus.Fragment) oCookie;
            long cbMsg = event.getLength();

            m_cbOutstanding           -= cbMsg;
            m_cbOutstandingConnection -= cbMsg;
            ++m_cAcks;
            ++m_cAckConnection;
            --m_cFragOutstanding;
            --m_cFragOutstandingConnection;
            // A sync is only started on an idle connection, so the first completion after it ends
            // the sync.
            if (m_fSyncing)
                {
                m_fSyncing = false;
                AbstractLightBus.this.m_cSyncing--;
                }

            event.onCompletion(e);
            if (e == null)
                {
                // m_cAckConnection == 1 distinguishes the first establishment from a
                // reestablishment.
                if (!m_fEstablished)
                    {
                    m_fEstablished = true;
                    --m_cHighPriorityCompletions;
                    getLogger().log(Level.FINE, "{0} " + (m_cAckConnection == 1? "" : "re") + "established connection with {1} after {2}",
                                    new Object[] {getLocalEndPoint(), getPeer(), new Duration(System.currentTimeMillis() - m_ldtConnect, Duration.Magnitude.MILLI)});
                    }
                else if (m_queueResend != null)
                    {
                    // A success while a resend queue exists is treated as a failure and the
                    // connection is dropped. The fragment now sits in the resend queue, so it must
                    // not be disposed.
                    getLogger().log(Level.WARNING, "{0} unexpected ack during reconnect for {1} with {2} fragments queued for retrainsmit and {3} pending collection",
                        new Object[] {getLocalEndPoint(), getPeer(), m_queueResend.size(), m_cFragOutstandingConnection});
                    onDeliveryFailure(event, e);
                    scheduleDisconnect(new IOException("unexpected ack during reconnect"));
                    return; // don't dispose the fragment
                    }

                // Fragments whose sender wants a receipt are handed on as events. They are
                // disposed when the event is.
                if (event.getReceipt() == null)
                    {
                    event.dispose(); // needless if there is no receipt
                    }
                else
                    {
                    addEvent(event);
                    }
                }
            else
                {
                onDeliveryFailure(event, e);
                }
            }

        /**
         * Handle the failed delivery of a fragment, queueing it for resend.
         *
         * @param fragment  the fragment which failed
         * @param e         the failure
         */
        protected void onDeliveryFailure(AbstractLightBus.Fragment fragment, final IOException e)
            {
            // Called from onCompletion after the outstanding counters were decremented, so cOut ==
            // 0 means this was the last fragment in flight on the connection.
            final RemoteQueue rq = m_queueTx;
            final int cOut = m_cFragOutstandingConnection;
            Deque<Fragment> queueResend = m_queueResend;
            // A remote queue that is already closed means teardown is under way. The fragment is
            // not queued for resend.
            if (rq != null && !rq.isOpen())
                {
                // ignore closing during teardown, disconnect processing will handle
                getLogger().log(Level.FINER, "{0} {1} closed connection for {2} with {3} fragments outstanding and {4} buffered",
                    new Object[] {getLocalEndPoint(), e.getMessage(), getPeer(), cOut + 1, f_queueBacklog.size()});
                }
            else
                {
                if (queueResend == null)
                    {
                    if (m_fEstablished)
                        {
                        getLogger().log(Level.FINE, "{0} connection failure {1} for {2} with {3} fragments outstanding and {4} buffered",
                                new Object[] {getLocalEndPoint(), e, getPeer(), cOut + 1, f_queueBacklog.size()});
                        // Raise the high-priority count so flushes keep collecting completions
                        // through the reconnect. A connection that was never established already
                        // holds one from its first send.
                        ++m_cHighPriorityCompletions;
                        }
                    else
                        {
                        getLogger().log(Level.FINE, "{0} failed to " + (m_cAckConnection == 1? "" : "re") + "establish connection with {1} after {2} with {3} fragments outstanding and {4} buffered",
                                new Object[] {getLocalEndPoint(), getPeer(), new Duration(System.currentTimeMillis() - m_ldtConnect, Duration.Magnitude.MILLI), cOut + 1, f_queueBacklog.size()});
                        }

                    // initiate re-establishing connections

                    long ldtNow = System.currentTimeMillis();
                    long cMillisSync = f_driver.getDependencies().getBusSyncMillis();
                    // The first failure on the connection may also sync every other connection.
                    // This happens at most once per getBusSyncMillis interval, and 0 disables it.
                    if (cMillisSync != 0 && ldtNow - m_ldtSyncLast > cMillisSync)
                        {
                        m_ldtSyncLast = ldtNow;
                        getLogger().log(Level.FINE, "{0} initiating bus sync", new Object[]{getLocalEndPoint()});
                        for (Connection conn : getConnections())
                            {
                            if (conn != this)
                                {
                                ((LightConnection) conn).sync(true);
                                }
                            }
                        }

                    // Capacity is the fragments still in flight, plus this one, plus the leading
                    // sync.
                    m_queueResend = queueResend = new ArrayDeque<Fragment>(cOut + 2);
                    m_ldtConnect  = ldtNow;

                    // initialize with a sync
                    ByteBuffer buffSync = f_mgr.acquire(MESSAGE_SYNC_SIZE);
                    // Sync payload: an 8-byte count of acknowledged application fragments, then 1
                    // byte asking the peer to propagate. 8 + 1 = MESSAGE_SYNC_SIZE. The peer uses
                    // the count to drop duplicates of resent fragments.
                    buffSync.putLong(m_cAckApp).put((byte) (f_driver.getDependencies().getBusSyncMillis() > 0 ? 1 : 0)).flip();

                    queueResend.add(new SingleFragmentBundle(getPeer(), f_bufHeaderSync, f_keyHeaders,
                            new SingleBufferSequence(f_mgr, buffSync), MESSAGE_SYNC_SIZE, null)
                        {
                        /**
                         * {@inheritDoc}
                         */
                        public Object dispose(boolean fTakeContent)
                            {
                            f_bufseq.dispose();
                            return super.dispose(fTakeContent);
                            }
                        });
                    }

                // Failures are pushed to the front, so the deque ends up as the latest failure
                // down to the earliest, followed by the sync.
                queueResend.addFirst(fragment);

                // return the credit
                if (m_cFragCreditsOut != null)
                    {
                    // A failed fragment gives back the credit it consumed when it was sent.
                    m_cFragCreditsOut.incrementAndGet();
                    }

                // Only when nothing else is outstanding does the resend queue move into the
                // backlog and the reconnect begin.
                if (cOut == 0)
                    {
                    // all outstanding fragments have failed; move the resend queue into the backlog
                    Queue<Fragment> queueBacklogTmp = new ArrayDeque<Fragment>(f_queueBacklog);
                    f_queueBacklog.clear();

                    // Ordered entries are pushed onto the front of the emptied backlog, which
                    // reverses them. Failures f3,f2,f1,sync become sync,f1,f2,f3, so the sync goes
                    // first and the failures follow in their original order. Each entry is counted
                    // as buffered again.
                    for (Fragment frag : queueResend)
                        {
                        f_cFragBuffered.incrementAndGet();
                        long cbFrag = frag.getLength();
                        m_cbBufferedConnection += cbFrag;
                        if (m_fCreditBasedBacklog)
                            {
                            m_cbBufferedCredits += cbFrag;
                            }
                        AbstractLightBus.this.f_cbBuffered.addAndGet(cbFrag);
                        if (frag.isOrdered())
                            {
                            f_queueBacklog.addFirst(frag);
                            }
                        else
                            {
                            queueBacklogTmp.add(frag);
                            }
                        }
                    // re-add the previous backlog and the unordered resends
                    for (Fragment frag : queueBacklogTmp)
                        {
                        // The old backlog keeps its order behind the resends. Unordered entries,
                        // the old ones and those held back from the resend queue, jump to the
                        // front.
                        if (frag.isOrdered())
                            {
                            f_queueBacklog.add(frag);
                            }
                        else
                            {
                            f_queueBacklog.addFirst(frag);
                            }
                        }

                    // increment connection sequence number
                    byte bSeqConn = ++m_bSeqConnOut;

                    // update the message headers with the connection sequence number
                    updateHeaderConSeq(bSeqConn);

                    // clear the decks and get ready for the reconnect
                    m_fEstablished = false;
                    // Clearing the resend queue re-enables send(Fragment), and the connection is
                    // registered for flushing to send the backlog under the new connection
                    // sequence.
                    m_queueResend  = null;
                    m_ldtConnect   = 0;
                    addFlushable(this);
                    AbstractLightBus.this.f_taskTx.FLUSH.schedule();
                    }
                }
            }

        /**
         * Handle a sync message received from the peer.
         *
         * @param inHdr    the stream positioned at the sync payload
         * @param bufseq   the received message
         * @param bConSeq  the connection sequence number of the message
         *
         * @return true iff a bus sync propagation was queued
         *
         * @throws IOException if the payload cannot be read
         */
        public boolean onSync(BufferSequenceInputStream inHdr, BufferSequence bufseq, byte bConSeq)
                throws IOException
            {
            // Reads the peer's sync payload as written in onDeliveryFailure and sync: an 8-byte
            // acknowledged count, then a propagate byte.
            long cFragAck = inHdr.readLong();
            boolean fPropagate = inHdr.read() != 0;

            bufseq.dispose();
            // This is how many of the peer's resent fragments were already received. If 100
            // arrived and the peer saw 97 acked, the next 3 are dropped as duplicates. A negative
            // value means fragments were lost.
            long cFragDupe = m_cFragAppReceived - cFragAck;

            // Long.MAX_VALUE marks a connection already being dropped. Its drop count stays at the
            // sentinel.
            if (m_cFragAppDrop != Long.MAX_VALUE)
                {
                if (cFragDupe < 0)
                    {
                    // missing fragments cannot be recovered
                    m_cFragAppDrop = Long.MAX_VALUE;
                    getLogger().log(Level.WARNING, "{0} missing {1} fragments on failover from {2}, dropping connection",
                            new Object[] {getLocalEndPoint(), Math.abs(cFragDupe), this});
                    scheduleDisconnect(new IOException("Missing " + Math.abs(cFragDupe) + " fragments on peer failover"));
                    }
                else if (cFragDupe > 0)
                    {
                    // there are duplicate packets we will need to drop
                    getLogger().log(Level.FINE, "{0} discarding {1} duplicate fragments on failover from {2}",
                            new Object[] {getLocalEndPoint(), cFragDupe, getPeer()});
                    m_cFragAppDrop = cFragDupe;
                    }
                }

            // Fragments from here on must carry the peer's new connection sequence.
            m_bSeqConnIn = bConSeq;

            if (fPropagate)
                {
                final long cMillisSync = f_driver.getDependencies().getBusSyncMillis();
                if (cMillisSync != 0 && System.currentTimeMillis() - m_ldtSyncLast > cMillisSync)
                    {
                    // Propagation runs later as a transmit task. It rechecks the interval because
                    // several syncs may queue before any runs. It syncs every connection, and
                    // sync() skips connections that are not idle.
                    f_queueTxTask.add(new Runnable()
                    {
                    public void run()
                        {
                        long ldtNow = System.currentTimeMillis();
                        if (ldtNow - m_ldtSyncLast > cMillisSync)
                            {
                            m_ldtSyncLast = ldtNow;
                            getLogger().log(Level.FINE, "{0} propagating bus sync from {1}",
                                    new Object[] {getLocalEndPoint(), getPeer()});
                            for (Connection conn : getConnections())
                                {
                                ((LightConnection) conn).sync(true);
                                }
                            }
                        }
                    });
                    return true;
                    }
                }

            return false;
            }

        /**
         * Called when the specified fragment was a duplicate fragment (received on recovery).
         *
         * @param bufseq  the BufferSequence received by the fragment handler
         */
        public void onDuplicateFragment(BufferSequence bufseq)
            {
            // the fragment is a duplicate fragment: dispose the buffer sequence
            if (m_cFragAppDrop != Long.MAX_VALUE && --m_cFragAppDrop == 0)
                {
                // Logged exactly once, when the count reaches zero. The Long.MAX_VALUE sentinel is
                // never counted down.
                getLogger().log(Level.FINE, "{0} discarded all duplicate fragments on failover from {1}, resuming",
                        new Object[] {getLocalEndPoint(), getPeer()});
                }
            bufseq.dispose();
            }

        /**
         * Called when the specified fragment was received but with a connection sequence number that was
         * out of order.
         *
         * @param bufseq   the BufferSequence received by the fragment handler
         * @param bType    the message type of the fragment
         * @param bConSeq  the connection sequence number of the fragment
         */
        public void onOutOfOrderFragment(BufferSequence bufseq, byte bType, byte bConSeq)
            {
            // the fragment is out of order: dispose the buffer sequence
            bufseq.dispose();
            // Compares the sequences modulo 256. (byte)(in - seq) > 0 means seq is older: in 2 and
            // seq 1 give 1, and in -128 and seq 127 give 1. A newer or equal sequence drops the
            // connection.
            if ((byte) (m_bSeqConnIn - bConSeq) > 0)
                {
                // an older connection sequence; log the drop, but otherwise allow the connection
                getLogger().log(Level.WARNING, "{0} discarding out of order message of type {1} for {2} with conseq {3}",
                        new Object[]{getLocalEndPoint(), bType, this, bConSeq});
                }
            else
                {
                getLogger().log(Level.WARNING, "{0} received out of order message of type {1} for {2} with conseq {3}, dropping connection",
                        new Object[] {getLocalEndPoint(), bType, this, bConSeq});
                m_cFragAppDrop = Long.MAX_VALUE;
                scheduleDisconnect(new IOException("received out of order message"));
                }
            }


        /**
         * Update the connection sequence number (used for message ordering) in the message headers.
         *
         * @param  bSeqConn  the new connection sequence number
         */
        void updateHeaderConSeq(byte bSeqConn)
            {
            // Absolute puts change only byte 16 and leave the headers' positions and limits alone.
            // The sequence is bumped per reconnect in onDeliveryFailure so the peer can reject
            // stale fragments.
            f_bufHeaderSync.put(MESSAGE_CONN_SEQ_OFFSET, bSeqConn);
            f_bufHeaderCredit.put(MESSAGE_CONN_SEQ_OFFSET, bSeqConn);
            }

        /**
         * Send a sync message to the peer if this connection is idle.
         *
         * @param fPropagate  whether the peer should propagate the sync
         */
        public void sync(boolean fPropagate)
            {
            // Syncs only an idle connection with no sync already in flight. onCompletion clears
            // the flag at the next completion.
            if (m_cbBufferedConnection == 0 && m_cFragOutstandingConnection == 0 && !m_fSyncing)
                {
                m_fSyncing = true;
                AbstractLightBus.this.m_cSyncing++;
                ByteBuffer buffSync = f_mgr.acquire(MESSAGE_SYNC_SIZE);
                // The same 9-byte layout as the reconnect sync.
                buffSync.putLong(m_cAckApp).put((byte) (fPropagate ? 1 : 0)).flip();
                FragmentBundle msgSync = new SingleFragmentBundle(getPeer(), f_bufHeaderSync, f_keyHeaders,
                            new SingleBufferSequence(f_mgr, buffSync), MESSAGE_SYNC_SIZE, null)
                        {
                        /**
                         * {@inheritDoc}
                         */
                        public Object dispose(boolean fTakeContent)
                            {
                            // HeaderFragment.dispose releases only its copies, so the payload
                            // sequence is released here.
                            f_bufseq.dispose();
                            return super.dispose(fTakeContent);
                            }
                        };
                // send(FragmentBundle) decrements these counters on success, so they must be
                // raised first as addTxBundle would.
                AbstractLightBus.this.f_cbBuffered.addAndGet(msgSync.getLength());
                AbstractLightBus.this.f_cFragBuffered.addAndGet(msgSync.getFragmentCount());

                // assume sync never bumps us over the top, so don't do any global backlog management
                send(msgSync);
                }
            }

        /**
         * {@inheritDoc}
         */
        protected void doDisconnect(final boolean fFirst, final Throwable eReason,
                Continuation<? super Void> continuation)
            {
            // Disconnect runs in two hops. The receiver drains pending fragments and unmaps the
            // peer id, then a transmit task notifies, closes the send queue and completes the base
            // disconnect.
            final LightBusDriver.Receiver receiver = m_receiver;
            // run on the receiver so that pending received fragments are handled first
            receiver.addTask(new AbstractContinuationFrame<Void>(continuation)
                {
                @Override
                public Void call()
                    {
                    try
                        {
                        // drain any pending fragments
                        receiver.drain();

                        // disassociate the receiver with this connection
                        f_laPeers.remove(getId((UrlEndPoint) getPeer()));

                        f_queueTxTask.add(new AbstractContinuationFrame<Void>(this)
                            {
                            @Override
                            public Void call()
                                {
                                // Only the first disconnect attempt reports onDisconnected.
                                if (fFirst)
                                    {
                                    onDisconnected(eReason);
                                    }
                                try
                                    {
                                    try
                                        {
                                        RemoteQueue queueTx = m_queueTx;
                                        if (queueTx != null)
                                            {
                                            queueTx.close();
                                            }
                                        }
                                    catch (IOException e)
                                        {
                                        getLogger().log(makeExceptionRecord(Level.FINEST, e, "while closing send queue"));
                                        }
                                    }
                                catch (Throwable e)
                                    {
                                    // proceed with the disconnect regardless
                                    }
                                // no matter what, complete the disconnect of the connection
                                invoke(new AbstractContinuationFrame<Void>(getContinuation())
                                    {
                                    @Override
                                    protected Void call()
                                        throws Exception
                                        {
                                        LightConnection.super.doDisconnect(false, eReason, getContinuation());
                                        return continueAsync();
                                        }
                                    });
                                return continueAsync();
                                }
                            });
                        return continueAsync();
                        }
                    finally
                        {
                        // Flush so the queued transmit task runs promptly instead of waiting for
                        // the next background run.
                        AbstractLightBus.this.flush();
                        }
                    }
                });
            }

        /**
         * {@inheritDoc}
         */
        protected void doRelease(final HandshakeHandler handlerNext,
                Continuation<? super Void> continuation)
            {
            final LightBusDriver.Receiver receiver = m_receiver;
            // run on the receiver so that pending received fragments are handled first
            receiver.addTask(new AbstractContinuationFrame<Void>(continuation)
                {
                @Override
                public Void call()
                    {
                    // The write lock excludes addTxBundle's read-locked check and enqueue. No
                    // bundle can interleave its check and enqueue with the queuing of this release
                    // task.
                    f_lockWriteConnection.lock();
                    try
                        {
                        f_queueTxTask.add(new AbstractContinuationFrame<Void>(this)
                                {
                                @Override
                                public Void call()
                                    {
                                    // Removes the connection from the flushable set on the
                                    // transmit thread before the base release runs.
                                    removeFlushable(LightConnection.this);
                                    invoke(new AbstractContinuationFrame<Void>(this)
                                        {
                                        @Override
                                        public Void call()
                                            {
                                            LightConnection.super.doRelease(handlerNext, getContinuation());
                                            return continueAsync();
                                            }
                                        });
                                    return continueAsync();
                                    }
                                });
                        return continueAsync();
                        }
                    finally
                        {
                        f_lockWriteConnection.unlock();
                        AbstractLightBus.this.flush();
                        }
                    }
                });
            }

        /**
         * {@inheritDoc}
         */
        protected void open()
                throws IOException
            {
            UrlEndPoint pointThis = (UrlEndPoint) getLocalEndPoint();
            UrlEndPoint peer = (UrlEndPoint) getPeer();
            long lPeer = getId(peer);
            long       lThis = getId(pointThis);
            // Header layout: 8-byte destination id, 8-byte source id, connection sequence at 16,
            // type at 17, 18 bytes in all. flip leaves position 0 and limit 18 on each slice.
            f_bufHeaderSync.putLong(lPeer).putLong(lThis).put((byte) 0).put(HEADER_TYPE_SYNC).flip();
            f_bufHeaderCredit.putLong(lPeer).putLong(lThis).put((byte) 0).put(HEADER_TYPE_CREDIT).flip();
            super.open();
            }

        /**
         * {@inheritDoc}
         */
        public void dispose()
            {
            m_receiver = null;
            // Releases the block the sync and credit headers were sliced from.
            f_mgr.release(f_bufHeaders);
            super.dispose();
            }

        // ----- SocketBus Callback interface -----------------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        protected void drainReceipts()
            {
            if (!f_queueBacklog.isEmpty())
                {
                // The whole backlog is dropped at once, so the global byte and fragment counts
                // shrink by this connection's totals and the credit-blocked share goes too.
                evaluateGlobalBacklog(f_cbBuffered.addAndGet(-m_cbBufferedConnection));
                f_cFragBuffered.addAndGet(-f_queueBacklog.size());
                if (m_fCreditBasedBacklog)
                    {
                    m_cbBufferedCredits -= m_cbBufferedConnection;
                    }
                if (m_fBacklog)
                    {
                    m_fBacklog = false;
                    addEvent(f_eventBacklogNormal);
                    }
                // Each fragment is either handed on as a receipt event or disposed.
                // m_cbBufferedConnection falls back to zero as it goes.
                for (Fragment frag = f_queueBacklog.poll(); frag != null; frag = f_queueBacklog.poll())
                    {
                    m_cbBufferedConnection -= frag.getLength();
                    if (frag.getReceipt() == null)
                        {
                        frag.dispose();
                        }
                    else
                        {
                        addEvent(frag);
                        }
                    }
                }
            }


        // ----- Connection methods -----------------------------------------

        /**
         * {@inheritDoc}
         */
        protected void flush()
            {
            // Drains this connection's backlog in order. The first fragment that cannot be sent
            // goes back to the head, so ordering is kept.
            AtomicInteger cFragCreditsOut = m_cFragCreditsOut;
            boolean        fRemove       = false;
            boolean        fProgress     = true;
            boolean        fForeground   = false;
            boolean        fSent;
            long           cCreditsOut;
            long           cbFrag;

            Fragment fragment = f_queueBacklog.poll();
            while (fragment != null)
                {
                fRemove = true;
                cbFrag  = fragment.getLength();
                try
                    {
                    fSent = send(fragment);
                    }
                catch (IOException e)
                    {
                    fSent = false;
                    scheduleDisconnect(e);
                    }
                if (fSent)
                    {
                    evaluateGlobalBacklog(f_cbBuffered.addAndGet(-cbFrag));
                    f_cFragBuffered.decrementAndGet();
                    // While m_fCreditBasedBacklog is set, this connection contributes exactly
                    // m_cbBufferedConnection to m_cbBufferedCredits. Remove that share before
                    // m_cbBufferedConnection shrinks below.
                    if (m_fCreditBasedBacklog)
                        {
                        m_fCreditBasedBacklog = false;
                        m_cbBufferedCredits -=  m_cbBufferedConnection;
                        }
                    m_cbOutstanding           += cbFrag;
                    m_cbOutstandingConnection += cbFrag;
                    m_cbBufferedConnection    -= cbFrag;
                    ++m_cFragOutstanding;
                    ++m_cFragOutstandingConnection;
                    cCreditsOut = cFragCreditsOut == null ? Long.MAX_VALUE : cFragCreditsOut.decrementAndGet();
                    if (m_fBacklog)
                        {
                        if (cFragCreditsOut == null)
                            {
                            // Hysteresis: excessive is entered above 3x the per-connection limit
                            // and left below 2x. With a 2 MB limit that means above 6 MB and below
                            // 4 MB.
                            if (m_cbBufferedConnection < f_cbTxLimitConn * 2)
                                {
                                m_fBacklog = false;
                                emitEvent(f_eventBacklogNormal);
                                }
                            }
                        else
                            {
                            // With credits, normal is restored once the backlog falls below a
                            // third of the larger of outstanding fragments and remaining credits.
                            // 30 outstanding and 12 credits allow at most 9 queued.
                            if (f_queueBacklog.size() < Math.max(m_cFragOutstandingConnection, cCreditsOut) / 3)
                                {
                                m_fBacklog = false;
                                emitEvent(f_eventBacklogNormal);
                                }
                            }
                        }
                    fProgress = true;
                    }
                else
                    {
                    f_queueBacklog.addFirst(fragment);
                    // On the foreground thread, poll completions once per run of successful sends
                    // and retry. fProgress stays false until the next success, so a send that
                    // keeps failing cannot loop. fForeground is read from the lock state only
                    // once.
                    if (fProgress && (fForeground || (fForeground = f_lockTx.get() == TX_LOCK_FOREGROUND)))
                        {
                        fProgress = false;
                        pollCompletions(0); // collect completions to free up resources
                        // loop for another send attempt
                        fragment = f_queueBacklog.poll();
                        continue;
                        }

                    // stop; track whether the remaining backlog is blocked on credits
                    if (cFragCreditsOut != null && cFragCreditsOut.get() < MIN_CREDIT_APP_SEND)
                        {
                        // The backlog is counted as credit-blocked only when fewer than
                        // MIN_CREDIT_APP_SEND credits remain. Flushes use this to avoid spinning
                        // on data that must wait for the peer.
                        if (!m_fCreditBasedBacklog)
                            {
                            m_fCreditBasedBacklog = true;
                            m_cbBufferedCredits += m_cbBufferedConnection;
                            }
                        }
                    else if (m_fCreditBasedBacklog)
                        {
                        m_fCreditBasedBacklog = false;
                        m_cbBufferedCredits -= m_cbBufferedConnection;
                        }
                    return;
                    }
                fragment = f_queueBacklog.poll();
                }

            // unregister
            if (fRemove)
                {
                // Only when at least one fragment was taken and the backlog is now empty. An early
                // return leaves the connection registered as flushable.
                removeFlushable(LightConnection.this);
                }

            if (m_fBacklog)
                {
                m_fBacklog = false;
                emitEvent(f_eventBacklogNormal);
                }
            }

        /**
         * {@inheritDoc}
         */
        public void optimisticFlush()
            {
            try
                {
                ensureValid();
                flush();
                }
            catch (IllegalArgumentException e) {} // connection closed
            }

        /**
         * Allocate a header from the f_bufHeaders buffer.
         *
         * @return header as a slice from f_bufHeaders
         */
        protected final ByteBuffer allocateHeader()
            {
            // Carves the next 18 bytes off f_bufHeaders as an independent slice and moves the
            // position past them. The constructor allocates room for four such headers.
            f_bufHeaders.limit(f_bufHeaders.position() + MESSAGE_HEADER_SIZE);
            ByteBuffer buf = f_bufHeaders.slice();
            f_bufHeaders.position(f_bufHeaders.limit());

            return buf;
            }

        /**
         * Obtain a description of this connection.
         *
         * @return description for this connection
         */
        @Override
        public String toString()
            {
            // based on the last times, capture local and remote stats
            long ldtLast    = this.m_ldtConnStatsLast;
            long cbSentLast = this.m_cbConnSentLast;
            long cFragSentLast = this.m_cConnFragSentLast;
            long cbRecvLast = this.m_cbConnRecvLast;
            long cFragRecvLast = this.m_cConnFragRecvLast;

            long ldtNow     = System.currentTimeMillis();
            long cbSent     = this.m_cbConnSent;
            long cFragSent  = this.m_cConnFragSent;
            long cbRecv     = this.m_cbConnRecv;
            long cFragRecv  = this.m_cConnFragRecv;

            // Rates cover the time since the previous toString, and each call starts a new window.
            this.m_ldtConnStatsLast = ldtNow;
            this.m_cbConnSentLast   = cbSent;
            this.m_cConnFragSentLast = cFragSent;
            this.m_cbConnRecvLast   = cbRecv;
            this.m_cConnFragRecvLast = cFragRecv;
            // A floor of 1 ms avoids dividing by zero when called twice within one millisecond.
            long     cMillis  = Math.max(1, ldtNow - ldtLast);
            cbSent           -= cbSentLast;
            cFragSent        -= cFragSentLast;
            cbRecv -= cbRecvLast;
            cFragRecv        -= cFragRecvLast;

            LightBusDriver.Receiver receiver = m_receiver;
            // m_ldtConnect == 0 means no connect attempt is running. Otherwise the time since the
            // attempt started is shown.
            return super.toString() + (m_fEstablished ? "" : (m_ldtConnect == 0
                ? (m_cAckConnection == 0 ? ", unestablished" : ", reestablishing") :
                    (m_cAckConnection == 0? ", establishing=" : ", reestablishing=") + new Duration(System.currentTimeMillis() - m_ldtConnect, Duration.Magnitude.MILLI))) +
                (f_driver.f_aReceiver.length > 1 ? ", receiver=" + (receiver == null ? -1 : receiver.f_of) : "") +
                (m_bSeqConnIn == 0 && m_bSeqConnOut == 0 ? "" : ", connSeq(in=" + m_bSeqConnIn + ", out=" + m_bSeqConnOut + ")") +
                ", txRate(" + cFragSent * 1000 / cMillis + "frag/s, " + new Bandwidth(cbSent * 1000 / cMillis, Bandwidth.Rate.BYTES) + ")" +
                ", rxRate(" + cFragRecv * 1000 / cMillis + "frag/s, " + new Bandwidth(cbRecv * 1000 / cMillis, Bandwidth.Rate.BYTES) + ")" +
                (m_cFragCreditsIn == null && m_cFragCreditsOut == null ? "" : ", credits(in=" + m_cFragCreditsIn + ", out=" + m_cFragCreditsOut + ")") +
                ", delivered(in=" + m_cFragAppReceived + ", out=" + m_cAckApp + ")" +
                ", buffered=" + new MemorySize(m_cbBufferedConnection) + "/" + f_queueBacklog.size() +
                ", outstanding=" + new MemorySize(m_cbOutstandingConnection) + "/" + m_cFragOutstandingConnection;
            }

        //----- nested class: SingleFragmentBundle ------------------------------------

        /**
         * A Bundle with a single fragment.
         */
        public class SingleFragmentBundle
                extends HeaderFragment
                implements FragmentBundle, Runnable
            {

            /**
             * Construct the new SingleFragmentBundle.
             *
             * @param peer  the peer to transmit this message to
             * @param bufHeader  the message header
             * @param keyHeader  the registration key for the header
             * @param bufseq  the fragment
             * @param cbBufSeq  the length of the fragment in bytes
             * @param receipt  the receipt for the fragment
             */
            public SingleFragmentBundle(EndPoint peer, ByteBuffer bufHeader, RegistrationKey keyHeader,
                                        BufferSequence bufseq, long cbBufSeq, Object receipt)
                {
                super(peer, bufHeader, keyHeader, bufseq, receipt);
                // Adds the 18-byte header to the payload length. A 9-byte sync payload gives 27.
                f_cbLength = cbBufSeq + MESSAGE_HEADER_SIZE;
                }

            /**
             * {@inheritDoc}
             */
            public long getLength()
                {
                return f_cbLength;
                }


            /**
             * {@inheritDoc}
             */
            public void run()
                {
                // This object is both a FragmentBundle and a Fragment. The cast selects the bundle
                // overload, which would otherwise be ambiguous.
                LightConnection.this.send((FragmentBundle) this);
                }

            /**
             * {@inheritDoc}
             */
            public LightConnection getConnection()
                {
                return LightConnection.this;
                }

            /**
             * {@inheritDoc}
             */
            public int getFragmentCount()
                {
                return 1;
                }

            /**
             * {@inheritDoc}
             */
            public Fragment getFragment(int of)
                {
                // this is the only fragment in the bundle
                if (of == 0)
                    {
                    // The bundle is its own single fragment.
                    return this;
                    }
                else
                    {
                    throw new IndexOutOfBoundsException();
                    }
                }

            // ----- data members ---------------------------------------------

            /**
             * The length of the fragment in bytes.
             */
            protected final long f_cbLength;
            }

        // ----- nested class: MultiFragmentBundle -------------------------------------

        /**
         * A Bundle with multiple fragment.
         */
        public class MultiFragmentBundle
                implements FragmentBundle, Runnable
            {
            /**
             * Construct the fragment bundle;
             *
             * @param aFragment the fragments that make up the bundle
             */
            public MultiFragmentBundle(Fragment[] aFragment)
                {
                f_aFragment = aFragment;
                }

            /**
             * {@inheritDoc}
             */
            public void run()
                {
                send(this);
                }

            /**
             * {@inheritDoc}
             */
            public LightConnection getConnection()
                {
                return LightConnection.this;
                }

            /**
             * {@inheritDoc}
             */
            public long getLength()
                {
                // Recomputed on every call, as the sum of the fragment lengths.
                long cb = 0;
                for (Fragment frag : f_aFragment)
                    {
                    cb += frag.getLength();
                    }
                return cb;
                }

            /**
             * {@inheritDoc}
             */
            public int getFragmentCount()
                {
                return f_aFragment.length;
                }

            /**
             * {@inheritDoc}
             */
            public Fragment getFragment(int of)
                {
                return f_aFragment[of];
                }

            // ----- data members ---------------------------------------------

            /**
             * The fragments that make up the message.
             */
            protected final Fragment[] f_aFragment;
            }


        // ----- nested class: HeaderFragment ---------------------------------

        /**
         * A fragment with a message header and a specified payload (BufferSequence).
         */
        protected class HeaderFragment
                implements KeyedBufferSequence, Fragment
            {
            /**
             * Construct the HeaderFragment.
             *
             * @param peer        the peer of the message
             * @param bufHeader   the message header
             * @param keyHeader   the registration key of the message header, or null
             * @param bufseq      the payload for the message
             * @param receipt     the receipt for the message
             */
            public HeaderFragment(EndPoint peer, ByteBuffer bufHeader, RegistrationKey keyHeader,
                                   BufferSequence bufseq, Object receipt)
                {
                // Every fragment built counts as produced. Together with m_cFragCopied this gives
                // the zero-copy share in getDescription.
                m_cFragProduced += 1;
                f_peer     = peer;
                f_bufHeader = bufHeader;
                f_keyHeader = keyHeader;
                f_bufseq    = bufseq;
                f_receipt   = receipt;
                }

            // ---- AbstractSocketBus.Event -----------------------------------------

            /**
             * {@inheritDoc}
             */
            public Object getReceipt()
                {
                return f_receipt;
                }

            /**
             * {@inheritDoc}
             */
            public boolean isOrdered()
                {
                // Only fragments built on this connection's credit header are unordered, decided
                // by identity and not by content.
                return f_bufHeader != f_bufHeaderCredit;
                }

            /**
             * {@inheritDoc}
             */
            public void onCompletion(Exception ioe)
                {
                // Pairs with send(): each successful send raises the high-priority count and each
                // completion lowers it. Flushes keep collecting completions while it is above
                // zero. Lazy ack skips both.
                if (!f_fLazyAck)
                    {
                    m_cHighPriorityCompletions -= 1;
                    }
                }


            /**
             * {@inheritDoc}
             */
            public boolean send(RemoteQueue queue)
                    throws IOException
                {
                // The third argument depends only on one context flag bit.
                boolean fSent = queue.send(this, this, (f_nFlags & 4) == 0 ? 0 : 1);
                if (fSent && !f_fLazyAck)
                    {
                    m_cHighPriorityCompletions += 1;
                    }
                return fSent;
                }


            // -----  KeyedBufferSequence -------------------------------

           /**
            * {@inheritDoc}
            */
            public long getLength()
                {
                return f_bufseq.getLength() + MESSAGE_HEADER_SIZE;
                }

            /**
             * {@inheritDoc}
             */
            public long getRequestLength()
                {
                return getLength();
                }

            /**
             * {@inheritDoc}
             */
            public int getBufferCount()
                {
                return f_bufseq.getBufferCount() + 1;
                }

            /**
             * {@inheritDoc}
             */
            public ByteBuffer getBuffer(int iBuffer)
                {
                // The caller gets a duplicate and may move its position without disturbing the
                // buffer kept here.
                return getUnsafeBuffer(iBuffer).duplicate();
                }

            /**
              * {@inheritDoc}
             */
            public ByteBuffer getUnsafeBuffer(int iBuffer)
                 {
                 // Buffer 0 is the header, so payload indices are shifted by one.
                 if (iBuffer == 0)
                    {
                    return f_bufHeader;
                    }

                // need to make sure the buffer is or can be a registered buffer
                ByteBuffer  buf   = f_bufseq.getUnsafeBuffer(iBuffer - 1);
                boolean fDirect = buf.isDirect();
                // Only a direct buffer can be registered, and it needs a key only when a registry
                // exists.
                RegistrationKey     key   = f_regKey == null || !fDirect ? null : f_regKey.getKey(buf);

                // A heap buffer, or a direct one the registry does not know, is copied once into a
                // buffer from the manager. The copy is cached and reused on later calls.
                if (!fDirect || key == null && f_regKey != null)
                    {
                    ByteBuffer[] aBufGarbage = m_aBufGarbage;
                    if (aBufGarbage == null)
                        {
                        // Counted once per fragment, however many of its buffers are copied.
                        ++m_cFragCopied;
                        aBufGarbage = m_aBufGarbage = new ByteBuffer[f_bufseq.getBufferCount()];
                        }

                    if (aBufGarbage[iBuffer - 1] == null)
                        {
                        int cb = f_bufseq.getBufferLength(iBuffer - 1);
                        ByteBuffer bufNew = f_mgr.acquire(cb);
                        // Copies the remaining bytes of the source buffer and flips the copy ready
                        // for reading.
                        bufNew.put(buf).flip();
                        aBufGarbage[iBuffer - 1] = bufNew;
                        return bufNew;
                        }

                    buf = aBufGarbage[iBuffer - 1];
                    }

                return buf;
                }

            /**
             * {@inheritDoc}
             */
            public int getBufferPosition(int iBuffer)
                {
                return getUnsafeBuffer(iBuffer).position();
                }

            /**
             * {@inheritDoc}
             */
            public int getBufferLimit(int iBuffer)
                {
                return getUnsafeBuffer(iBuffer).limit();
                }

            /**
             * {@inheritDoc}
             */
            public int getBufferLength(int iBuffer)
                {
                return getUnsafeBuffer(iBuffer).remaining();
                }

            /**
             * {@inheritDoc}
             */
            public RegistrationKey getKey(int iBuffer)
                {
                // For payload buffers this requires a registry. It looks up the buffer actually
                // sent, which may be a copy.
                return iBuffer == 0 ? f_keyHeader : f_regKey.getKey(getUnsafeBuffer(iBuffer));
                }

            /**
             * {@inheritDoc}
             */
            public RegistrationKey[] getKeys()
                {
                throw new UnsupportedOperationException();
                }

            /**
             * {@inheritDoc}
             */
            public void getKeys(int iBuffer, int cKeys, RegistrationKey[] aKeyDest, int iDest)
                {
                throw new UnsupportedOperationException();
                }

            /**
             * {@inheritDoc}
             */
            public ByteBuffer[] getBuffers()
                {
                throw new UnsupportedOperationException();
                }

            /**
             * {@inheritDoc}
             */
            public void getBuffers(int iBuffer, int cBuffers, ByteBuffer[] abufDest, int iDest)
                {
                throw new UnsupportedOperationException();
                }


            // ----- Collection -----------------------------------------------

            /**
             * {@inheritDoc}
             */
            public void dispose()
                {
                dispose(false);
                }

            /**
             * {@inheritDoc}
             */
            public Object dispose(boolean fTakeContent)
                {
                // Releases only the copies made for sending. The header and the payload stay with
                // their owners.
                ByteBuffer[] aBufGarbage = m_aBufGarbage;
                if (aBufGarbage != null)
                    {
                    for (ByteBuffer buf : aBufGarbage)
                        {
                        if (buf != null)
                            {
                            f_mgr.release(buf);
                            }
                        }
                    m_aBufGarbage = null;
                    }

                // With fTakeContent, the receipt is returned to the caller.
                return fTakeContent ? f_receipt : null;
                }

            /**
             * {@inheritDoc}
             */
            public Type getType()
                {
                return Type.RECEIPT;
                }

            /**
             * {@inheritDoc}
             */
            public EndPoint getEndPoint()
                {
                return f_peer;
                }

            /**
             * {@inheritDoc}
             */
            public Object getContent()
                {
                return f_receipt;
                }


            // ----- data members ------------------------------------------

            /**
             * The peer of this message
             */
            protected final EndPoint f_peer;

            /**
             * The message header.
             */
            protected final ByteBuffer f_bufHeader;
            /**
             * The header key, or null if not registered
             */
            protected final RegistrationKey f_keyHeader;

            /**
             * The core payload of the message.
             */
            protected final BufferSequence f_bufseq;

            /**
             * The message receipt.
             */
            protected final Object f_receipt;

            /**
             * Copies of payload buffers which could not be used directly,
             * released on dispose
             */
            protected ByteBuffer[] m_aBufGarbage;
            }


        // ----- data members ---------------------------------------------

        /**
         * Statistics snapshots from the last description.
         */
        long m_cConnFragSentLast;
        long m_cbConnSentLast;
        long m_cConnFragRecvLast;
        long m_cbConnRecvLast;
        long m_ldtConnStatsLast;

        boolean m_fAccept;

        /**
         * The remote queue used to send to the peer, or null if closed.
         */
        protected RemoteQueue m_queueTx;

        /**
         * The header for credit messages.
         */
        protected final ByteBuffer f_bufHeaderCredit;

        /**
         * The excessive backlog event for this connection.
         */
        protected final Event f_eventBacklogExcessive;

        /**
         * The normal backlog event for this connection.
         */
        protected final Event f_eventBacklogNormal;

        /**
         * Indicates whether this connection is in an excessive backlog state.
         */
        protected boolean m_fBacklog;

        /**
         * The number of fragments sent on this connection.
         */
        protected long m_cConnFragSent;

        /**
         * The number of bytes sent on this connection.
         */
        protected long m_cbConnSent;

        /**
         * The number of fragments received on this connection.
         */
        protected long m_cConnFragRecv;

        /**
         * The number of bytes received on this connection.
         */
        protected long m_cbConnRecv;

        /**
         * The receiver associated with this connection.
         */
        protected LightBusDriver.Receiver m_receiver;

        /**
         * The outbound credits, or null if credits are not used.
         */
        protected AtomicInteger m_cFragCreditsOut;

        /**
         * Indicates that credits should be requested from the peer.
         */
        protected volatile boolean m_fRequestCredits;

        /**
         * The inbound credits, or null if credits are not used.
         */
        protected AtomicInteger m_cFragCreditsIn;

        /**
         * The number of remote credits that have been collected.
         */
        protected final AtomicInteger f_cFragCreditsCollected = new AtomicInteger();

        /**
         * The unsent fragment backlog.
         */
        protected final Deque<Fragment> f_queueBacklog = new ArrayDeque<Fragment>();

        /**
         * The fragments to resend after a delivery failure, or null if not reconnecting.
         */
        protected Deque<Fragment> m_queueResend;

        /**
         * The number of bytes in the backlog of fragments awaiting delivery.
         */
        protected long m_cbBufferedConnection;

        /**
         * The current number of fragments whose send is awaiting completion.
         */
        protected int m_cFragOutstandingConnection;

        /**
         * The number of bytes of fragments whose send is awaiting completion.
         */
        protected long m_cbOutstandingConnection;

        /**
         * Indicates whether this connection is blocked on credit. (credit-based-backlog)
         */
        protected boolean m_fCreditBasedBacklog;

        /**
         * The message headers (do not access directly, but instead use allocateHeader)
         * <p>1. ByteBuffer f_bufHeaderSync;
         * <p>2. ByteBuffer f_bufHeaderCredit;
         */
        protected final ByteBuffer f_bufHeaders;

        /**
         * The registration key for f_bufHeaders, or null if not required.
         */
        protected final RegistrationKey f_keyHeaders;

        /**
         * The header for sync messages.
         */
        protected final ByteBuffer f_bufHeaderSync;

        /**
         * The number of fragments received but not yet returned as credits to the remote connection.
         */
        protected int m_cFragmentConsumedCredits;

        /**
         * The reusable NIO buffer sequence used to send fragments.
         */
        protected ByteBuffer[] m_abufSockOut;

        /**
         * The most recently read/owned local buffer to be used by node/socket IO.
         */
        protected ByteBuffer m_bufSockIn;

        /**
         * Indicates that the connection has been established.
         */
        protected boolean m_fEstablished;

        /**
         * Indicates that a sync of this connection is in progress.
         */
        protected boolean m_fSyncing;

        /**
         * Timestamp of last reconnect.
         */
        protected long m_ldtConnect;

        /**
         * Total acks received.
         */
        protected long m_cAckConnection;

        /**
         * Number of acknowledged application messages.
         */
        protected long m_cAckApp;

        /**
         * Number of received application messages.
         */
        protected long m_cFragAppReceived;

        /**
         * Number of fragments to drop due to failover.
         */
        protected long m_cFragAppDrop;

        /**
         * The sequence number for the connection, incremented on failover.
         */
        protected byte m_bSeqConnOut;

        /**
         * The sequence number for the connection expected, accepted on failover.
         */
        protected byte m_bSeqConnIn;
        }


    // ----- nested class: FragmentCollector --------------------------------

    /**
     * Create the collector for fragments received for this bus.
     *
     * @return the fragment collector
     */
    protected abstract FragmentCollector instantiateFragmentCollector();

    /**
     * Receives inbound message sequences for this bus and turns flush requests from the receive
     * side into transmit work.
     */
    protected abstract class FragmentCollector
            implements Collector<BufferSequence>
        {
        /**
         * Indicates an ack-aggressive flush is required.
         */
        protected volatile boolean m_fTxFlushRequired;

        /**
         * Indicates that a background ack-scouring Task needs to be scheduled.
         */
        protected boolean m_fTxBgFlushRequired;

        /**
         * Schedule the disconnection of all connections associated with a
         * failed receiver.
         *
         * @param receiver the receiver that reported a failure
         * @param e the reason for the failure
         */
        public void onReceiverFailure(LightBusDriver.Receiver receiver, Throwable e)
            {
            for (Connection conn : AbstractLightBus.this.getConnections())
                {
                LightConnection mconn = (LightConnection) conn;
                // The failed receiver serves only some connections, and only those are dropped.
                if (mconn.m_receiver == receiver)
                    {
                    // drop all further fragments from this connection
                    mconn.m_cFragAppDrop = Long.MAX_VALUE;
                    conn.scheduleDisconnect(e);
                    }
                }
            }

        /**
         * Add a buffer sequence to the fragment collector for processing.
         *
         * @param bufseq  the buffer sequence received
         */
        public void add(BufferSequence bufseq)
            {
            add(new BufferSequenceInputStream(bufseq), bufseq);
            }


        // ----- Collection interface -------------------------------------------

        /**
         * Add a buffer sequence to the fragment collector for processing.
         *
         * @param stream  a buffer input stream created from the buffer sequence
         * @param bufseq  the buffer sequence received
         */
        public abstract void add(BufferSequenceInputStream stream, BufferSequence bufseq);

        /**
         * {@inheritDoc}
         */
        public void flush()
            {
            flushEvents();
            // Flags are cleared before acting, so a request raised during the flush is kept for
            // the next call.
            if (m_fTxFlushRequired)
                {
                m_fTxFlushRequired = false;
                AbstractLightBus.this.flush();
                }
            if (m_fTxBgFlushRequired)
                {
                m_fTxBgFlushRequired = false;
                AbstractLightBus.this.f_taskTx.FLUSH.schedule();
                }
            }

        /**
         * Obtain the SocketBus to which this FragmentCollector belongs.
         *
         * @return the SocketBus
         */
        public AbstractLightBus getBus()
            {
            return AbstractLightBus.this;
            }
        }


    // ----- constants ------------------------------------------------------

    protected static final int MESSAGE_HEADER_SIZE = 18;
    /**
     * Offsets within the 18-byte header: 8-byte destination id, 8-byte source id, then the
     * sequence and type bytes.
     */
    protected static final int MESSAGE_CONN_SEQ_OFFSET = 16;
    protected static final int MESSAGE_TYPE_OFFSET = 17;
    protected static final byte HEADER_TYPE_CREDIT = 2;
    protected static final byte HEADER_TYPE_SYNC = 3;
    /**
     * 8-byte acknowledged count plus 1 propagate byte.
     */
    protected static final int MESSAGE_SYNC_SIZE = 9;
    protected static final int MIN_CREDIT_ALLOWANCE = 3;
    /**
     * Ordered sends keep one credit in reserve for unordered traffic.
     */
    protected static final int MIN_CREDIT_APP_SEND = 2;


    // ----- data members ---------------------------------------------------

    /**
     * Statistics snapshots from the last description.
     */
    long m_cFragSentLast;
    long m_cSendForegroundLast;
    long m_cSendBackgroundLast;
    long m_cAckForegroundLast;
    long m_cAckBackgroundLast;
    long m_cAckSystemLast;
    long m_cMicroTxSpinLast;
    long m_cFragCopiedLast;
    long m_cFragProducedLast;
    long m_cbSentLast;
    long m_cbRecveivedLast;
    long m_cFragRecveivedLast;
    long m_cCopyFragReceivedLast;
    long m_cAwaitSystemLast;
    long m_cAwaitUserLast;
    long m_cFragTxRetryLast;
    long m_cFragTxNoRxSpaceLast;
    long m_cFragTxNoTxSpaceLast;
    long m_cFragTxNotEmptyLast;

    /**
     * The time of the last description.
     */
    long m_ldtLast = System.currentTimeMillis();

    /**
     * Buffer used to signal when the transmit thread is busy polling to avoid
     * system calls to await.
     */
    protected final ByteBuffer f_bufTxWakeup = ByteBuffer.allocateDirect(1);

    /**
     * The LightBus driver.
     */
    protected final LightBusDriver f_driver;

    /**
     * The buffer manager.
     */
    protected final BufferManager f_mgr;

    /**
     * The buffer manager registration key registry (if any), used for
     * efficient zero-copy processing.
     */
    protected final KeyRegistry f_regKey;

    /**
     * The receiver bound to a polling event collector, if any.
     */
    protected LightBusDriver.Receiver m_receiverPolling;

    /**
     * The transmit context.
     */
    protected final Context f_ctxTx;

    /**
     * The context flags.
     */
    protected final int f_nFlags;

    /**
     * The transmit context's selectable channel.
     */
    protected final SelectableChannel f_ctxTxChan;

    /**
     * Used to track that local user (aka excessive) backlogs have been experienced by some remote peer connection.
     */
    protected final AtomicInteger f_cLocalBacklogExcessive = new AtomicInteger();

    /**
     * The mapping of peer ids to connections.
     */
    protected final LongArray<LightConnection> f_laPeers = new CopyOnWriteLongArray<LightConnection>();

    /**
     * Tasks to be run by whichever thread holds the transmit lock.
     */
    protected final Queue<Runnable> f_queueTxTask = new ConcurrentLinkedQueue<Runnable>();

    /**
     * The transmit lock state.
     */
    protected final AtomicInteger f_lockTx = new AtomicInteger(TX_UNLOCKED);

    /**
     * Possible values representing status of transmit thread
     */
    protected static final int TX_UNLOCKED = 0;
    /**
     * FOREGROUND means a caller thread in flush(boolean) holds the lock. BACKGROUND means
     * BacklogTransmitter.process holds it.
     */
    protected static final int TX_LOCK_FOREGROUND = 1;
    protected static final int TX_LOCK_BACKGROUND = 2;

    /**
     * The task to process the transmit queue.
     */
    protected final BacklogTransmitter f_taskTx = new BacklogTransmitter();

    /**
     * Read/write lock governing Connection validity and lifecycle.
     */
    protected final ReadWriteLock f_lockConnection = new ReentrantReadWriteLock();

    /**
     * The read lock used for {@link Connection} validity checking.
     */
    protected final Lock f_lockReadConnection = f_lockConnection.readLock();

    /**
     * The write lock used for {@link Connection} lifecycle management.
     */
    protected final Lock f_lockWriteConnection = f_lockConnection.writeLock();

    /**
     * The number of microseconds to spend busy wait foreground flushing
     */
    protected final int f_cMicrosBusyFlush;

    /**
     * The number of microseconds to spend busy wait background flushing
     */
    protected final int f_cMicrosBusyBackgroundFlush;

    /**
     * The number of milliseconds interval for auto-flush
     */
    protected final int f_cMillisAutoFlush;

    /**
     * The number of cumulative local buffered bytes that will cause a foreground flushing
     */
    protected final long f_cbAutoFlush;

    /**
     * The number of cumulative local fragments that will cause a foreground flushing
     */
    protected final long f_cFragAutoFlush;

    /**
     * The total number of bytes buffered but not yet sent.
     */
    protected final AtomicLong f_cbBuffered = new AtomicLong();

    /**
     * The total number of fragments buffered but not yet sent.
     */
    protected final AtomicLong f_cFragBuffered = new AtomicLong();

    /**
     * The portion of the backlog blocked awaiting credits.
     */
    protected long m_cbBufferedCredits;

    /**
     * The number of bytes awaiting sending completions.
     */
    protected long m_cbOutstanding;

    /**
     * The number of fragments awaiting completion.
     */
    protected int m_cFragOutstanding;

    /**
     * The maximum number of fragments that may be simultaneously sent but not yet complete.
     */
    protected final long f_cFragTxLimit;

    /**
     * The maximum number of bytes that may be simultaneously sent but not yet complete.
     */
    protected final int f_cbTxLimit;

    /**
     * Indicates whether the global backlog is excessive.
     */
    protected final AtomicBoolean f_fBacklogGlobal = new AtomicBoolean();

    /**
     * The maximum number of bytes that may be simultaneously sent by an individual connection.
     */
    protected final int f_cbTxLimitConn;

    /**
     * The desired maximum number of outstanding packets before polling.
     */
    protected final long f_cAckPollLimit;

    /**
     * Flag indicating whether high priority completions should be marked as completed as soon as they are sent
     */
    protected final boolean f_fLazyAck;


    // ----- data members (statistics) ------------------------------------

    /**
     * The number of fragments sent.
     */
    protected long m_cFragSent;

    /**
     * The aggregated number of fragments completed.
     */
    protected long m_cAcks;

    /**
     * The number of fragments sent in the foreground.
     */
    protected long m_cSendForeground;

    /**
     * The number of fragments acked in the foreground.
     */
    protected long  m_cAckForeground;

    /**
     * The number of fragments acked using at least one context OS await.
     */
    protected long  m_cAckSystem;

    /**
     * The number of user-land only context awaits.
     */
    protected long m_cAwaitUser;

    /**
     * The number of context awaits that yielded to the system.
     */
    protected long m_cAwaitSystem;

    /**
     * The number of fragments sent in the background.
     */
    protected long m_cSendBackground;

    /**
     * The number of fragments acked in the background.
     */
    protected long m_cAckBackground;

    /**
     * The number of generated send fragments.
     */
    protected long m_cFragProduced;

    /**
     * The number of generated send fragments that had to be copied.
     */
    protected long m_cFragCopied;

    /**
     * The number of High priority completions.
     */
    protected long m_cHighPriorityCompletions;

    /**
     * The number of synchronizations
     */
    protected int m_cSyncing;

    /**
     * The last system call timestamp, or zero if never.
     */
    protected long m_ldtOSAwaitLast;

    /**
     * The timestamp of the next accept connection.
     */
    protected final AtomicLong f_ldtNextAccept = new AtomicLong();

    /**
     * The actual number of bytes sent.
     */
    protected long m_cbSent;

    /**
     * The number of actual bytes received.
     */
    protected final AtomicLong f_cbReceived = new AtomicLong();

    /**
     * The actual number of received fragments.
     */
    protected final AtomicLong f_cFragReceived = new AtomicLong();

    /**
     * The actual number of received fragments that had to be copied.
     */
    protected final AtomicLong f_cCopyFragReceived = new AtomicLong();

    /**
     * The timestamp of the last bus sync issued.
     */
    protected long m_ldtSyncLast;

    /**
     * The number of retries.
     */
    protected long m_cFragTxRetry;

    /**
     * The number of retries due to lack of receiver window.
     */
    protected long m_cFragTxNoRxSpace;

    /**
     * The number of retries due to lack of transmit window.
     */
    protected long m_cFragTxNoTxSpace;

    /**
     * The number of bypassed send attempts due to a non-empty backlog.
     */
    protected long m_cFragTxNotEmpty;

    /**
     * The contention free health stamp composed of:
     *   millisecond timestamp, awaits, pass count
     */
    protected volatile long m_lHealthStamp;
    }
