package com.oracle.common.internal.net.ipclw.mql;

import com.oracle.common.base.Blocking;
import com.oracle.common.base.MutableLong;
import com.oracle.common.io.BufferManager;
import com.oracle.common.io.BufferManagers;
import com.oracle.common.io.BufferSequence;
import com.oracle.common.io.BufferSequenceOutputStream;
import com.oracle.common.io.MultiBufferSequence;
import com.oracle.common.io.SingleBufferSequence;
import com.oracle.common.net.InetAddresses;
import com.oracle.common.util.MemorySize;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Context provides a simple API to an MQL instance bound to an {@code InetAddress}.
* <p>
* This also provides a mechanism to integrate MQL events with normal Java Selectors in event-driven applications.
*/
public final class Context
    implements Closeable
    {
    // ----- constants ------------------------------------------------------

    /**
    * The maximum message size.
    */
    public static final int MAX_MSG_SIZE   = 1024 * 1024 - Unsafe.MQL_AOP_MAXSZ;

    
    /**
    * The maximum size of a single RDMA copy.
    */
    public static final int MAX_RDMA_SIZE   = Unsafe.MQL_MAX_RDMASIZE;
    
    /**
    * The maximum number of buffers for a single message.
    */
    public static final int MAX_MSG_BUFSEQ   = 3;
    
    /**
    * The maximum number of buffers for an RDMA operation.
    */
    public static final int MAX_RDMA_BUFSEQ = 3;
    
    /**
    * {@link #await} value to force an immediate return of pending events and never block.
    */
    public static final int AWAIT_USR_IMMEDIATE  = 0;

    /**
    * {@link #await} value to force an immediate return of pending events and never block.
    */
    public static final int AWAIT_SYS_IMMEDIATE  = 0;
    
    /**
    * {@link #await} value to allow an indefinite blocking of await.
    */
    public static final int AWAIT_SYS_INDEFINITE = Integer.MAX_VALUE;
    
    /**
    * {@link #await} value to skip polling of system file descriptors.
    */
    public static final int AWAIT_SYS_NONE       = -1;
    
    /**
    * {@link #await} value to perform a single wait pass only.
    */
    public static final int AWAIT_SYS_NO_ARM     = -2;

    // ----- constructors ---------------------------------------------------

    /**
    * Allocate an MQL context using all defaults.
    *
    * @see Dependencies
    */
    public Context()
        {
        this(null);
        }
    
    /**
    * Allocate an MQL context.
    *
    * @param deps optional Dependencies to configure the Context.
    * 
    * @see Dependencies
    *
    * @throws IllegalArgumentException if the Dependencies have an illegal state identified on this invocation
    */
    public Context(Dependencies deps)
        {
        // The caller's dependencies are copied, so later changes to them do not reach this
        // context. validate throws IllegalArgumentException on bad settings.
        DefaultDependencies f_depsIn = deps == null ? new DefaultDependencies() : new DefaultDependencies(deps);
        f_deps = f_depsIn.validate();
        f_nUnsafe = f_deps.getUnsafeOptions();
        f_bufMgr = f_deps.getBufferManager();
        KeyRegistry regKey = null;
        // A multi-interface registry is looked up by this context's address. An IOException leaves
        // no registry.
        if (f_bufMgr instanceof MultiInterfaceKeyRegistry)
            {
            try {
                regKey = ((MultiInterfaceKeyRegistry)f_bufMgr).getRegistry(f_deps.getInetAddress());
                }
            catch (IOException e) {}
            }
        else if (f_bufMgr instanceof KeyRegistry)
            {
            regKey = (KeyRegistry)f_bufMgr;
            }
        // The registry is kept only when its context is the same object as the parent context from
        // the dependencies, null included. Otherwise header buffers are registered by this context
        // when ZCOPY is set.
        f_regKey = regKey != null && regKey.getContext() == f_deps.getParentContext() ? regKey : null;
        }

    /**
    * Detach this {@code Context} from the native keep-alive.
    */
    @Override
    protected void finalize() 
            throws Throwable
        {
        // Releases this context's attachment to the native keep-alive.
        f_keepAlive.detach(this);
        }

    // ----- accessors ------------------------------------------------------

    /**
    * @return this library major version.
    */
    public int getMajorVersion()
        {
        return 1;
        }
    
    /**
    * @return this library minor version.
    */
    public int getMinorVersion()
        {
        return 1;
        }
    
    // ----- callbacks ------------------------------------------------------

    /**
    * A callback to signal that write space has become available.
    */
    public interface WriteSpaceCallback
        {
        /**
        * Invoked when write space has become available.
        *
        * @return a boolean result for the callback
        */
        boolean onWriteSpace() 
            throws IOException;
        }

    /**
    * Set or clear the callback to be notified of having write space available.
    *
    * @param callbackWriteSpace the callback to be driven when write space becomes available, or null
    */
    public void setWriteSpaceCallback(WriteSpaceCallback callbackWriteSpace)
        {
        m_callbackWriteSpace = callbackWriteSpace;
        }
    
    /**
    * Set or clear the callback to be notified of having received an RDMA immediate message.
    *
    * @param callbackRead the callback to be driven for received immediate messages, or null
    */
    public void setRdmaImmediateCallback(LocalQueue.ReadCallback callbackRead)
        {
        m_callbackRdmaMessage = callbackRead;
        }
    
    /**
    * SelectorCallback notification allows a mapping to be made between the underlying transport and the OS
    * file descriptors associated with the transport.
    */
    public interface SelectorCallback
        {
        /**
        * Notify of a change in the interest ops for a channel wrapping an MQL file descriptor.
        * 
        * @param channel the NIO channel wrapping the associated file descriptor
        * 
        * @param nOps the interest ops as defined by {@link SelectionKey}, or 0 if there is no longer any interest
        */
        void onInterest(SelectableChannel channel, int nOps)
                throws IOException;
        }
    
    /**
    * Set or clear the Selector callback.
    * <p>
    * When the callback is cleared, the previous callback is notified of zero interest for each active channel.
    *
    * @param callback the callback, or <code>null</code> to cancel the callback notification.
    *
    * @throws IOException in general.
    */
    public void setSelectorCallback(SelectorCallback callback)
            throws IOException
        {
        // Synchronized unless UNSAFE_SYNCHRONIZATION is set, in which case the caller must
        // serialize every call into the context.
        if ((f_nUnsafe & Dependencies.UNSAFE_SYNCHRONIZATION) == 0)
            {
            synchronized (this)
                {
                setSelectorCallbackInternal(callback);
                }
            }
        else
            {
            setSelectorCallbackInternal(callback);
            }
        }
    
    void setSelectorCallbackInternal(SelectorCallback callback)
            throws IOException
        {
        // Not allowed within await or its callbacks.
        ensureOpenNotWaiting();
        SelectorCallback callbackOld = m_callbackSelector;
        m_callbackSelector = callback;
        
        // Only clearing an existing callback sends notifications. Replacing one callback with
        // another sends nothing.
        if (callback == null && callbackOld != null)
            {
            Throwable eThrow = null;
            
            for (int i = 0; i < f_anFDsActive.length; ++i)
                {
                int nFD = f_anFDsActive[i];
                // An fd of 0 ends the list, so fd 0 itself cannot be tracked as active.
                if (nFD == 0)
                    {
                    // found terminator
                    break;
                    }
    
                // clear the active entry
                f_anFDsActive[i] = 0;
                
                PollFD pollFD = f_mapFDs.get(f_mutableLongTemp.set(nFD));
                // Only channels with interest are told of zero interest. Their interest is reset,
                // so a later emitFDEvents treats them as new.
                if (pollFD.nOps != 0)
                    {
                    pollFD.nOps = 0;
                    try
                        {
                        callbackOld.onInterest(pollFD.chan, 0);
                        }
                    catch (Throwable e)
                        {
                        // Failures are deferred so every channel is notified.
                        eThrow = deferException(eThrow, e, "setSelectorCallback");
                        }                    
                    }
                }
            
            processDeferredException(eThrow);
            }
        }
        
    // ----- lifecycle ------------------------------------------------------

    /**
    * Open a new context according to the attached dependencies.
    *
    * @throws IOException if a problem occurs opening the underlying MQL context
    */
    public void open()
            throws IOException
        {
        synchronized(this)
            {
            // A closed context is never reopened.
            if (m_fClosed)
                {
                throw new IOException("context is closed");
                }
            if (m_pCtx != 0)
                {
                throw new IOException("already open");
                }
            
            Dependencies deps            = getDependencies();
            Unsafe.mql_initargs args     = new Unsafe.mql_initargs();
            Dependencies.Transport trans = deps.getTransport();
            if (trans == null)
                {
                trans = Dependencies.Transport.DEF;
                }
                            
            args.flags_mql_initargs           = deps.getFlags();
            args.maxwrtspc_mql_initargs       = deps.getMaximumWriteSpaceBytes();
            args.trans_mql_initargs           = trans.ordinal();
            args.maxmsg_mql_initargs          = deps.getMaximumOutstandingMessageCount();
            args.maxmsgsz_mql_initargs        = deps.getMaximumMessageSizeBytes();  
            args.ip_mql_initargs              = ByteBuffer.allocate(4).put(deps.getInetAddress().getAddress()).order(ByteOrder.nativeOrder()).getInt(0);
            // Both native callbacks are fields of this context, so they stay reachable as long as
            // the context does.
            args.wscb_mql_initargs            = f_callbackUnsafeWritespace;
            args.imdcb_mql_initargs           = f_callbackUnsafeRdmaRead;
            args.maximdmsg_mql_initargs       = deps.getMaximumImmediateReceiveMessageCount();
            args.maximdmsgsz_mql_initargs     = deps.getMaximumImmediateReceiveMessageSizeBytes();

            Context ctxParent                 = deps.getParentContext();
            // flags_regctx is 1 without a parent when ZCOPY is set, 2 with a parent, and left at
            // its default otherwise.
            if (ctxParent == null)
                {
                if ((args.flags_mql_initargs & Dependencies.FLAG_ZCOPY) != 0)
                    {
                    args.flags_regctx_mql_initargs = 1;
                    }
                }
            else
                {
                try {
                    // The parent must already be open. This context joins its weak child set
                    // before the registration context is read, and the parent lock is taken while
                    // this one is held.
                    synchronized(ctxParent)
                        {
                        ctxParent.ensureOpen();

                        ctxParent.f_setChildren.add(this);
                        args.private_regctx_mql_initargs = Unsafe.mql_getregctx(ctxParent.m_pCtx);
                        args.flags_regctx_mql_initargs   = 2;
                        }
                    }
                catch (IOException e)
                    {
                    throw new IOException("invalid parent context", e);
                    }
                }

            args.raddr_rate_mqlextcnhthrt     = deps.getMaximumAddressResolutionRate();
            args.raddr_oust_mqlextcnhthrt     = deps.getMaximumOutstandingAddressResolutions();
            args.path_rate_mqlextcnhthrt      = deps.getMaximumPathResolutionRate();
            args.path_oust_mqlextcnhthrt      = deps.getMaximumOutstandingPathResolutions();

            Logger logger                     = deps.getLogger();
            // These trace settings apply when there is no logger.
            args.tracelevel_mql_ccb           = Unsafe.TraceLevel.LOW.ordinal();
            args.traceflags_mql_ccb           = 2;     
            if (logger != null)
                {
                // map the effective logger level onto the native trace settings
                args.logger = logger;
                
                Level levelLog = logger.getLevel();
                Logger loggerLevel = logger;
                // Walk up to the first ancestor with an explicit level. With none at all, INFO is
                // assumed.
                while (levelLog == null)
                    {
                    loggerLevel = loggerLevel.getParent();
                    if (loggerLevel == null)
                        {
                        levelLog = Level.INFO;
                        }
                    else
                        {
                        levelLog = loggerLevel.getLevel();
                        }
                    }
                
                // Level values rise with severity. OFF disables tracing; FINE and above (INFO,
                // WARNING and so on) map to LOW; FINER maps to MEDIUM; FINEST maps to HIGH; only
                // levels below FINEST, such as ALL, get HIGH with flags 3. Example: INFO (800)
                // maps to LOW.
                if   (levelLog.intValue() >= Level.OFF   .intValue())
                    {
                    args.tracelevel_mql_ccb = 0;
                    args.traceflags_mql_ccb = 0;                     
                    }
               else if (levelLog.intValue() >= Level.FINE.intValue())
                    {
                    args.tracelevel_mql_ccb = Unsafe.TraceLevel.LOW.ordinal();
                    args.traceflags_mql_ccb = 2;                     
                    }
               else if (levelLog.intValue() >= Level.FINER.intValue())
                    {
                    args.tracelevel_mql_ccb = Unsafe.TraceLevel.MEDIUM.ordinal();
                    args.traceflags_mql_ccb = 2;                     
                    }
               else if (levelLog.intValue() >= Level.FINEST.intValue())
                    {
                    args.tracelevel_mql_ccb = Unsafe.TraceLevel.HIGH.ordinal();
                    args.traceflags_mql_ccb = 2;
                    }
               else
                   {
                   args.tracelevel_mql_ccb = Unsafe.TraceLevel.HIGH.ordinal();
                   args.traceflags_mql_ccb = 3;
                   }
                }
                
            // system properties override the trace settings
            args.tracelevel_mql_ccb = Integer.parseInt(System.getProperty(Context.class.getName() + ".traceLevel", Integer.toString(args.tracelevel_mql_ccb)));
            // Both trace properties must parse as ints. When a logger is set, the level must also
            // be a valid TraceLevel ordinal, since it indexes TraceLevel.values() below.
            args.traceflags_mql_ccb = Integer.parseInt(System.getProperty(Context.class.getName() + ".traceFlags", Integer.toString(args.traceflags_mql_ccb)));
            
            // m_pCtx is set first because the calls below, setWakeupBuffer included, require an
            // open context.
            long pCtx = m_pCtx = Unsafe.mql_init(args);
            // MQL's receive buffers go into f_aBufRecv, which has four slots and is read by
            // doReadCallback.
            Unsafe.mql_getReceiveBuffers(pCtx, f_aBufRecv);
            m_cbHeader  = Unsafe.mql_hdrsz  (pCtx);
            m_cbName = Unsafe.mql_sz(pCtx, Unsafe.mqltyp.mqltypNAME.ordinal());
            m_cbKey  = Unsafe.mql_sz(pCtx, Unsafe.mqltyp.mqltypKEY .ordinal());
            m_nCtxId = Unsafe.mql_getContextId(pCtx);

            m_selector = Selector.open();
            // A fresh direct byte starts at zero, so the default wakeup buffer never ends a wait
            // by itself.
            setWakeupBuffer(ByteBuffer.allocateDirect(1));

            if (logger != null)
                {
                logger.fine("Opened " + this + " based on " + deps + ", trace(level=" + Unsafe.TraceLevel.values()[args.tracelevel_mql_ccb] + ", flags=" + args.traceflags_mql_ccb + ")");
                }
            }
        }
    
    /**
    * @return true iff an MQL context is successfully opened. 
    */
    public boolean isOpen()
        {
        // False before open and again after close.
        return m_pCtx != 0;
        }
    
    /**
    * Create a LocalQueue using the default LocalQueue dependencies of this Context.
    *
    * @return a new LocalQueue bound to this parent Context.
    */
    public LocalQueue openLocalQueue()
        {
        // The lock covers the lazy creation of the default queue dependencies.
        synchronized (this)
            {                
            return new LocalQueue(this, f_deps.getDefaultLocalQueueDependencies());
            }
        }
    
    /**
    * Create a LocalQueue using the supplied dependencies.
    *
    * @param deps the dependencies to configure this queue
    *
    * @return a new LocalQueue bound to this parent Context.
    */
    public LocalQueue openLocalQueue(LocalQueue.Dependencies deps)
        {
        return new LocalQueue(this, deps);
        }
    
    /**
    * Create a RemoteQueue.
    *
    * @return a new RemoteQueue bound to this parent Context.
    */
    public RemoteQueue openRemoteQueue()
        {
        return new RemoteQueue(this);
        }

    /**
    * Release native resources associated to this MQL Context.
    * <p>
    * Child Contexts, channels, bound queues and registrations are closed, and buffers acquired from the
    * BufferManager are released. The first exception encountered is rethrown once all steps have been attempted.
    *
    * @throws IOException in general.
    */
    @Override
    public void close()
            throws IOException
        {
        // The flag is read before taking the lock. Once it is set, later calls return at once.
        if (!m_fClosed)
            {
            synchronized(this)
                {
                // Closing from within await or one of its callbacks is rejected before anything
                // changes.
                ensureNotWaiting();

                // This is set first, so open is refused from now on. A context that was never
                // opened only gets this flag.
                m_fClosed = true;

                if (m_pCtx != 0)
                    {
                    // Every step below runs even if an earlier one failed. deferException keeps
                    // the latest failure and logs the one it replaces.
                    Throwable eHeld = null;
                    
                    try
                        {
                        Logger logger = f_deps.getLogger();
                        if (logger != null)
                            {
                            logger.fine("Closing " + this);
                            }
                        
                        try
                            {
                            // The lock order is this context, then the parent, as in open.
                            Context ctxParent = getDependencies().getParentContext();
                            if (ctxParent != null)
                                {
                                synchronized(ctxParent)
                                    {
                                    ctxParent.f_setChildren.remove(this);
                                    }
                                }
                            }
                        catch (Throwable e)
                            {
                            eHeld = deferException(eHeld, e, "close");
                            }

                        try
                            {
                            // Children are copied out because each child's close removes itself
                            // from this set under this lock, which is already held.
                            for (Context ctxChild : f_setChildren.toArray(new Context[0]))
                                {
                                try
                                    {
                                    ctxChild.close();
                                    }
                                catch (IOException e)
                                    {
                                    eHeld = deferException(eHeld, e, "close");
                                    }
                                }
                            f_setChildren.clear();
                            }
                        catch (Throwable e)
                            {
                            eHeld = deferException(eHeld, e, "close");
                            }

                        try
                            {
                            for (PollFD pollFD : f_mapFDs.values())
                                {
                                pollFD.chan.close();
                                }
                            f_mapFDs.clear();
                            }
                        catch (Throwable e)
                            {
                            eHeld = deferException(eHeld, e, "close");
                            }

                        // Queues are copied out since the map may change while they close. Here
                        // the first IOException is kept rather than the latest.
                        try
                            {
                            // close queues
                            for (Closeable queue : f_mapQueue.values().toArray(new Closeable[0]))
                                {
                                try
                                    {
                                    queue.close();
                                    }
                                catch (IOException e)
                                    {
                                    if (eHeld == null)
                                        {
                                        eHeld = e;
                                        }
                                    }
                                }
                            }
                        catch (Throwable e)
                            {
                            eHeld = deferException(eHeld, e, "close");
                            }

                        // Registrations are removed while m_pCtx is still set, since unregister
                        // needs an open context, and before the header buffers they cover are
                        // released.
                        try
                            {
                            // close registrations
                            for (RegistrationKey key : f_mapRegistrations.keySet().toArray(new RegistrationKey[0]))
                                {
                                try
                                    {
                                    unregister(key);
                                    }
                                catch (IOException e)
                                    {
                                    if (eHeld == null)
                                        {
                                        eHeld = e;
                                        }
                                    }
                                }
                            f_mapRegistrations.clear();
                            }
                        catch (Throwable e)
                            {
                            eHeld = deferException(eHeld, e, "close");
                            }

                        // Recycled ops are cleared along with the buffers they slice.
                        try
                            {
                            // release the buffers that were acquired from the bound BufferManager
                            for (ByteBuffer buf : f_setBufRelease)
                                {
                                f_bufMgr.release(buf);
                                }
                            f_queueOpsRecycle.clear();
                            f_setBufRelease.clear();
                            }
                        catch (Throwable e)
                            {
                            eHeld = deferException(eHeld, e, "close");
                            }

                        try
                            {
                            m_selector.close();
                            }
                        catch (Throwable e)
                            {
                            eHeld = deferException(eHeld, e, "close");
                            }
                        }
                    finally
                        {
                        // m_pCtx is cleared before mql_fini, so the context reads as closed even
                        // if fini fails or throws.
                        try
                            {
                            long pCtx = m_pCtx;
                            m_pCtx = 0;

                            int nRet = Unsafe.mql_fini(pCtx, 0);
                            if (nRet != 0)
                                {
                                throw new IOException("MQL error " + nRet);
                                }
                            }
                        catch (Throwable e)
                            {
                            eHeld = deferException(eHeld, e, "close");
                            }
                        }

                    // the context is finished, so buffers held for failed unregistrations can be dropped
                    f_setBufHeld.clear();

                    // The retained failure is rethrown only after every step. Checked throwables
                    // other than IOException come back wrapped in a RuntimeException.
                    processDeferredException(eHeld);
                    }
                }
            }
        }

    // ----- configuration --------------------------------------------------

    /**
    * @return the Context dependencies
    */
    public Dependencies getDependencies()
        {
        return f_deps;
        }
    
    /**
    * @return the size of the MQL message header
    */
    public int getMessageHeaderSize()
        {
        return m_cbHeader;
        }
    
    /**
    * @return the maximum message size less the MQL message header size
    */
    public int getMaximumOutboundMessagePayloadSize()
        {
        // m_cbHeader is 0 until open, so before open this returns the full message size. Example:
        // 1024 bytes with a 64-byte header leave 960.
        return f_deps.getMaximumMessageSizeBytes() - m_cbHeader;
        }
    
    /**
    * @return the size of a queue name.
    */
    public int getNameSize()
        {
        return m_cbName;
        }
    
    /**
    * @return the size of a registration key.
    */
    public int getKeySize()
        {
        return m_cbKey;
        }

    // ----- MQL RDMA features ---------------------------------------

    /**
    * Register the remaining portion of a ByteBuffer for RDMA.
    *
    * @param bufRdmaTarget the ByteBuffer to register
    *
    * @return the new registration key.
    *
    * @throws UnsupportedOperationException if RDMA is not supported by this Context or the buffer is read-only.
    * @throws OutOfMemoryError if MQL could not create the registration
    */
    public RegistrationKey register(ByteBuffer bufRdmaTarget)
            throws IOException
        {
        return register(bufRdmaTarget, false);
        }

    /**
    * Register a ByteBuffer for RDMA.
    *
    * @param bufRdmaTarget the ByteBuffer to register
    *
    * @param fFull when <b>true</b> the entire capacity of the buffer is registered, otherwise only its
    *        remaining portion.
    *
    * @return the new registration key.
    *
    * @throws UnsupportedOperationException if RDMA is not supported by this Context or the buffer is read-only.
    * @throws OutOfMemoryError if MQL could not create the registration
    */
    public RegistrationKey register(ByteBuffer bufRdmaTarget, boolean fFull)
            throws IOException
        {
        synchronized (this)
            {
            ensureOpen();
            // Any one of RDMA, ATOMIC or ZCOPY enables registration.
            if ((f_deps.getFlags() & (Dependencies.FLAG_RDMA | Dependencies.FLAG_ATOMIC | Dependencies.FLAG_ZCOPY)) == 0)
                {
                throw new UnsupportedOperationException();
                }
            if (bufRdmaTarget.isReadOnly())
                {
                throw new UnsupportedOperationException("read-only ByteBuffers cannot be RDMA registered");
                }
                
            // rva and cb describe the same range: the whole capacity when fFull is set, otherwise
            // the remaining bytes.
            long rva     = Unsafe.getAddress(bufRdmaTarget, fFull);
            // The key buffer of m_cbKey bytes is owned by the returned key until unregister. It is
            // released here if registration fails.
            ByteBuffer bufKey = f_bufMgr.acquire(m_cbKey);
            int cb       = fFull ? bufRdmaTarget.capacity() : bufRdmaTarget.remaining();

            long lKey = Unsafe.mql_register(m_pCtx, rva, cb, Unsafe.getAddress(bufKey), 0);

            if (lKey == 0)
                {
                f_bufMgr.release(bufKey);
                throw new OutOfMemoryError("MQL registrations");
                }
            else
                {
                RegistrationKey key = new RegistrationKey(lKey, bufKey, rva, cb);
                // The target buffer stays referenced by the map while it is registered.
                f_mapRegistrations.put(key, bufRdmaTarget);
                
                return key;
                }
            }
        }

    /**
    * Remove a registration.
    *
    * @param key the registration key previously returned from register
    *
    * @throws IllegalArgumentException if the key was not registered with this context.
    * @throws IOException if MQL fails to unregister the key
    */
    public void unregister(RegistrationKey key)
            throws IOException
        {
        synchronized(this)
            {
            ensureOpen();

            // Keys from another context, or keys already unregistered, are rejected.
            if (!f_mapRegistrations.containsKey(key))
                {
                throw new IllegalArgumentException("key is not registered with this context");
                }
            
            // This starts as a failure, so an exception from mql_unregister also keeps the buffer
            // held.
            int nRet = 1;
            try
                {
                nRet = Unsafe.mql_unregister(m_pCtx, key.ensureLocalId(), 0);
                if (nRet != 0)
                    {
                    Logger logger = f_deps.getLogger();
                    if (logger != null)
                        {
                        logger.log(Level.WARNING, "{0} failed with {1} while unregistering {2}",
                                new Object[] {this, nRet, key});
                        }
                    throw new IOException("MQL RDMA unregistration failure " + nRet);
                    }
                }
            finally
                {
                // The entry is removed and the key buffer released whatever the result. The key is
                // left with id 0 and no buffer.
                ByteBuffer buf = f_mapRegistrations.remove(key);

                if (nRet != 0)
                    {
                    // the buffer may still be registered, so keep it referenced
                    f_setBufHeld.add(buf);
                    }

                f_bufMgr.release(key.m_bufKey);
                key.m_lLocalId = 0;
                key.m_bufKey   = null;
                }
            }
        }

    // ----- zero-copy messaging --------------------------------------------

    /**
    * Wait indefinitely for work.
    *
    * @return true if work was performed or the wait was interrupted by the system
    *
    * @throws IOException in general.
    */
    public boolean await()
            throws IOException
        {
        // No busy wait, and the wait may block without limit.
        return await(AWAIT_USR_IMMEDIATE, AWAIT_SYS_INDEFINITE);
        }

    /**
    * Wait for work.
    *
    * @param cSysWaitMillis the maximum time to block in the system
    *
    * @return true if work was performed or the wait was interrupted by the system
    *
    * @throws IOException in general.
    */
    public boolean await(int cSysWaitMillis)
            throws IOException
        {
        return await(AWAIT_USR_IMMEDIATE, cSysWaitMillis);
        }

    /**
    * Wait for work, busy waiting first and then blocking on the selector if no progress was made.
    *
    * @param cBusyWaitMicros the time to busy wait
    * @param cSysWaitMillis the maximum time to block in the system
    *
    * @return true if work was performed or the wait was interrupted by the system
    *
    * @throws IOException in general.
    */
    public boolean await(int cBusyWaitMicros, int cSysWaitMillis)
            throws IOException
        {
        // A positive system wait first polls without blocking. Only when no queue made progress
        // does it block on the Selector holding the registered channels, then make one non-arming
        // pass and return true, even after a timeout.
        if (cSysWaitMillis > 0)
            {
            int nPoll = poll(cBusyWaitMicros, AWAIT_SYS_IMMEDIATE);
            if ((nPoll & POLL_PROGRESS) == 0)
                {
                Selector selector = m_selector;
                Blocking.select(selector, cSysWaitMillis);
                // Selected keys are cleared so the next select replaces their ready sets instead
                // of adding to them.
                selector.selectedKeys().clear();
                poll(0, AWAIT_SYS_NO_ARM);
                return true;
                }
            return (nPoll & POLL_YIELD) != 0;
            }
        // A zero or negative system wait, such as AWAIT_SYS_NONE or AWAIT_SYS_NO_ARM, goes
        // straight to poll and reports only the yield bit.
        return (poll(cBusyWaitMicros, cSysWaitMillis) & POLL_YIELD) != 0;
        }

    /**
    * @return the total time spent busy waiting
    */
    public long getBusyWaitMicros()
        {
        return m_cBusyWaitMicros;
        }
    
    /**
    * @return true if sends are pending in MQL.
    *
    * @throws IOException if the context is not open
    */
    public boolean isWorkPending() 
            throws IOException
        {
        if ((f_nUnsafe & Dependencies.UNSAFE_SYNCHRONIZATION) == 0)
            {
            synchronized(this)
                {
                ensureOpen();
                return Unsafe.mql_sends_pending(m_pCtx, 0, 0);
                }
            }
        else
            {
            ensureOpen();
            return Unsafe.mql_sends_pending(m_pCtx, 0, 0);
            }
        }

    /**
    * Set the buffer used to end an await; while its first byte is zero the wait may continue.
    * A duplicate of the buffer is retained.
    *
    * @param buffWaitDone a direct buffer, or null
    *
    * @throws IOException in general.
    */
    public void setWakeupBuffer(ByteBuffer buffWaitDone)
            throws IOException
        {
        long pabWaitDone = 0;
        if (buffWaitDone != null)
            {
            // The duplicate shares the caller's bytes but has its own position and limit. Only its
            // first byte is read by the wait loop.
            buffWaitDone = buffWaitDone.duplicate();
            pabWaitDone  = Unsafe.getAddress(buffWaitDone);
            }
            
        synchronized(this)
            {
            // Swapping the buffer during a wait is rejected. null stores address 0, and the wait
            // loop then never stops on the wakeup byte.
            ensureOpenNotWaiting();
            m_buffWaitDone   = buffWaitDone;
            m_pabBuffWaitDone = pabWaitDone;
            }
        }
    
    /**
    * @param mapBuffers a Map of Queue's to the buffers to be associated to receipt.
    *
    * @throws IOException a problem occured with submission through MQL
    */
    public void addLocalQueueMessageBuffers(Map<LocalQueue, BufferSequence[]> mapBuffers)
            throws IOException
        {
        if ((f_nUnsafe & Dependencies.UNSAFE_SYNCHRONIZATION) == 0)
            {
            synchronized(this)
                {
                addLocalQueueMessageBuffersInternal(mapBuffers);
                }
            }
        else
            {
            addLocalQueueMessageBuffersInternal(mapBuffers);
            }
        }
    
    private void addLocalQueueMessageBuffersInternal(Map<LocalQueue, BufferSequence[]> mapBuffers)
            throws IOException
        {
        ensureOpen();

        LongBuffer bufBatch = m_lbBatchBufferAdd;
        int cQueue = mapBuffers.size();
        // The batch holds two longs per queue and is reallocated whenever the queue count changes.
        // Example: 3 queues need 6 longs, 48 bytes.
        if (bufBatch == null || bufBatch.capacity() != cQueue * 2)
            {
            bufBatch = m_lbBatchBufferAdd = ByteBuffer.allocateDirect(Long.SIZE/8 * cQueue * 2).order(ByteOrder.nativeOrder()).asLongBuffer();
            }
        else
            {
            bufBatch.clear();
            }
        
        int cMsgSubmit   = 0;
        int cMsgAccepted = 0;
        try
            {
            // pack the batch
            Iterator<Map.Entry<LocalQueue, BufferSequence[]>> iter = mapBuffers.entrySet().iterator();
            while (iter.hasNext())
                {
                Map.Entry<LocalQueue, BufferSequence[]> entry = iter.next();
                LocalQueue queue = entry.getKey();
                // Every queue must be bound to this context. The lookup uses the shared temp key,
                // so it relies on the context lock unless UNSAFE_SYNCHRONIZATION is set.
                if (!f_mapQueue.containsKey(f_mutableLongTemp.set(queue.m_pQueue)))
                    {
                    throw new IOException(queue + " is not bound or not from " + this);
                    }
                
                ByteBuffer bufHdrLast = null;
                for (BufferSequence bufseq : entry.getValue())
                    {
                    PendingOp op     = acquirePendingOp();
                    op.bufseqMsg     = bufseq;
                    
                    
                    // A header starts with three longs: the link to the next header of the same
                    // queue (0 ends the chain), the buffer count and the header registration key.
                    // Then comes one triple of address, length and key per non-empty buffer.
                    // Example: buffers of 100 and 0 bytes give 0, 1, key, addr, 100, key.
                    ByteBuffer bufHdr   = op.bufAopHeaderResult;
                    // The first message of a queue goes into the batch as (queue pointer, header
                    // address). Later messages are linked by writing their header address into
                    // slot 0 of the previous header, overwriting the 0 written there.
                    if (bufHdrLast     == null)
                        {
                        bufHdrLast      = bufHdr;
                        bufBatch.put(queue.m_pQueue).put(Unsafe.getAddress(bufHdr));
                        }
                    else
                        {
                        bufHdrLast.putLong(0, Unsafe.getAddress(bufHdr));
                        bufHdrLast         = bufHdr;
                        }
                    
                    int cBufMsg         = bufseq.getBufferCount();
                    // A message with more than MAX_MSG_BUFSEQ buffers is rejected before this
                    // header is written.
                    if (   cBufMsg      > MAX_MSG_BUFSEQ)
                        {
                        throw new IllegalArgumentException("maximum buffers per message is " + MAX_MSG_BUFSEQ + " " + cBufMsg + " were provide");
                        }

                    // header: chain pointer, buffer count and header key
                    bufHdr.putLong(0).putLong(cBufMsg).putLong(op.keyHeader == null ? 0 : op.keyHeader.ensureLocalId());  
                    
                    KeyedBufferSequence kbufseq = 
                            bufseq instanceof KeyedBufferSequence 
                            ? (KeyedBufferSequence) bufseq
                            : null;

                    for (int i = 0; i < cBufMsg; ++i)
                        {
                        ByteBuffer bufUnsafe = bufseq.getUnsafeBuffer(i);
                        int cbBuf            = bufseq.getBufferLength(i);
                        if (cbBuf > 0)
                            {
                            RegistrationKey key = kbufseq == null ? null : kbufseq.getKey(i);
                            // The address of the whole buffer plus its position gives the absolute
                            // start of the data. Example: a base of 0x1000 and position 16 give
                            // 0x1010.
                            bufHdr.putLong(Unsafe.getAddress(bufUnsafe, true) + bufseq.getBufferPosition(i)).putLong(cbBuf).putLong(key == null ? 0 : key.ensureLocalId());
                            }
                        else
                            {
                            // A zero-length buffer gets no triple; the count at byte 8 is
                            // decremented instead, so it always equals the number of triples
                            // written.
                            bufHdr.putLong(8, bufHdr.getLong(8) - 1);
                            }
                        }
                    

                    // The op is keyed by its header address, the same value used in chain links
                    // and batch entries, so completion and rollback can find it.
                    queue.f_mapBuffReceive.put(op.m_mutableLongHeader, op);
                    ++cMsgSubmit;
                    }                
                }
            
            bufBatch.flip();
            // submit the batch
            cMsgAccepted = Unsafe.mql_qrcvbufbatch(m_pCtx, Unsafe.getAddress(bufBatch), cQueue, 0);
            }
        finally
            {
            // Success is signalled by emptying mapBuffers. doBatchedBufferAdd treats an empty map
            // as nothing left to dispose.
            if (cMsgAccepted == cMsgSubmit)
                {
                mapBuffers.clear();
                }
            else
                {
                // Accepting more messages than were packed is treated as an illegal state.
                if (cMsgAccepted >= cMsgSubmit)
                    {
                    throw new IllegalStateException();
                    }
                // A non-zero position means packing stopped with an exception before the flip, so
                // only the queue entries written so far are walked. After the flip the position is
                // 0 and cQueue stays at the number packed.
                if (bufBatch.position() > 0)
                    {
                    bufBatch.flip();
                    cQueue = bufBatch.limit() / 2;
                    }
                // Each entry is re-read as (queue pointer, header address). A zero header address
                // is treated as every message of that queue accepted. A non-zero one is treated as
                // the first message not accepted, with the rest chained from it.
                for (int i = 0; i < cQueue; ++i)
                    {
                    LocalQueue queue = (LocalQueue) f_mapQueue.get(f_mutableLongTemp.set(bufBatch.get()));
                    long pBufHdr = bufBatch.get();
                    if (queue == null)
                        {
                        throw new IllegalStateException();
                        }
                    if (pBufHdr == 0)
                        {
                        mapBuffers.remove(queue);
                        }
                    else
                        {
                        // unprocessed message
                        BufferSequence[] aBufSeq = mapBuffers.get(queue); // the sequence chain
                        // j walks aBufSeq in step with the chain. Sequences passed over before a
                        // match were accepted and are nulled so the caller will not dispose them;
                        // matched ones stay. Example: with [A, B, C] and a chain starting at B, A
                        // is nulled and B and C remain.
                        int j = 0;
                        do
                            {
                            // The op leaves the queue's receive map and goes back for reuse, since
                            // its message was not accepted.
                            PendingOp op = queue.f_mapBuffReceive.remove(f_mutableLongTemp.set(pBufHdr));

                            int c = aBufSeq.length;
                            while (j < c)
                                {
                                if (aBufSeq[j++] == op.bufseqMsg)
                                    {
                                    break;
                                    }
                                aBufSeq[j - 1] = null;
                                }
                            // Read the next link before the op is handed back for reuse.
                            pBufHdr = op.bufAopHeaderResult.getLong(0);
                            releasePendingOp(op);
                            }
                        while (pBufHdr != 0);
                        // Entries after the last chained sequence are nulled as well.
                        for (int c = aBufSeq.length; j < c;)
                            {
                            aBufSeq[j++] = null;
                            }
                        }
                    }
                }
            }
        }
    
    // ----- internal -------------------------------------------------------

    /**
    * Schedule a buffer sequence to be added to a queue in a batch.
    *
    * @param queue the queue associated with the buffer list
    * @param bufseq the buffer sequence to receive incoming messages
    * @param cReclaimThreshold the number of pending buffer sequences for the queue at which the batch is submitted
    *
    * @return false if the queue is not bound to this context
    */
    protected boolean scheduleBufferAdd(LocalQueue queue, BufferSequence bufseq, int cReclaimThreshold)
        {
        // Unbound queues are refused before anything is queued.
        if (!f_mapQueue.containsKey(f_mutableLongTemp.set(queue.m_pQueue)))
            {
            return false;
            }

        List<BufferSequence> listBufSeq = queue.f_listBufSeqReclaim;
        // The queue owns this list, which is reused. It is entered in f_mapBufferAdd only when it
        // goes from empty to non-empty.
        if (listBufSeq.isEmpty())
            {
            // first use
            f_mapBufferAdd.put(queue, listBufSeq);
            }
        listBufSeq.add(bufseq);

        // Reaching the threshold on one queue submits the pending sequences of every queue.
        // Example: with threshold 8, the eighth sequence for a queue submits them all; a threshold
        // of 1 or less submits on every call.
        if (listBufSeq.size() >= cReclaimThreshold)
            {
            doBatchedBufferAdd();
            }
        return true;       
        }
    
    /**
    * Perform batch buffer add
    */
    protected void doBatchedBufferAdd()
        {
        if (f_mapBufferAdd.isEmpty())
            {
            return;
            }                

        for (Map.Entry <LocalQueue, List<BufferSequence>> entry : f_mapBufferAdd.entrySet())
            {
            LocalQueue queue                     = entry.getKey();
            List<BufferSequence> listBufSeq      = entry.getValue();
            // Lists are copied and cleared, so scheduleBufferAdd enters them again next time.
            f_mapBufferSubmit.put(queue, listBufSeq.toArray(new BufferSequence[listBufSeq.size()]));
            listBufSeq.clear();
            }
        
        f_mapBufferAdd.clear();
        
        if (f_mapBufferSubmit.isEmpty())
            {
            return;
            }
        
        try
            {
            // An IOException is only logged. Whatever remains in f_mapBufferSubmit afterwards was
            // not accepted.
            addLocalQueueMessageBuffers(f_mapBufferSubmit);
            }
        catch (IOException e)
            {
            Logger logger = f_deps.getLogger();
            if (logger != null)
                {
                logger.log(Level.FINE, "error on batch buffer submit {0} ", e);
                }                    
            }
        if (f_mapBufferSubmit.isEmpty())
            {
            return;
            }
        
        // dispose the buffers that were not accepted
        for (Map.Entry<LocalQueue, BufferSequence[]> entry : f_mapBufferSubmit.entrySet())
            {
            // Entries nulled during rollback were accepted and are skipped; the rest are disposed.
            for (BufferSequence bufseq : entry.getValue())
                {
                if (bufseq != null)
                    {
                    try
                        {
                        bufseq.dispose();
                        }
                    catch (Throwable e)
                        {
                        Logger logger = f_deps.getLogger();
                        if (logger != null)
                            {
                            logger.log(Level.FINE, "error on buffer dispose {0} ", e);
                            }                            
                        }                        
                    }
                }
            }
        f_mapBufferSubmit.clear();
        }

    // ----- object methods -------------------------------------------------

    @Override
    public String toString()
        {
        long cOp      = m_cOp;
        long cOpZ     = m_cOpZcopy;
        long cRx      = m_cRx;
        // The receive zero-copy share is shown only with ZCOPY. Percentages use integer division,
        // so 1 of 3 ops shows 33%.
        long cRxZ     = (f_deps.getFlags() & Dependencies.FLAG_ZCOPY) == 0 ? 0 : m_cRxZcopy;
        int             cQ     = f_mapQueue.size();
        int             cC     = f_setChildren.size();
        int             cR     = f_mapRegistrations.size();

        return "Context(id=0x" + Long.toHexString(m_nCtxId) +
                (m_callbackSelector == null ? "" : ", channels" + f_mapFDs.values()) + 
                ", zcopy(tx="  + (cOp == 0 ? "n/a" : cOpZ * 100 / cOp + "%")
                      + ", rx=" + (cRx == 0 ? "n/a" : cRxZ * 100 / cRx + "%") + ")" + 
                (cQ == 0 ? "" : ", queues=" + cQ) +
                (cC == 0 ? "" : ", children=" + cC) +
                (cR == 0 ? "" : ", rdmaRegistrations=" + cR) +
                ")";
        }
    
    // ----- inner interface: Dependencies ----------------------------------
    
    /**
    * To influence the instantation and operation of a Context.
    */
    public interface Dependencies
        {        
        /**
        * Context flags.
        */
        int FLAG_RDMA       = 1;
        int FLAG_ATOMIC     = 2;
        int FLAG_ZCOPY      = 4;
        int FLAG_FORCE      = 8;
        /**
         * The checksum flags use bits 24, 25 and 26, apart from the low feature bits.
         */
        int FLAG_CKSUM_LGT  = 16777216;
        int FLAG_CKSUM_MED  = 33554432;
        int FLAG_CKSUM_FUL  = 67108864;
        
        /**
        * Disable synchronization within the Context; the caller must ensure thread-safety.
        */
        int UNSAFE_SYNCHRONIZATION = 0x1;
        
        /**
        * The enumerated Transport types.
        */
        public static enum Transport
            {
            /**
             * open passes the Java ordinal, not m_mqltrans, so the declaration order must stay in
             * step with the native ordinals.
             */
            DEF(Unsafe.mqltrans.MQL_DEF_TRANS.ordinal()),
            RC (Unsafe.mqltrans.MQL_RC_TRANS .ordinal()),
            RDS(Unsafe.mqltrans.MQL_RDS_TRANS.ordinal()),
            UDP(Unsafe.mqltrans.MQL_UDP_TRANS.ordinal()),
            XRC(Unsafe.mqltrans.MQL_XRC_TRANS.ordinal());

            private Transport(int trans) 
                {
                this.m_mqltrans = trans;
                }
            private int m_mqltrans;
            }
            
        /**
        * Retrieve the controlling Buffer Manager for this Context.
        *
        * @return the controlling Buffer Manager for this Context.
        */
        BufferManager getBufferManager();
        
        /**
        * @return the InetAddress of this Context.
        */
        InetAddress getInetAddress();

        /**
        * @return integer bit mask of OR'ed flags.
        * <p> 
        * <table>
        * <th><td>Flags          </td><td>Description</td></th>
        * <tr><td>RDMA           </td><td>RDMA support</td></tr>
        * <tr><td>ATOMIC         </td><td>Atomic operation support</td></tr>
        * <tr><td>ZCOPY          </td><td>Zero-copy support</td></tr>
        * <tr><td>FORCE          </td><td>Force option</td></tr>
        * <tr><td>CKSUM_LGT      </td><td>Light checksum</td></tr>
        * <tr><td>CKSUM_MED      </td><td>Medium checksum</td></tr>
        * <tr><td>CKSUM_FUL      </td><td>Full checksum</td></tr>
        * </table>
        */
        int getFlags();
                
        /**
        * @return the maximum size of a message (including the MQL message header)
        */
        int getMaximumMessageSizeBytes();

        /**
        * @return the maximum size of application header data coalesced into the message header buffer.
        */
        int getMaximumMessageHeaderCoalesceSizeBytes();
        
        /**
        * @return the maximum number of outstanding outbound messages.
        */
        int getMaximumOutstandingMessageCount();
        
        /**
        * @return the maximum write space in bytes.
        */
        int getMaximumWriteSpaceBytes();
        
        /**
        * @return the maximum number of immediate receive messages.
        */
        int getMaximumImmediateReceiveMessageCount();
        
        /**
        * @return the maximum size of an immediate receive message
        */
        int getMaximumImmediateReceiveMessageSizeBytes();

        /**
        * @return the type of transport to be applied to this Context.
        */
        Transport getTransport();
        
        /**
        * @return the maximum rate at which address resolution requests will be processed.
        */
        int getMaximumAddressResolutionRate();
        
        /**
        * @return the maximum number of address resolution requests that can be outstanding at any given instant.
        */
        int getMaximumOutstandingAddressResolutions();
        
        /**
        * @return the maximum rate at which path resolution requests will be processed.
        */
        int getMaximumPathResolutionRate();
        
        /**
        * @return the maximum number of path resolution requests that can be outstanding at any given instant.
        */
        int getMaximumOutstandingPathResolutions();
        
        /**
        * @return the LocalQueue dependencies used to configure queues opened by the context.
        */
        LocalQueue.Dependencies getDefaultLocalQueueDependencies();
        
        /**
        * Returns a bit mask of the optimizations for the MQL Context, which are considered unsafe.
        * <p>
        * <table>
        * <th><td>Flags          </td><td>Description</td></th>
        * <tr><td>UNSAFE_SYNCHRONIZATION</td><td>Disable synchronization within the Context</td></tr>
        * </table>
        *
        * @return the unsafe options as a bit mask
        */
        int getUnsafeOptions();
        
        /**
        * Indicate the parent Context of the creating context.
        *
        * @return the optional parent context
        */
        Context getParentContext();
        
        /**
        * @return the logger or null if none will be provided.
        */
        Logger getLogger();
        
        }
        
    // ----- inner class: DefaultDependencies -------------------------------
    
    /**
    * Configurable Context dependencies.
    */
    public static class DefaultDependencies
            implements Dependencies
        {
        // ----- constructors -----------------------------------------------

        /**
        * Default dependency settings.
        */
        public DefaultDependencies()
            {
            this(null);
            }
        
        /**
        * Create dependencies copied from the supplied dependencies.
        *
        * @param deps the dependencies to copy, or null for defaults
        */
        public DefaultDependencies(Dependencies deps)
            {
            // Copying goes through the getters, so lazily computed defaults are resolved on the
            // source and fixed in the copy. These are the address, message size, outstanding count
            // and queue dependencies.
            if (deps != null)
                {
                setBufferManager                         (deps.getBufferManager());
                setInetAddress                           (deps.getInetAddress());
                setFlags                                 (deps.getFlags());
                setMaximumMessageSizeBytes               (deps.getMaximumMessageSizeBytes());
                setMaximumMessageHeaderCoalesceSizeBytes (deps.getMaximumMessageHeaderCoalesceSizeBytes());
                setMaximumOutstandingMessageCount        (deps.getMaximumOutstandingMessageCount());
                setMaximumWriteSpaceBytes                (deps.getMaximumWriteSpaceBytes());
                setMaximumImmediateReceiveMessageCount   (deps.getMaximumImmediateReceiveMessageCount());
                setMaximumImmediateReceiveMessageSizeBytes(deps.getMaximumImmediateReceiveMessageSizeBytes());
                setTransport                             (deps.getTransport());
                setMaximumAddressResolutionRate          (deps.getMaximumAddressResolutionRate());
                setMaximumOutstandingAddressResolutions  (deps.getMaximumOutstandingAddressResolutions());
                setMaximumPathResolutionRate             (deps.getMaximumPathResolutionRate());
                setMaximumOutstandingPathResolutions     (deps.getMaximumOutstandingPathResolutions());
                setUnsafeOptions                         (deps.getUnsafeOptions());
                setParentContext                         (deps.getParentContext());
                // The queue dependencies are wrapped anew and bound to this copy.
                setDefaultLocalQueueDependencies         (deps.getDefaultLocalQueueDependencies());
                setLogger                                (deps.getLogger());
                }
            }

        // ----- accessors --------------------------------------------------
        
        @Override
        public BufferManager getBufferManager()
            {
            return m_bufferManager;
            }

        /**
        * @param bufferManager the buffer manager to be used by this Context.
        */
        public DefaultDependencies setBufferManager(BufferManager bufferManager)
            {
            m_bufferManager = bufferManager;
            return this;
            }

        @Override
        public InetAddress getInetAddress()
            {
            InetAddress addrInet = m_addrInet;
            if (addrInet == null)
                {
                // The address is resolved once and cached. It stays null if the default address
                // cannot be resolved, and resolution is then retried on each call.
                m_addrInet = addrInet = getDefaultIP();
                }
            return addrInet;
            }

        /**
        * <p>
        * When null the address will be the default address.
        */
        public DefaultDependencies setInetAddress(InetAddress addrInet)
            {
            m_addrInet = addrInet;
            return this;
            }

        @Override
        public int getFlags()
            {
            return m_nFlags;
            }
        
        /**
        * @param nFlags bitset of flags defined in Context Dependencies.
        */
        public DefaultDependencies setFlags(int nFlags)
            {
            m_nFlags = nFlags;
            return this;
            }
        
        /**
        * @param nFlag bitset of flags defined in Context Dependencies to OR with the existing flags.
        */
        public DefaultDependencies setFlag(int nFlag)
            {
            m_nFlags |= nFlag;
            return this;
            }
        
        @Override
        public int getMaximumMessageSizeBytes()
            {
            int cbMsgMax = m_cbMsgMax;
            // 0 is only seen after an explicit set, since the field starts at 1024. It is then
            // replaced by the local MTU of the address.
            if (cbMsgMax == 0)
                {
                // default to the MTU of the local address
                InetAddress addr = getInetAddress();
                if (addr != null)
                    {
                    m_cbMsgMax = cbMsgMax = InetAddresses.getLocalMTU(addr);
                    }
                }
            return cbMsgMax;
            }
        
        /**
        * @param cbMsgMax the maximum message size
        */
        public DefaultDependencies setMaximumMessageSizeBytes(int cbMsgMax)
            {
            m_cbMsgMax = cbMsgMax;
            return this;
            }

        @Override
        public int getMaximumMessageHeaderCoalesceSizeBytes()
            {
            // Never larger than the maximum message size.
            return Math.min(m_cbHeaderCoalesce, getMaximumMessageSizeBytes()); 
            }

        /**
        * @param cb the maximum message header coalesce size in bytes; negative values are treated as zero.
        */
        public DefaultDependencies setMaximumMessageHeaderCoalesceSizeBytes(int cb)
            {
            m_cbHeaderCoalesce = Math.max(0, cb);
            return this;
            }
        
        @Override
        public int getMaximumOutstandingMessageCount()
            {
            int cMsg = m_cMsgMaxOut;
            if (cMsg == 0)
                {
                // 0 means derive the count as write space / message size, at least 1. Example:
                // 65536 bytes of write space and 1024-byte messages give 64; no write space gives
                // 1.
                cMsg = m_cMsgMaxOut = Math.max(1, getMaximumWriteSpaceBytes() / getMaximumMessageSizeBytes());
                }
            return cMsg;
            }
        
        /**
        * @param cMsgMaxOut the maximum number of outstanding messages
        */
        public DefaultDependencies setMaximumOutstandingMessageCount(int cMsgMaxOut)
            {
            m_cMsgMaxOut = cMsgMaxOut;
            return this;
            }
        
        @Override
        public int getMaximumWriteSpaceBytes()
            {
            return m_cbWriteSpace;
            }

        /**
        * @param cbWriteSpace the maximum write space
        */
        public DefaultDependencies setMaximumWriteSpaceBytes(int cbWriteSpace)
            {
            m_cbWriteSpace = cbWriteSpace;
            return this;
            }
        
        @Override
        public int getMaximumImmediateReceiveMessageCount()
            {
            return m_cRdmaMsgMaxIn;
            }
        
        /**
        * @param cMsgMax the maximum number of immediate receive messages; must be a power of two.
        */
        public DefaultDependencies setMaximumImmediateReceiveMessageCount(int cMsgMax)
            {
            m_cRdmaMsgMaxIn = cMsgMax;
            return this;
            }
        
        @Override
        public int getMaximumImmediateReceiveMessageSizeBytes()
            {
            return m_cbRdmaMsgMax;
            }
        
        /**
        * @param cbMsgMax the maximum size of an immediate receive message in bytes
        */
        public DefaultDependencies setMaximumImmediateReceiveMessageSizeBytes(int cbMsgMax)
            {
            m_cbRdmaMsgMax = cbMsgMax;
            return this;
            }

        @Override
        public Transport getTransport()
            {
            return m_transport;
            }
        
        /**
        * @param transport the transport to be used
        */
        public DefaultDependencies setTransport(Transport transport)
            {
            m_transport = transport;
            return this;
            }
        
        @Override
        public int getMaximumAddressResolutionRate()
            {
            return m_cMaxAddressRate;
            }

        @Override
        public int getMaximumOutstandingAddressResolutions()
            {
            return m_cMaxAddressOut;
            }

        @Override
        public int getMaximumPathResolutionRate()
            {
            return m_cMaxPathRate;
            }

        @Override
        public int getMaximumOutstandingPathResolutions()
            {
            return m_cMaxPathOut;
            }

        /**
        * @param cResolve the maximum address resolution rate
        */
        public DefaultDependencies setMaximumAddressResolutionRate(int cResolve)
            {
            m_cMaxAddressRate = cResolve;
            return this;
            }
        
        /**
        * @param cOut the maximum number of outstanding address resolutions.
        */
        public DefaultDependencies setMaximumOutstandingAddressResolutions(int cOut)
            {
            m_cMaxAddressOut = cOut;
            return this;
            }

        /**
        * @param cRate the maximum path resolution rate
        */
        public DefaultDependencies setMaximumPathResolutionRate(int cRate)
            {
            m_cMaxPathRate = cRate;
            return this;
            }
        
        /**
        * @param cOut the maximum number of outstanding path resolutions.
        */
        public DefaultDependencies setMaximumOutstandingPathResolutions(int cOut)
            {
            m_cMaxPathOut = cOut;
            return this;
            }
        
        @Override
        public LocalQueue.DefaultDependencies getDefaultLocalQueueDependencies()
            {
            LocalQueue.DefaultDependencies depsLQ = m_depsLQ;
            if (depsLQ == null)
                {
                m_depsLQ = depsLQ = new LocalQueue.DefaultDependencies(this, null);
                }
            return depsLQ;
            }

        /**
        * Set the dependencies used for queues opened by the context.
        *
        * @param depsLQ the queue dependencies.
        */
        public DefaultDependencies setDefaultLocalQueueDependencies(LocalQueue.Dependencies depsLQ)
            {
            m_depsLQ = new LocalQueue.DefaultDependencies(this, depsLQ);
            return this;
            }
        
        @Override
        public Context getParentContext()
            {
            return m_ctxParent;
            }
        
        /**
        * @param ctxParent the parent context
        */
        public DefaultDependencies setParentContext(Context ctxParent)
            {
            m_ctxParent = ctxParent;
            return this;
            }
        
        @Override
        public int getUnsafeOptions()
            {
            return m_nUnsafe;
            }
        
        /**
        * @param nUnsafe unsafe options to apply
        */
        public DefaultDependencies setUnsafeOptions(int nUnsafe)
            {
            m_nUnsafe = nUnsafe;
            return this;
            }
        
        /**
        * @param nUnsafe unsafe option to OR with the existing options
        */
        public DefaultDependencies setUnsafeOption(int nUnsafe)
            {
            m_nUnsafe |= nUnsafe;
            return this;
            }
        
        /**
        * Validation identifies if there are unsupported states.
        *
        * @throws IllegalArgumentException iff there are dependency issue(s)
        */
        DefaultDependencies validate()
            {
            // open packs the address into an int, so only 4-byte addresses pass.
            if (getInetAddress().getAddress().length != 4)
                {
                throw new IllegalArgumentException("MQL requires Inet4 based addresseses");
                }

            if (getMaximumMessageSizeBytes() > MAX_MSG_SIZE)
                {
                throw new IllegalArgumentException("MaximumMessageSize exceeds limit of " + MAX_MSG_SIZE);
                }
            
            int cbWriteSpace = getMaximumWriteSpaceBytes();
            // A write space of 0 skips this check.
            if (cbWriteSpace != 0 && cbWriteSpace < getMaximumMessageSizeBytes())
                {
                throw new IllegalArgumentException("WriteSpace must be at least MaximumMessageSize");
                }
            
            // highestOneBit equals lowestOneBit for powers of two and for 0, the default. Example:
            // 8 passes, while 12 fails because 8 differs from 4.
            if (Integer.highestOneBit  (getMaximumImmediateReceiveMessageCount()) != 
                Integer.lowestOneBit(getMaximumImmediateReceiveMessageCount()))
                {
                    throw new IllegalArgumentException(
                    "MaximumImmediateReceiveMessageCount " + getMaximumImmediateReceiveMessageCount() + " must be a power of two");
                }                
            // The queue dependencies are validated against these context dependencies.
            getDefaultLocalQueueDependencies().validate(this);
            return this;
            }

        /**
        * @return the logger or null if none will be provided.
        */
        @Override
        public Logger getLogger()
            {
            return m_logger;
            }
        
        /**
        * @param logger the enabled logger or null if none will be provided.
        */
        public DefaultDependencies setLogger(Logger logger)
            {
            m_logger = logger;
            return this;
            }
        
        @Override
        public String toString()
            {
            // Building the string calls the getters, which may fill in lazy defaults.
            int nFlags = getFlags();
            String sFlags = "";
            if ((nFlags & Dependencies.FLAG_ZCOPY) != 0)
                {
                sFlags += "ZCOPY";
                }
            if ((nFlags & Dependencies.FLAG_RDMA) != 0)
                {
                sFlags += sFlags.isEmpty() ? "RDMA" : ", RDMA";
                }
            if ((nFlags & Dependencies.FLAG_ATOMIC) != 0)
                {
                sFlags += sFlags.isEmpty() ? "ATOMIC" : ", ATOMIC";
                }
            if ((nFlags & Dependencies.FLAG_FORCE) != 0)
                {
                sFlags += sFlags.isEmpty() ? "FORCE" : ", FORCE";
                }
            if ((nFlags & Dependencies.FLAG_CKSUM_LGT) != 0)
                {
                sFlags += sFlags.isEmpty() ? "CKSUM_LGT" : ", CKSUM_LGT";
                }
            if ((nFlags & Dependencies.FLAG_CKSUM_MED) != 0)
                {
                sFlags += sFlags.isEmpty() ? "CKSUM_MED" : ", CKSUM_MED";
                }
            if ((nFlags & Dependencies.FLAG_CKSUM_FUL) != 0)
                {
                sFlags += sFlags.isEmpty() ? "CKSUM_FUL" : ", CKSUM_FUL";
                }
            
            int nUnsafe = getUnsafeOptions();
            String sUnsafe = "";
            if ((nUnsafe & Dependencies.UNSAFE_SYNCHRONIZATION) != 0)
                {
                sUnsafe += "SYNC";
                }
            
            int cbImd = getMaximumImmediateReceiveMessageSizeBytes();
            return "Dependencies(address=" 
                    + getInetAddress()
                    + ", parent=" + getParentContext()
                    + ", transport=" + getTransport()
                    + ", writeSpace=" + new MemorySize(getMaximumWriteSpaceBytes()) + "/" + getMaximumOutstandingMessageCount()
                    + ", messsageSize=" + new MemorySize(getMaximumMessageSizeBytes()).toString(true) 
                    + ", flags(" + sFlags + ")"
                    + ", immediateMessageSize=" + new MemorySize(cbImd).toString(true) 
                    + ", immediateReadSpace=" + new MemorySize(getMaximumImmediateReceiveMessageCount() * cbImd) + "/" + getMaximumImmediateReceiveMessageCount()
                    + ", " +    getDefaultLocalQueueDependencies()
                    + ", connectThrottle(addr=" + getMaximumOutstandingAddressResolutions() + ", path=" + getMaximumOutstandingPathResolutions() + ")"
                    + ", optimizations(" + sUnsafe + ")"
                    + ", bufferManager=" + getBufferManager()
                    + ")";
            }

        // ----- helpers ----------------------------------------------------
        
        protected static InetAddress getDefaultIP()
            {
            // The resolved address is cached in a static shared by all instances. The system
            // property picks an address in place of the local host.
            if (s_ipDefault != null)
                {
                return s_ipDefault;
                }
            try
                {
                String sIP = System.getProperty(Context.class.getName() + ".defaultAddress");
                return s_ipDefault = sIP == null ? InetAddresses.getLocalHost() : InetAddresses.getLocalAddress(sIP);
                }
            catch (UnknownHostException e)
                {
                return null;
                }
            }
        
        // ----- data members -----------------------------------------------
        
        protected BufferManager m_bufferManager            = BufferManagers.getNetworkDirectManager();
        protected InetAddress m_addrInet;
        protected int m_nFlags;
        protected int m_cbMsgMax                           = 1024;
        protected int m_cbHeaderCoalesce;
        protected int m_cMsgMaxOut;    
        protected int m_cbWriteSpace                       = Math.max(MAX_MSG_SIZE, MAX_RDMA_SIZE);
        protected int m_cRdmaMsgMaxIn;    
        protected int m_cbRdmaMsgMax                       = MAX_MSG_SIZE;
        protected Transport m_transport                    = Transport.DEF;
        protected int m_cMaxAddressRate;
        protected int m_cMaxAddressOut;
        protected int m_cMaxPathRate;
        protected int m_cMaxPathOut;
        protected LocalQueue.DefaultDependencies m_depsLQ;
        protected int m_nUnsafe;
        protected Context m_ctxParent;
        protected Logger m_logger                          = s_loggerDefault;
        
        /**
         * Read once at class initialization. With the traceNative property set there is no default
         * logger, so open keeps the native trace defaults unless a logger is set.
         */
        private static Logger s_loggerDefault              = Boolean.getBoolean(Context.class.getName() + ".traceNative") ? null : Logger.getLogger(Context.class.getName());
        protected static InetAddress s_ipDefault;
        }
    
    // ----- helpers --------------------------------------------------------
    
    /**
    * Defer an exception. The previous exception, if any, is logged and replaced by the new one.
    *
    * @param ePrev the previously deferred exception, or null
    * @param eNew the exception to be returned
    * @param sContext a String indicating where the exception was deferred.
    *
    * @return the deferred exception.
    */
    protected Throwable deferException(Throwable ePrev, Throwable eNew, String sContext)
        {
        if (ePrev != null)
            {
            Logger logger = getDependencies().getLogger();
            if (logger != null)
                {
                logger.log(Level.WARNING, "continuing after exception in " + sContext, ePrev);
                }
            }
        // The newest exception wins. The older one is logged at WARNING when a logger is set.
        return eNew;            
        }
    
    /** 
    * Rethrow a previously deferred exception.
    *
    * @param e deferred exception. May be null
    *
    * @throws IOException rethrown
    * @throws RuntimeException rethrown
    * @throws Error rethrown
    */
    protected static void processDeferredException(Throwable e)
            throws IOException
        {
        if (e == null)
            {
            return;
            }
        if  (e instanceof IOException)
            {
            throw (IOException) e;
            }
        if (e instanceof RuntimeException)
            {
            throw (RuntimeException) e;
            }
        if (e instanceof Error)
            {
            throw (Error) e;
            }
        // Checked throwables other than IOException are wrapped.
        throw new RuntimeException(e);
        }

    /**
    * Poll for MQL events, synchronizing unless unsafe synchronization is enabled.
    *
    * @param cBusyWaitMicros the time to busy wait
    * @param cSysWaitMillis the time to wait in the system, or one of the AWAIT_SYS_* values
    * 
    * @return a bit mask of POLL_YIELD and POLL_PROGRESS
    */
    protected int poll(int cBusyWaitMicros, int cSysWaitMillis)
            throws IOException
        {
        if ((f_nUnsafe & Dependencies.UNSAFE_SYNCHRONIZATION) == 0)
            {
            synchronized(this)
                {
                return pollInternal(cBusyWaitMicros, cSysWaitMillis);
                }
            }
        else
            {
            return pollInternal(cBusyWaitMicros, cSysWaitMillis);
            }
        }
    
    /**
     * Bits returned by poll: POLL_YIELD is set from bit 63 of the wait result, and POLL_PROGRESS
     * is set when a queue had callbacks to process.
     */
    private  static final int POLL_YIELD    = 1;
    private  static final int POLL_PROGRESS = 2;
    
    /**
    * Wait on MQL and dispatch queue callbacks and file descriptor events.
    *
    * @param cBusyWaitMicros the time to busy wait
    * @param cSysWaitMillis the time to wait in the system, or one of the AWAIT_SYS_* values
    *
    * @return a bit mask of POLL_YIELD and POLL_PROGRESS
    */
    protected int pollInternal(int cBusyWaitMicros, int cSysWaitMillis)
            throws IOException
        {
        // The flag is set only after the checks, so a nested call is rejected without clearing the
        // outer wait's flag. The finally clears it on every exit from the try.
        ensureOpenNotWaiting();
        m_fInWait = true;
        LongBuffer lb = m_lbWaitResult;
        int cQueue = f_mapQueue.size();
        // The result buffer holds two longs per bound queue and is reallocated when the queue
        // count changes. Example: 4 queues need 8 longs, 64 bytes. With no queues its capacity is
        // 0 and no pair is read.
        if (lb == null || lb.capacity() != cQueue * 2)
            {
            m_lbWaitResult = lb = ByteBuffer.allocateDirect(Long.SIZE/8 * cQueue * 2).order(ByteOrder.nativeOrder()).asLongBuffer();
            }

        final int c = cQueue * 2;
        int cFDs;
        boolean fProgress = false;
        int iClear = 0;
        try
            {
            long pabFDs;
            
            if (cSysWaitMillis == Context.AWAIT_SYS_NONE)
                {
                pabFDs = 0;
                cFDs   = 0;
                }
            else
                {
                pabFDs = f_pabDirectPollFDs;
                // Each fd entry is two ints (fd, ops), 8 bytes, so the 1024-byte buffer holds 128
                // entries, the same length as f_anFDsActive.
                cFDs   = f_bufDirectPollFDs.capacity() / (4 * 2);
                // Ready ops from the last select are copied into the entries before the wait.
                transferFDReady();
                }

            int nResult = 0;
            Throwable eThrow = null;
            byte cFdInterest;
            do
                {
                long lResult = Unsafe.mql_wait(m_pCtx, 0, Math.max(0, cBusyWaitMicros), cSysWaitMillis, m_pabBuffWaitDone, Unsafe.getAddress(lb), lb.capacity(), pabFDs, cFDs);
                // The wait result packs three values: bit 63 sets POLL_YIELD, bits 32 to 39 give
                // the number of fd entries to apply, and the low 32 bits are busy-wait
                // microseconds read as unsigned. Example: 0x8000000200000064 means yield, 2
                // entries and 100 micros.
                cFdInterest  = (byte) (lResult >> 32);
                m_cBusyWaitMicros += (lResult & 0xFFFFFFFFl); // unsigned

                if ((lResult & Long.MIN_VALUE) != 0)
                    {
                    nResult      |= POLL_YIELD;
                    }

                // Result entries are (queue pointer, cookie) pairs ending at a zero pointer. Each
                // pair is zeroed as it is read, so the buffer is clean for the next wait.
                for (int i = 0; i < c; i += 2)
                    {
                    long pQueue = lb.get(i);
                    if (pQueue == 0)
                        {
                        // found terminator
                        break;
                        }
                    iClear = i;
                    
                    lb.put(i, 0);
                    long lCookie = lb.get(i + 1);
                    // A zero cookie means there are no callbacks for that queue.
                    if (lCookie != 0)
                        {
                        lb.put(i + 1, 0);
                        
                        MessageQueue queue = f_mapQueue.get(f_mutableLongTemp.set(pQueue));
                        try
                            {
                            // Progress is recorded before the callbacks run, so a failing callback
                            // still counts as progress. Its exception is deferred so the remaining
                            // queues are still served.
                            nResult |= POLL_PROGRESS;
                            queue.processCallbacks(lCookie);
                            }
                        catch (Throwable e)
                            {
                            eThrow = deferException(eThrow, e, "await");
                            }                    
                        }
                    }
                if (cSysWaitMillis == AWAIT_SYS_NO_ARM) // only done first time
                    {
                    break;
                    }
                // Passes after the first neither busy-wait nor block. The loop repeats only while
                // fds were passed, none reported interest, nothing failed and the wakeup byte is
                // still zero. With AWAIT_SYS_NONE, cFDs is 0, so there is exactly one pass.
                cBusyWaitMicros = 0;
                cSysWaitMillis = 0;
                }
            while (cFDs > 0 && cFdInterest == 0 && eThrow == null && (m_buffWaitDone == null || m_buffWaitDone.get(0) == 0));

            // Interest changes are applied only when fd entries were passed. cFdInterest is taken
            // as the number of entries to read.
            if (pabFDs != 0)
                {
                try
                    {
                    emitFDEvents(cFdInterest);
                    }
                catch (Throwable e)
                    {
                    eThrow = deferException(eThrow, e, "await");
                    }
                }
            
            processDeferredException(eThrow);

            return nResult;
            }
        finally
            {
            m_fInWait = false;
            // Pairs after the last index reached are zeroed, so a pass cut short by an exception
            // leaves none of them for the next wait.
            for (int i = iClear + 2; i < c; i += 2)
                {
                if (lb.get(i) == 0)
                    {
                    break;
                    }
                lb.put(i, 0).put(i+1, 0); // clear any that were not processed
                }
            }
        }
    
    /**
    * Copy the ready ops of the active channels into the poll buffer.
    */
    protected void transferFDReady()
        {
        byte cbOfBuffer = 4;
        byte cbOfBufferRead  = cbOfBuffer;
        
        for (int i = 0; i < f_anFDsActive.length; ++i)
            {
            int nFD = f_anFDsActive[i];
            if (nFD == 0)
                {
                // found terminator
                break;
                }

            PollFD pollFD = f_mapFDs.get(f_mutableLongTemp.set(nFD));
            // readyOps comes from the last select on m_selector. await clears the selected-key set
            // after each select so these ready sets are replaced rather than accumulated.
            int nReady = pollFD.key.readyOps();
            
            // Fast path: emitFDEvents writes the active set in buffer order, so entry i normally
            // holds active fd i, and its ready ops go at byte i*8+4. Example: i = 3 reads the fd
            // at byte 24 and writes ready ops at byte 28.
            if (f_bufDirectPollFDs.getInt(i * cbOfBufferRead * 2) != nFD)
                {
                // search for the matching entry and write ready                                
                f_bufDirectPollFDs.position(0);

                // The scan has no bound, so every active fd must appear in the buffer.
                while (true)
                    {
                    if (f_bufDirectPollFDs.getInt() == nFD)
                        {
                        f_bufDirectPollFDs.putInt(nReady);
                        break;
                        }
                    f_bufDirectPollFDs.getInt();
                    }
                }
            else
                {
                // write ready into correct location
                f_bufDirectPollFDs.putInt((i * cbOfBufferRead * 2 + cbOfBufferRead), nReady);
                }
            }
        }
    
    /**
    * Apply the file descriptor interests reported by MQL to the Selector and notify the SelectorCallback.
    *
    * @param cFDs the number of file descriptor entries in the poll buffer
    *
    * @throws IOException if a channel cannot be created or registered
    */
    protected void emitFDEvents(int cFDs)
            throws IOException
        {
        SelectorCallback callbackSelector = m_callbackSelector;

        int cRetained = 0;
        int cNew      = 0;
        // A fresh marker tags every fd reported this round. Active fds still carrying an older
        // marker have lost interest.
        int nMarker   = ++m_nSelectMarker;

        f_bufDirectPollFDs.position(0);

        Throwable eThrow = null;

        for (int i = 0; i < cFDs; ++i)
            {
            int nFD   = f_bufDirectPollFDs.getInt();
            int nOps  = f_bufDirectPollFDs.getInt();

            PollFD pollFD = f_mapFDs.get(f_mutableLongTemp.set(nFD));
            if (pollFD == null)
                {
                // wrap the new FD in a channel
                pollFD       = new PollFD();
                // An unknown fd is wrapped in a channel once and kept in f_mapFDs until close.
                // Non-blocking mode is required before registering with a Selector.
                pollFD.nFD   = nFD;
                pollFD.chan  = FDChannelFactory.newFDChannel(nFD);
                pollFD.chan.configureBlocking(false);
                // A fresh MutableLong is stored because f_mutableLongTemp is reused for every
                // lookup.
                f_mapFDs.put(new MutableLong(nFD), pollFD);
                }

            pollFD.nMarker = nMarker;
            // Unchanged interest counts as retained. A change from 0 counts as new; any other
            // change counts as retained.
            if (pollFD.nOps == nOps)
                {
                ++cRetained;
                }
            else
                {
                if (pollFD.nOps == 0)
                    {
                    ++cNew;
                    }
                else
                    {
                    ++cRetained;
                    }
                pollFD.nOps = nOps;
                // Registering again with the same Selector updates the interest of the existing
                // key. The callback hears only of changes.
                pollFD.key = pollFD.chan.register(m_selector, nOps);
                if (callbackSelector != null)
                    {
                    try
                        {
                        callbackSelector.onInterest(pollFD.chan, nOps);
                        }
                    catch (Throwable e)
                        {
                        eThrow = deferException(eThrow, e, "selectorCallback");
                        }                    
                    }
                }
            }
            
        // The active set is rebuilt only when an fd gained interest or more fds were active than
        // were retained. Example: active [5, 7, 9, 0] with 5 and 7 reported unchanged gives
        // cRetained 2 and f_anFDsActive[2] = 9, so 9 loses interest. Reporting 5, 7 and 9
        // unchanged leaves the set alone.
        if (cNew > 0 || cRetained < f_anFDsActive.length && f_anFDsActive[cRetained] != 0)
            {
            // clear interest for previously active FDs that were not reported this round
            for (int i = 0, c = f_anFDsActive.length; i < c; ++i)
                {
                int nFD = f_anFDsActive[i];
                if (nFD == 0)
                    {
                    // found terminator
                    break;
                    }

                PollFD pollFD = f_mapFDs.get(f_mutableLongTemp.set(nFD));
                // A dropped fd keeps its channel and key, registered with no interest.
                if (pollFD.nMarker != nMarker)
                    {
                    pollFD.nOps   = 0;
                    pollFD.key    = pollFD.chan.register(m_selector, 0);
                    if (callbackSelector != null)
                        {
                        try
                            {
                            callbackSelector.onInterest(pollFD.chan, 0);
                            }
                        catch (Throwable e)
                            {
                            eThrow = deferException(eThrow, e, "selectorCallback");
                            }                    
                            
                        }
                    }
                }

            // The active set is copied in buffer order, which the fast path in transferFDReady
            // relies on.
            f_bufDirectPollFDs.position(0);

            // record the reported FDs as the active set
            for (int i = 0; i < cFDs; ++i)
                {
                f_anFDsActive[i]  = f_bufDirectPollFDs.getInt();
                f_bufDirectPollFDs.getInt(); // skip ops
                }
            
            // A full array of 128 fds has no terminator, so loops over it stop at its length.
            if (cFDs < f_anFDsActive.length)
                {
                f_anFDsActive[cFDs] = 0;
                }
            }

        processDeferredException(eThrow);
        }
        
    
    /**
    * @throws IOException if not open.
    */
    protected void ensureOpen()
            throws IOException
        {
        if (m_pCtx == 0)
            {
            throw new IOException("context is not open");
            }
        }
    
    /**
    * @throws IOException if invoked from within await.
    */
    protected void ensureNotWaiting()
            throws IOException
        {
        if (m_fInWait)
            {
            throw new IOException("invoking this operation from within await is not allowed");
            }
        }

    /**
    * @throws IOException if not open or invoked from within await.
    */
    protected void ensureOpenNotWaiting()
            throws IOException
        {
        if (m_pCtx == 0)
            {
            throw new IOException("context is not open");
            }
        if (m_fInWait)
            {
            throw new IOException("invoking this operation from within await/callback is not allowed");
            }
        }
        
    
    /**
    * Acquire a recycled PendingOp, allocating a new batch of header buffers if none is available.
    *
    * @return a PendingOp ready for use.
    */
    protected PendingOp acquirePendingOp()
        throws IOException
        {
        // Ops are reused last in, first out.
        PendingOp op = f_queueOpsRecycle.pollLast();
        if (op == null)
            {
            int cbAppHeader                   = f_deps.getMaximumMessageHeaderCoalesceSizeBytes();
            // One entry holds the op header area, 8 more bytes and the coalesced application
            // header. Example: with MQL_AOP_MAXSZ of at most 48, a 32-byte MQL header and no
            // application header, an entry is 88 bytes.
            int cbAHR                         = Math.max(48, Unsafe.MQL_AOP_MAXSZ) + m_cbHeader + 8 + cbAppHeader;
            // Room for ten entries is preferred. If the buffer cannot hold even one entry, exactly
            // one entry is acquired instead.
            ByteBuffer bufAHR  = f_bufMgr.acquirePref(cbAHR * 10);
            if (bufAHR.capacity() < cbAHR)
                {
                // the preferred buffer cannot hold a single entry
                f_bufMgr.release(bufAHR);
                bufAHR = f_bufMgr.acquire(cbAHR);
                }
            // Every buffer acquired here is released in close.
            f_setBufRelease.add(bufAHR);

            RegistrationKey keyHdr = null;
            // The header key comes from the kept registry if there is one. Without ZCOPY there is
            // no key. Otherwise the whole buffer is registered with this context, and close
            // unregisters it before releasing the buffers.
            if (f_regKey != null)
                {
                keyHdr = f_regKey.getKey(bufAHR);
                }
            else if ((f_deps.getFlags() & Dependencies.FLAG_ZCOPY) == 0)
                {
                keyHdr = null;
                }
            else
                {
                keyHdr = register(bufAHR, true);
                }
            
            // With room for at least two entries, capacity / cbAHR - 1 entries go to the recycle
            // queue and the next one is returned, all sharing keyHdr. Example: 880 bytes with
            // 88-byte entries give 9 recycled ops and a tenth returned.
            if (bufAHR.capacity() >= cbAHR * 2)
                {
                // slice the buffer into multiple entries, recycling all but the last
                bufAHR.clear();
                int cAHR = bufAHR.capacity() / cbAHR - 1;
                int of = 0;
                for (int i = 0; i < cAHR; ++i)
                    {
                    int ofLimit = of + cbAHR - cbAppHeader;
                    bufAHR.position(of).limit(ofLimit);
                    // slice() resets the byte order, so native order is applied to each slice.
                    ByteBuffer bufAhrSlice = bufAHR.slice().order(ByteOrder.nativeOrder());
                    ByteBuffer bufAppHeader = null;
                    if (cbAppHeader != 0)
                        {
                        bufAHR.position(ofLimit).limit(ofLimit + cbAppHeader);
                        bufAppHeader = bufAHR.slice().order(ByteOrder.nativeOrder());
                        }
                    f_queueOpsRecycle.add(new PendingOp(bufAhrSlice, bufAppHeader, keyHdr));
                    of += cbAHR;
                    }
                bufAHR.position(of).limit(of + cbAHR);
                bufAHR = bufAHR.slice();
                }
            bufAHR.order(ByteOrder.nativeOrder());
            ByteBuffer bufAppHeader = null;
            if (cbAppHeader != 0)
                {
                // The last cbAppHeader bytes become the application header, and the header slice
                // is cut to the bytes before them.
                bufAHR.position(cbAHR - cbAppHeader);
                bufAppHeader = bufAHR.slice().order(ByteOrder.nativeOrder());
                bufAHR.position(0).limit(cbAHR - cbAppHeader);
                bufAHR = bufAHR.slice().order(ByteOrder.nativeOrder());
                }
            op = new PendingOp(bufAHR, bufAppHeader, keyHdr);
            }
        return op;
        }
    
    /**
    * Reset a PendingOp and return it for reuse.
    */
    protected void releasePendingOp(PendingOp op)
        {
        op.bufSeqMem        = null;
        op.bufseqMsg        = null;
        op.cookie           = null;
        op.lAtomicResult    = null;
        // clear() resets the position to 0, which the relative puts of the batch header depend on.
        // The contents are not erased.
        op.bufAopHeaderResult.clear();
        if (op.bufAppHeader != null)
            {
            op.bufAppHeader.clear();
            }
        f_queueOpsRecycle.add(op);
        }
    
    /**
    * Deliver a message received into the receive buffers to the callback.
    *
    * @param cBufMsg the number of receive buffers holding the message
    * @param nErr the MQL error code, or 0
    * @param rcb the callback, or null
    *
    * @throws IOException rethrown from the callback
    */
    protected void doReadCallback(int cBufMsg, int nErr, LocalQueue.ReadCallback rcb)
            throws IOException
        {
        // Every immediate receive is counted, even when it is not delivered.
        ++m_cRx;
        // Nothing is delivered without a callback or for a cancelled receive.
        if (rcb != null && !(nErr != 0 && MQLException.Reason.valueOf(nErr) == MQLException.Reason.CANCEL))
            {
            int cbMsg = 0;
            for (int i = 0; i < cBufMsg; ++i)
                {
                ByteBuffer buff = f_aBufRecv[i];
                // flip() changes the receive buffers themselves: position becomes 0 and the limit
                // takes the former position.
                cbMsg += buff.flip().remaining();
                }
            
            // The bytes are copied into buffers from f_bufMgr, so the delivered sequence does not
            // share f_aBufRecv.
            BufferSequenceOutputStream out = new BufferSequenceOutputStream(f_bufMgr, cbMsg);
            for (int i = 0; i < cBufMsg; ++i)
                {
                out.writeBuffer(f_aBufRecv[i]);
                }
            
            rcb.onMessage(out.toBufferSequence(), nErr == 0 ? null : new MQLException("MQL receive error", nErr));
            }
        }
    
    /**
    * Deliver the chain of zero-copy received messages to the callback.
    *
    * @param map the pending receive operations keyed by header address; delivered entries are removed
    * @param pabNext the header address of the first message in the chain
    * @param rcb the callback, or null to dispose the messages
    *
    * @throws IOException rethrown from the callback
    */
    protected void doDirectReadCallback(Map<MutableLong, PendingOp> map, long pabNext, LocalQueue.ReadCallback rcb)
            throws IOException
        {
        Throwable eThrow = null;

        while (pabNext != 0)
            {
            ++m_cRx;
            ++m_cRxZcopy; 

            // Each completion is found by its header address. The chain link and size are read
            // before the op goes back for reuse.
            PendingOp op           = map.remove(f_mutableLongTemp.set(pabNext));
            ByteBuffer buffHdr     = op.bufAopHeaderResult;
            BufferSequence bufseq  = op.bufseqMsg;

            pabNext                = buffHdr.getLong(0);
            // Byte 8, which held the buffer count when submitted, is read here as the message
            // length.
            long cbMsg             = buffHdr.getLong(8);
            ByteBuffer buff0Unsafe = bufseq.getUnsafeBuffer(0);
            releasePendingOp(op);

            IOException e = null;
            BufferSequence bufseqMsg;
            if (cbMsg < 0)
                {
                // a negative size carries the error code
                int nErr = (int) -cbMsg;
                // Cancelled receives are disposed without reaching the callback.
                if (MQLException.Reason.valueOf(nErr) == MQLException.Reason.CANCEL)
                    {
                    bufseq.dispose();
                    continue;
                    }

                e = new MQLException("MQL receive error " + nErr, nErr);
                // On error, the whole submitted sequence is handed to the callback together with
                // the exception.
                bufseqMsg = bufseq;
                }
            else if (bufseq.getBufferLength(0) < cbMsg)
                {
                // the message spans multiple buffers
                ByteBuffer[] aBuf = new ByteBuffer[bufseq.getBufferCount()];
                // Buffers are taken until their remaining bytes cover cbMsg, and the last one is
                // trimmed. Example: three 100-byte buffers and cbMsg 250 keep all three, with the
                // third cut by 50 bytes.
                int cBuffer = 0;
                long cb = 0;
                for (int i = 0, c = aBuf.length; i < c; ++i)
                    {
                    ByteBuffer buff = aBuf[i] = bufseq.getBuffer(i);
                    ++cBuffer;
                    cb += buff.remaining();
                    if (cb >= cbMsg)
                        {
                        buff.limit(buff.limit() - (int) (cb - cbMsg));
                        break;
                        }
                    }
                bufseqMsg = new MultiBufferSequence(null, aBuf, 0, cBuffer, cbMsg)
                    {
                    @Override
                    public void dispose()
                        {
                        // Disposing drops the view and disposes the submitted sequence, which owns
                        // the memory.
                        m_aBuffer = null;
                        bufseq.dispose();
                        }
                    };
                }
            else
                {
                // the message fits in the first buffer
                bufseqMsg = new SingleBufferSequence(null, buff0Unsafe, bufseq.getBufferPosition(0), (int) cbMsg)
                    {
                    @Override
                    public void dispose()
                        {
                        m_buffer = null;
                        bufseq.dispose();
                        }
                    };
                }
            // A null callback disposes the message. Callback failures are deferred so the rest of
            // the chain, already taken from the map, is still delivered.
            try
                {
                if (rcb == null)
                    {
                    bufseqMsg.dispose();
                    }
                else
                    {
                    rcb.onMessage(bufseqMsg, e);
                    }
                }
            catch (Throwable eCb)
                {
                eThrow = deferException(eThrow, eCb, "ReadCallback");
                }
            }
        processDeferredException(eThrow);
        }
    
    /**
    * Invoke the write callback once per acknowledged operation.
    *
    * @param cAck the number of acknowledged operations
    * @param ncb the callback
    *
    * @throws IOException rethrown from the callback
    */
    protected void doWriteCallback(long cAck, Unsafe.mql_ncb ncb)
            throws IOException
        {
        Throwable eThrow = null;
        // One call per acknowledgement. Failures are deferred so every call is still made.
        while (cAck-- > 0)
            {
            try
                {
                ncb.invoke(null);
                }
            catch (Throwable e)
                {
                eThrow = deferException(eThrow, e, "WriteCallback");
                }
            }
        processDeferredException(eThrow);
        }
     
    /**
    * Register a queue against a Context.
    *
    * @param queue
    */
    protected void addQueue(MessageQueue queue)
        {
        synchronized(this)
            {
            // A new key is stored because f_mutableLongTemp is reused.
            f_mapQueue.put(new MutableLong(queue.m_pQueue), queue);
            }
        }
    
    /**
    * Deregister a queue
    *
    * @param queue
    */
    protected void removeQueue(MessageQueue queue)
        {
        synchronized(this)
            {
            f_mapQueue.remove(f_mutableLongTemp.set(queue.m_pQueue));
            
            // Sequences scheduled for this queue but not yet submitted are disposed.
            List<BufferSequence> listBufSeq = f_mapBufferAdd.remove(queue);
            if (listBufSeq != null)
                {
                for (BufferSequence bufseq : listBufSeq)
                    {
                    bufseq.dispose();
                    }
                }
            }
        }
    
    // ----- inner class: PendingOp -----------------------------------------
    
    /**
    * PendingOp holds the header buffer and the state of an outstanding operation.
    */
    protected static class PendingOp
        {
        public PendingOp(ByteBuffer bufAopHeaderResult, ByteBuffer bufAppHeader, RegistrationKey keyHdr)
            {
            // The header address is taken once. It keys the op in the receive maps and matches the
            // chain links.
            m_mutableLongHeader      = new MutableLong(Unsafe.getAddress(bufAopHeaderResult));
            this.bufAopHeaderResult  = bufAopHeaderResult;
            this.bufAppHeader        = bufAppHeader;
            this.keyHeader           = keyHdr;
            }

        // ----- data member ------------

        final ByteBuffer bufAopHeaderResult;
        
        // the address of the header buffer
        final MutableLong m_mutableLongHeader;

        final ByteBuffer bufAppHeader;        

        final RegistrationKey keyHeader;
        
        // as required
        Object cookie;

        // as required
        BufferSequence bufseqMsg;

        // as required
        BufferSequence bufSeqMem;

        // as required
        AtomicLong lAtomicResult;
        }
            
    // ----- inner class: PollFD --------------------------------------------
    
    /**
    * Hold both the NIO channel and the MQL interest for a file descriptor.
    */
    protected static class PollFD
        {
        /**
        * The NIO channel wrapping the FD
        */
        SelectableChannel chan;
        
        /**
        * The current NIO SelectionKey registered with the internal NIO Selector
        */
        SelectionKey key;

        /**
        * The file descriptor.
        */
        int nFD;
        
        /**
        * The current interest ops.
        */
        int nOps;

        /**
        * The last selection round where this PollFD was reported.
        */
        int nMarker;
        
        /**
        * @return the ready ops of the key, or 0 if the channel is not registered
        */
        int getReadyOps()
            {
            return chan.isRegistered() ? key.readyOps() : 0;
            }
        
        @Override
        public String toString()
            {
            return "(fd=" + nFD + ", interest=" + opToString(nOps) + ", ready=" + opToString(getReadyOps()) + ")";
            }
        
        public String opToString(int op)
            {
            // Any other combination, including 0 and OP_CONNECT, prints as n.
            switch (op)
                {
                case SelectionKey.OP_READ:
                    return "r";
                case SelectionKey.OP_WRITE:
                    return "w";
                case SelectionKey.OP_READ | SelectionKey.OP_WRITE:
                    return "rw";
                default:
                    return "n";
                }
            }
        }
    
    // ----- data members ---------------------------------------------------
    
    /**
    * The Context dependencies.
    */
    protected final DefaultDependencies f_deps;
    
    /**
    * true once the context is closed
    */
    protected boolean m_fClosed;
    
    /**
    * true while within await.
    */
    protected boolean m_fInWait;
    
    /**
    * The native MQL context, or 0 if not open.
    */
    protected long m_pCtx;
    
    /**
    * The Context id.
    */
    protected long m_nCtxId;
    
    /**
    * The optional buffer ending the await loop.
    */
    protected ByteBuffer m_buffWaitDone;

    /**
    * The address of the optional buffer ending the await loop.
    */
    protected long m_pabBuffWaitDone;
    
    /**
    * The MQL message header size.
    */
    protected int m_cbHeader;
    
    /**
    * The MQL name size.
    */
    protected int m_cbName;
    
    /**
    * The MQL key size.
    */
    protected int m_cbKey;
    
    /**
    * The registration keys mapped to their registered buffers
    */
    protected final Map<RegistrationKey, ByteBuffer> f_mapRegistrations = new HashMap<>();

    /**
    * The native queue address to MessageQueue.
    */
    protected final Map<MutableLong, MessageQueue> f_mapQueue = new HashMap<MutableLong, MessageQueue>();

    /**
    * Reusable key for map lookups.
    */
    protected final MutableLong f_mutableLongTemp = new MutableLong();
    
    /**
    * The callback for write space availability.
    */
    protected WriteSpaceCallback m_callbackWriteSpace;
    
    /**
    * The callback for RDMA immediate messages.
    */
    protected LocalQueue.ReadCallback m_callbackRdmaMessage;
    
    /**
    * The callback for channel interest changes.
    */
    protected SelectorCallback m_callbackSelector;

    /**
    * The buffer used for passing fd's and their ops to and from the wait method.
    */
    protected final ByteBuffer f_bufDirectPollFDs = ByteBuffer.allocateDirect(1024).order(ByteOrder.nativeOrder());
    
    /**
    * The address of the buffer used for passing fd's to and from the wait method.
    */
    protected final long f_pabDirectPollFDs = Unsafe.getAddress(f_bufDirectPollFDs);
    
    /**
    * All FDs seen so far.
    */
    protected final Map<MutableLong, PollFD> f_mapFDs = new HashMap<>();
    
    /**
    * The associated Java selector.
    */
    protected Selector m_selector;
    
    /**
    * The marker of the current selection round.
    */
    protected int m_nSelectMarker;
    
    /**
    * The active FDs, terminated by a zero entry.
    */
    protected final int[] f_anFDsActive = new int[128];

    /**
    * The unsafe options from the dependencies.
    */
    protected final int f_nUnsafe;
    
    /**
    * The buffer manager from dependencies
    */
    protected final BufferManager f_bufMgr;
    
    /**
    * The key registry of the buffer manager, if it belongs to the parent context
    */
    protected final KeyRegistry f_regKey;
    
    /**
    * The child contexts
    */
    protected final Set<Context> f_setChildren = Collections.newSetFromMap(new WeakHashMap<Context, Boolean>());

    /**
    * The op/rx counters
    */
    protected long m_cOp;
    protected long m_cOpZcopy;
    protected long m_cRx;
    protected long m_cRxZcopy;
    
    /**
    * Recycled PendingOps.
    */
    final ArrayDeque<PendingOp> f_queueOpsRecycle = new ArrayDeque<>();    
    
    /**
    * The buffers acquired from the BufferManager
    */
    private final Set<ByteBuffer> f_setBufRelease = new HashSet<>();

    /**
    * The buffers which failed to unregister.
    */
    private final Set<ByteBuffer> f_setBufHeld = new HashSet<>();
    
    /**
    * The receive buffers supplied by MQL
    */
    final ByteBuffer[] f_aBufRecv        = new ByteBuffer[4];

    /**
    * A reusable direct long buffer
    */
    final LongBuffer f_lbMem = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asLongBuffer();

    /**
    * A reusable direct long buffer
    */
    final LongBuffer f_lbMsg = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asLongBuffer();

    /**
    * The buffer receiving queue and cookie pairs from the wait method.
    */
    protected LongBuffer m_lbWaitResult;

    /**
    * The buffer used for passing batches of receive buffers 
    */
    protected LongBuffer m_lbBatchBufferAdd;
    
    /**
    * The buffer sequences scheduled per LocalQueue for the next batch
    */
    protected final Map<LocalQueue, List<BufferSequence>> f_mapBufferAdd = new HashMap<>();

    /**
    * The buffer sequences per LocalQueue being submitted to MQL
    */
    protected final Map<LocalQueue, BufferSequence[]> f_mapBufferSubmit = new HashMap<>();
    
    /**
    * The total in busy waits.
    */
    protected long m_cBusyWaitMicros;

    /**
    * Callback for immediate reads
    */
    private final Unsafe.mql_readcb f_callbackUnsafeRdmaRead =
        new Unsafe.mql_readcb()
            {
            @Override
            public void invoke(int cBuff, int nErr)
                    throws IOException
                {
                doReadCallback(cBuff, nErr, m_callbackRdmaMessage);
                }
            };

    /**
    * Callback for write space
    */
    private final Unsafe.mql_wscb f_callbackUnsafeWritespace = 
        new Unsafe.mql_wscb()
            {
            @Override
            public void invoke()
                    throws IOException
                {
                WriteSpaceCallback wscb = m_callbackWriteSpace;
                if (wscb != null)
                    {
                    wscb.onWriteSpace();
                    }
                }
            };

    /**
    * The attachment to the native keep-alive, detached on finalization
    */
    private final Unsafe.KeepAlive f_keepAlive = Unsafe.KEEP_ALIVE.attach();
    }
