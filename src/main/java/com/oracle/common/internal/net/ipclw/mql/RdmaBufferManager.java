/*
 * Hands out direct buffers from slabs and lets them be registered with MQL contexts, one context
 * per network interface. The Allocator gives callers a duplicate view of each direct allocation
 * and records a phantom reference to that view, keyed by the allocation's native start address.
 * Each Registry registers a whole parent allocation the first time any slice of it is requested,
 * then serves later slices from that cached key. Explicit release, or draining the reference queue
 * before each new registration, drops the tracking entry and unregisters the allocation from every
 * Registry. The constructors bind a default registry to the default dependencies' address.
 */
package com.oracle.common.internal.net.ipclw.mql;

import com.oracle.common.collections.LongArray;
import com.oracle.common.collections.ReadHeavyLongArray;
import com.oracle.common.internal.Platform;
import com.oracle.common.internal.io.SegmentedBufferManager;
import com.oracle.common.internal.io.SlabBufferManager;
import com.oracle.common.io.BufferManagers;

import java.io.IOException;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The RdmaBufferManager is a slab buffer manager whose buffers can be registered for RDMA operations using MQL.
 */
public class RdmaBufferManager
        extends SlabBufferManager
    implements KeyRegistry, MultiInterfaceKeyRegistry

    {
    public RdmaBufferManager(int cbBufferMin, long cbMax)
        {
        super(new Allocator(), cbBufferMin, cbMax);

        try
            {
            // Any failure while opening the default context, including the UDP retry, is rethrown
            // as UnsupportedOperationException so construction fails instead of leaving
            // f_regDefault unset.
            f_regDefault = f_allocator.getRegistry(new Context.DefaultDependencies().getInetAddress());
            }
        catch (Throwable e)
            {
            throw new UnsupportedOperationException(e);
            }
        }

    public RdmaBufferManager(long cbMax)
        {
        // Uses the two-argument superclass form; default registry setup and its failure handling
        // match the first constructor.
        super(new Allocator(), cbMax);

        try
            {
            f_regDefault = f_allocator.getRegistry(new Context.DefaultDependencies().getInetAddress());
            }
        catch (Throwable e)
            {
            throw new UnsupportedOperationException(e);
            }
        }

    public RdmaBufferManager(int cSegments, long cbSegment, int cbBufferMin, int nGrowthFactor)
        {
        super(new Allocator(), cSegments, cbSegment, cbBufferMin, nGrowthFactor);

        try
            {
            f_regDefault = f_allocator.getRegistry(new Context.DefaultDependencies().getInetAddress());
            }
        catch (Throwable e)
            {
            throw new UnsupportedOperationException(e);
            }
        }

    /**
    * "pool" (return) MQL Contexts for multiple InetAddress interfaces.
    */

    public KeyRegistry getRegistry(InetAddress addr)
            throws IOException
        {
        // Returns the existing Registry for the address or creates one, throwing IOException when
        // neither context attempt opens.
        return f_allocator.getRegistry(addr);
        }

    @Override
    public void dispose()
        {
        // Disposal always throws, so contexts and registrations made here are not torn down
        // through dispose.
        throw new UnsupportedOperationException();
        }

    public RegistrationKey getKey(ByteBuffer buf)
        {
        // Yields null when the buffer does not lie inside an allocation made by this manager's
        // allocator.
        return f_regDefault.getKey(buf);
        }

    public Context getContext()
        {
        return f_regDefault.getContext();
        }

    public static long getAddress(ByteBuffer buf, boolean fBase)
        {
        return Unsafe.getAddress(buf, fBase);
        }

    public static long getAddress(ByteBuffer buf)
        {
        // Used on buffers the allocator itself created, while lookups by slice pass fBase true.
        return getAddress(buf, false);
        }

    protected Segment allocateSegment(int cbBuffer, int cBuffers)
        {
        return new SlabSegment(cbBuffer, cBuffers)
            {
            protected Slab instantiateSlab(int cbBuffer)
                {
                return new Slab(cbBuffer)
                    {
                    // Synchronized on the slab so the slab buffer cannot change during the address
                    // comparison.
                    protected synchronized int getSlicePosition(ByteBuffer buffSlice)
                        {
                        ByteBuffer buffSlab = getSlabBuffer();
                        if (buffSlab == null)
                            {
                            // A slab without a backing buffer owns no slices.
                            return -1;
                            }
                        long lAddrSlice = RdmaBufferManager.getAddress(buffSlice, true);
                        long lAddrSlab  = RdmaBufferManager.getAddress(buffSlab,  true);

                        // The slice must lie wholly within the slab's native range, or it belongs
                        // to another slab.
                        if (lAddrSlice < lAddrSlab || lAddrSlice + buffSlice.capacity() > lAddrSlab + buffSlab.capacity())
                            {
                            return -1;
                            }

                        // Native offset divided by slice size, e.g. slab at 0x1000, slice at
                        // 0x1200, f_cbSlice 256 gives 512 / 256 = 2.
                        return (int) ((lAddrSlice - lAddrSlab) / f_cbSlice);
                        }
                    };
                }
            };
        }

    public static class Allocator
            implements BufferAllocator
        {
        public ByteBuffer allocate(int cb)
            {
            // The caller gets only the duplicate; the phantom reference targets that view while
            // strongly holding bufReg, so the native memory stays reachable for unregistration
            // after the caller drops the view.
            ByteBuffer bufReg = ByteBuffer.allocateDirect(cb);

            ByteBuffer bufView = bufReg.duplicate();

            // Keying by start address lets register find the owning allocation for any slice
            // through a floor lookup.
            f_laBufRef.set(getAddress(bufReg), new BufferReference(bufView, bufReg, f_queueRef));

            return bufView;
            }

        public void release(ByteBuffer buff)
            {
            // Unregistration happens only when a tracking entry existed, so a repeated release or
            // a foreign buffer does nothing.
            BufferReference bufRef = f_laBufRef.remove(getAddress(buff, true));
            if (bufRef != null)
                {
                for (Registry reg : f_mapRegistry.values())
                    {
                    reg.unregister(buff);
                    }
                }
            }

        /**
        * "pool" (return) MQL Contexts for multiple InetAddress interfaces.
        */

        public KeyRegistry getRegistry(InetAddress addr)
                throws IOException
            {
            Registry reg = f_mapRegistry.get(addr);

            if (reg == null)
                {
                // Two threads may both build a Registry; the loser closes the context it just
                // opened and adopts the winner's, leaving one context per address.
                Registry regPre = f_mapRegistry.putIfAbsent(addr, reg = new Registry(addr));
                if (regPre != null)
                    {
                    reg.getContext().close();
                    reg = regPre;
                    }
                }

            return reg;
            }

        public String toString()
            {
            return "RdmaAllocator(adapters=" + f_mapRegistry.size() + ", registrations=" + f_cRegistrations + ", reclaimed=" + m_cStatsLeaked +")";
            }

        /**
        * Reclaim registrations for those buffers that the JVM has GC'd.
        *
        * @return true iff entries were cleaned up
        */

        protected boolean cleanup()
            {
            boolean fReclaimed = false;

            Reference<? extends ByteBuffer> ref;
            // Each queued reference is a BufferReference whose view the caller no longer reaches.
            while ((ref = f_queueRef.poll()) != null)
                {
                m_cStatsLeaked++;

                // calling release should invoke all the invalidate/unregister operations
                release(((BufferReference) ref).getParent());
                // Cleared after release, so the parent it holds is not used again.
                ref.clear();
                fReclaimed = true;
                }

            return fReclaimed;
            }

        /**
         * The Registry class wraps a MQL context object, Context, and registration map, LongArray<RegistrationKey>
         * for a single interface address. They are returned by the Allocator getRegistry.
         */
        protected class Registry
                implements KeyRegistry
            {
            public Registry(InetAddress addr)
                    throws IOException
                {
                // try to create an MQL Context, falling back to UDP with fewer flags if that fails
                Context.DefaultDependencies deps = new Context.DefaultDependencies()
                        .setTransport(Platform.getPlatform().isExaEnabled()
                                ? Context.Dependencies.Transport.RC
                                : Context.Dependencies.Transport.UDP)
                        .setInetAddress(addr)
                        .setUnsafeOptions(0)
                        .setMaximumOutstandingMessageCount(1)
                        .setMaximumMessageSizeBytes(1)
                        .setMaximumWriteSpaceBytes(1)
                        .setBufferManager(BufferManagers.getDirectManager())
                        ;

                Context ctx;
                try
                    {
                    // First attempt uses RC when the platform reports Exa support, otherwise UDP.
                    deps.setFlags(7);

                    ctx = new Context(deps);
                    ctx.open();
                    }
                catch (Exception e)
                    {
                    // Any failure falls back to UDP with the smaller flag set; a failure here
                    // leaves the constructor via its exception.
                    deps.setTransport(Context.Dependencies.Transport.UDP)
                        .setFlags(3);

                    ctx = new Context(deps);
                    ctx.open();
                    }

                f_ctx = ctx;
                }

            public RegistrationKey getKey(ByteBuffer buf)
                {
                long            lAddr   = getAddress(buf, true);
                // floor finds the key with the greatest start at or below the buffer, e.g. key
                // 0x1000 with capacity 4096 reaches 0x2000, so a 1024-byte buffer at 0x1800 ending
                // at 0x1C00 reuses it, while a 4096-byte one ending at 0x2800 registers.
                RegistrationKey key = f_laKey.floor(lAddr);

                // register unless an existing key already covers the whole buffer
                boolean fReg = key == null || key.getRemoteVirtualAddress() + key.getCapacity() < lAddr + buf.capacity();

                return fReg ? register(buf) : key;
                }

            public Context getContext()
                {
                return f_ctx;
                }

            public RegistrationKey register(ByteBuffer buf)
                {
                long           lAddr = getAddress(buf, true);
                BufferReference bufRef = f_laBufRef.floor(lAddr);

                // Null when no allocation starts at or below the buffer, or the buffer runs past
                // that allocation's end.
                if (bufRef == null || bufRef.getEndAddress() < lAddr + buf.capacity())
                    {
                    return null;
                    }

                // Reclaims registrations of collected buffers before adding another.
                cleanup();

                try
                    {
                    ByteBuffer bufParent = bufRef.getParent();
                    RegistrationKey key;

                    // Locking the context lets only one thread register a given parent and update
                    // the shared count.
                    synchronized (f_ctx)
                        {
                        key = f_laKey.get(getAddress(bufParent));
                        if (key == null)
                            {
                            // The whole parent is registered, so later slices of it are covered
                            // through getKey's floor lookup.
                            key = f_ctx.register(bufParent, true);

                            f_laKey.set(getAddress(bufParent), key);
                            f_cRegistrations.incrementAndGet();
                            }
                        }

                    return key;
                    }
                catch (IOException e)
                    {
                    // A registration failure is reported as memory exhaustion, together with the
                    // current registration count.
                    throw new OutOfMemoryError("RDMA registrations(" + f_cRegistrations.get() + "): " + e.getMessage());
                    }
                }

            public void unregister(ByteBuffer buff)
                {
                // Keys are indexed by parent start address, so only a parent buffer, as passed by
                // release, matches.
                RegistrationKey key = f_laKey.remove(getAddress(buff, true));

                if (key != null)
                    {
                    try
                        {
                        f_ctx.unregister(key);
                        f_cRegistrations.decrementAndGet();
                        }
                    catch (IOException e)
                        {
                        // A failed unregister is logged and the count is left unchanged.
                        System.err.println("failure to unregister buffer with MQL Context: " + e.getMessage());
                        e.printStackTrace(System.err);
                        }
                    }
                }

            protected final Context f_ctx;

            /**
             * Keys indexed by the start address of each registered parent allocation.
             */
            protected final LongArray<RegistrationKey> f_laKey = new ReadHeavyLongArray<RegistrationKey>();
            };

        /**
         * Shared by all registries for this allocator.
         */
        protected final AtomicLong f_cRegistrations = new AtomicLong();
        /**
         * Counts buffers reclaimed via the reference queue; plain field, not atomic.
         */
        protected int m_cStatsLeaked;
        /**
         * Receives BufferReferences once their views become phantom reachable.
         */
        protected final ReferenceQueue<ByteBuffer> f_queueRef = new ReferenceQueue<ByteBuffer>();
        /**
         * One Registry, and so one context, per interface address.
         */
        protected final ConcurrentMap<InetAddress, Registry> f_mapRegistry = new ConcurrentHashMap<InetAddress, Registry>();

        /**
         * Tracking entries indexed by each allocation's start address, removed on release.
         */
        protected final LongArray<BufferReference> f_laBufRef = new ReadHeavyLongArray<BufferReference>();

        /**
         * BufferReference is a phantom reference to a managed buffer.
         */
        protected class BufferReference
                extends PhantomReference<ByteBuffer>
            {
            public BufferReference(ByteBuffer bufRef, ByteBuffer bufParent,
                                   ReferenceQueue<? super ByteBuffer> q)
                {
                // The referent is the caller's view, so enqueueing tracks that view while the
                // parent is held strongly.
                super(bufRef, q);

                f_bufParent = bufParent;
                // Precomputed end, compared against buffer ends in register.
                f_lAddrEnd = getAddress(bufParent) + bufParent.capacity();
                }

            public ByteBuffer getParent()
                {
                return f_bufParent;
                }

            public long getEndAddress()
                {
                return f_lAddrEnd;
                }

            final ByteBuffer f_bufParent;
            final long   f_lAddrEnd;
            }

        }

    /**
     * Field initializers run after super() returns, so this cast allocator is already set when the
     * constructor bodies call getRegistry.
     */
    protected final Allocator f_allocator = (Allocator) getAllocator();
    /**
     * Registry for the default dependencies' address, used by getKey and getContext.
     */
    protected final KeyRegistry f_regDefault;

    }
