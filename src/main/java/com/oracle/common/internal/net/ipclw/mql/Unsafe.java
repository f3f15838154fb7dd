/*
 * Binds Java code to a native message-queue library through JNI. The static initializer loads the
 * native library first, either from the library path or by copying the bundled platform-specific
 * file to a temp file, then initializes the native layer and reads its size limits. Every native
 * method depends on that loading step, which class initialization runs before any call. The int
 * constants mirror native return codes and bit flags, and the enums and callback interfaces give
 * types for arguments passed to native calls. KeepAlive reference-counts the library handle so it
 * is released only after the last attached user detaches, and the getAddress helpers turn buffers
 * into raw addresses for native arguments.
 */
package com.oracle.common.internal.net.ipclw.mql;

import com.oracle.nio.BufferSecrets;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused", "FieldCanBeLocal"})
class Unsafe
    {

    // the return codes returned from the mql_* methods

    static final int MQL_SUCC = 0;
    static final int MQL_FAIL = 1;
    static final int MQL_RETRY = 2;
    static final int MQL_INPROG = 3;

    // the Major and Minor versions to pass to MQL_INIT_ARG

    static final int MQL_MAJOR_VER_V1 = 0x0001;
    static final int MQL_MINOR_VER_V1 = 0x0001;

    // the directives for MQL_INIT_ARG

    static final int MQL_INIT_RDMA = 0x00000001;
    // Each directive is a single bit, so several can be OR'd into one flags value.
    static final int MQL_INIT_ATOMIC = 0x00000002;
    static final int MQL_INIT_ZCOPY = 0x00000004;
    static final int MQL_INIT_FORCE = 0x00000008;
    // The checksum levels sit in bits 24 to 26, apart from the feature bits 0 to 3, so a checksum
    // level can be combined with any of the feature directives.
    static final int MQL_INIT_CKSUM_LGT = 0x01000000;
    static final int MQL_INIT_CKSUM_MED = 0x02000000;
    static final int MQL_INIT_CKSUM_FUL = 0x04000000;

    // private region allocation flags

    static final int MQL_FLG_PRIV_REG_ALLOC = 0x00000001;
    static final int MQL_FLG_PRIV_REG_USE = 0x00000002;

    // the flags values for mql_op

    static final int MQL_FLG_ZCOPY = 0x00000001;
    static final int MQL_FLG_FENCE = 0x00000002;
    static final int MQL_FLG_UNRELIABLE = 0x00000004;

    // the type of tracing

    static final int MQL_TRACEF_NETWORK = 0x1;
    static final int MQL_TRACEF_ERROR = 0x2;

    // other constants

    static final int MQL_MAX_IOVLEN = 4;
    static final int MQL_AOP_IOVLEN = 4;      
    static final int MQL_DEFAULT_MSG = 64;
    static final int MQL_DEFAULT_MSGSIZE = 1024;
    static final int MQL_MAX_FDS = 128;
    static final int MQL_CR_SUPPRESS = 0x0000001;
    static final int VAR_MTU = 0x0100000;
    
    // await timeouts
    
    public static final int AWAIT_USR_IMMEDIATE  = 0x00000000;
    // Both immediate timeouts are zero, so the user and system forms cannot be told apart by
    // value.
    public static final int AWAIT_SYS_IMMEDIATE  = 0x00000000;
    // 0x7fffffff is Integer.MAX_VALUE, the largest positive int.
    public static final int AWAIT_SYS_INDEFINITE = 0x7fffffff;
    // As a Java int this literal is -1.
    public static final int AWAIT_SYS_NONE       = 0xffffffff;
    // As a Java int this literal is -2.
    public static final int AWAIT_SYS_NO_ARM     = 0xfffffffe;


    // the arguments passed to mql_init (mirrors the native mqlinitargs)
    
    public static class mql_initargs
        {
        /**
         * The fields are package-private and carry no defaults beyond Java's zero and null, so
         * each one the native side needs must be set before the object is passed to mql_init.
         */
        int                 flags_mql_initargs;
        int                 ip_mql_initargs;
        int                 maxmsg_mql_initargs;
        int                 maxmsgsz_mql_initargs;
        int                 maxwrtspc_mql_initargs;
        int                 trans_mql_initargs;
        mql_wscb            wscb_mql_initargs;
        mql_readcb          imdcb_mql_initargs;
        int                 maximdmsg_mql_initargs;
        int                 maximdmsgsz_mql_initargs;
        long                private_regctx_mql_initargs;
        int                 flags_regctx_mql_initargs;
        int                 tracelevel_mql_ccb;
        int                 traceflags_mql_ccb;
        int                 raddr_rate_mqlextcnhthrt;
        int                 raddr_oust_mqlextcnhthrt;
        int                 path_rate_mqlextcnhthrt;
        int                 path_oust_mqlextcnhthrt;
        Logger              logger;
        }

    // Declaration order fixes each constant's ordinal, so reordering changes any mapping that
    // relies on ordinals.
    enum mqltrans
        {
        MQL_DEF_TRANS,     // RC
        MQL_RC_TRANS,      // Reliable Connected
        MQL_RDS_TRANS,     // Reliable Datagram Service
        MQL_UDP_TRANS,     // UD
        MQL_XRC_TRANS      // Extended Reliable Connected
        };

    enum mqlAttr
        {
        mqlAttrTrans,
        mqlAttrReliable,
        mqlAttrCapability,
        mqlAttrInitOpts
        };

    // Declaration order fixes the ordinals, from mqlaopRdmaRead at 0 to mqlaopMsgRcv at 7.
    enum mqlaoptype
        {
        mqlaopRdmaRead,
        mqlaopRdmaReadMsg,
        mqlaopRdmaWrite,
        mqlaopRdmaWriteMsg,
        mqlaopAtomCas,
        mqlaopAtomFadd,
        mqlaopMsgSnd,
        mqlaopMsgRcv,
        /**
         * A trailing marker whose ordinal, 8, equals the number of operation types declared before
         * it.
         */
        mqllastaoptype
        };

    enum mqltyp
        {
        mqltypNAME,
        mqltypKEY
        };

    //----------------------------------------------------------------
    // Static methods and constants

    // the static(s) that relate to the maximum allowable message and rdma size

    static final BufferSecrets BUFFER_SECRETS = BufferSecrets.instance();

    // Blank finals that are assigned exactly once, at the end of the static initializer, after the
    // native layer has been initialized.
    static final int MQL_MAX_MSGSIZE;
    static final int MQL_MAX_RDMASIZE;
    static final int MQL_AOP_MAXSZ;
    
    // keeps the native library handle open while it is attached
    
    static class KeepAlive implements Closeable
        {
        //--------------------------------------------------------------------
        // attach / detach (lifecycle control)
        
        KeepAlive(long lHandle)
            {
            // The handle is 0 when the library was loaded through the external path, and then
            // detach never calls dlclose.
            m_handle = lHandle;
            }

        /**
         * Releases this object's own reference when it is garbage collected; detach closes it,
         * which does nothing, and decrements the count.
         */
        protected void finalize() throws Throwable
            {
            detach(this);
            }

        /**
         * Empty on purpose, so detach(this) only drops the count.
         */
        public void close() throws IOException
            {
            }
        
        /**
        * Attach a dependency.
        */
        
        KeepAlive attach()
            {
            // verify that we have not yet been fully detached

            if (f_cAttach.get() > 0 && f_cAttach.getAndIncrement() > 0)
                {
                // Example: with the count at 1, get returns 1 and getAndIncrement returns 1 and
                // leaves 2, so this is returned; once the count is 0 the first check fails and
                // nothing is incremented.
                return this;
                }

            // Reached when the count has already fallen to zero and the library handle may be
            // released.
            throw new IllegalStateException("attach count " + f_cAttach);
            }

        /**
         * Closes the given dependency and then drops one reference. The decrement sits in finally,
         * so the count still falls if close throws. Returns true after a successful close, or
         * false without closing anything when the count is already zero.
         */
        boolean detach(Closeable closeable) throws IOException
            {
            if (f_cAttach.get() > 0)
                {
                try
                    {
                    closeable.close();
                    return true;
                    }
                finally
                    {
                    if (f_cAttach.decrementAndGet() == 0)
                        {
                        // The field is cleared before dlclose, so a later release sees 0 and does
                        // not close the handle a second time.
                        long lHandle = m_handle;

                        if (lHandle != 0)
                            {
                            m_handle = 0;
                            dlclose(lHandle);
                            }
                        }
                    }
                }

            return false;
            }

        //----------------------------------------------------------------
        // the attach count; once it drops to zero the library handle is released
        
        final AtomicLong f_cAttach = new AtomicLong(1);

        // the MQL library "handle"
        
        long m_handle;
        }        
        
    // Assigned in a finally block, so it gets a value on every path through the loading code.
    static final KeepAlive KEEP_ALIVE;

    // the mql static initializer
    
    static
        {
        // Stays 0 unless the extract-and-dlopen path succeeds.
        long                    lHandle = 0l;

        try
            {
            // determine or induce the MQL loading
            
            if (Boolean.getBoolean(Unsafe.class.getName() + ".loadExternal"))
                {
                // When the system property "<class name>.loadExternal" is true, the library is
                // found by name on java.library.path and no handle is kept.
                System.loadLibrary("mql4j");
                }
            else
                {
                int    nPid = 0;
                    
                try
                    {
                    // The canonical form of /proc/self is the process-id directory; if resolving
                    // it fails, nPid stays 0 and is only used in the temp file name.
                    nPid = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
                    }
                catch (IOException e) 
                    {
                    }

                // Example: os.name "Linux" and os.arch "amd64" build the resource
                // "native/linux/amd64/libmql4j.so".
                String      sOs      = System.getProperty("os.name").toLowerCase().trim();
                String      sArch    = System.getProperty("os.arch");
                String      sLib     = "libmql4j.so";
                File        lib      = null;
                    
                try
                    {
                    String      sResource = "native/" + sOs + "/" + sArch + "/" + sLib;
                    InputStream in        = Unsafe.class.getClassLoader().getResourceAsStream(sResource);

                    if (in == null)
                        {
                        // Thrown inside the try, so the catch below turns it into an
                        // UnsatisfiedLinkError.
                        throw new UnsupportedOperationException(
                            "unsupported environment: " + sOs + " " + sArch);
                        }
                     
                    // The process id in the prefix keeps names from concurrent processes apart,
                    // and the ".so" suffix keeps a shared-library file name.
                    lib = File.createTempFile("mql4j-" + nPid + '-', ".so");
                    FileOutputStream out = new FileOutputStream(lib);

                    byte[] ab = new byte[65536];
                    int cb;
                    
                    // Copies the resource in 64 KiB chunks until read returns -1 at end of stream.
                    while ((cb = in.read(ab)) != -1)
                        {
                        out.write(ab, 0, cb);
                        }

                    in.close();
                    out.close();

                    // load the native MQLJ library
                    
                    System.load(lib.getAbsolutePath());
                    
                    // load the cached handle (the dlopen of the lib)
                    
                    ByteBuffer bufName = ByteBuffer.allocateDirect(lib.getAbsolutePath().length() + 1);
                    // allocateDirect zero-fills, so the extra byte stays 0 and ends the path as a
                    // C string, and flip sets position to 0 so getAddress points at the first
                    // byte.
                    bufName.put(lib.getAbsolutePath().getBytes()).flip(); 
                    
                    // The handle is handed to KEEP_ALIVE, which passes it to dlclose when the
                    // attach count reaches zero.
                    lHandle = Unsafe.dlopen(Unsafe.getAddress(bufName));
                    }
                catch (Throwable e)
                    {
                    // Any failure, including an unsupported platform, is reported as
                    // UnsatisfiedLinkError carrying only the cause's message.
                    throw new UnsatisfiedLinkError(e.getMessage());
                    }
                finally
                    {
                    // remove the temp library file
                    
                    if (lib != null)
                        {
                        // Runs whether loading succeeded or failed, so the temp copy is deleted
                        // once the load attempt is over.
                        lib.delete();
                        }
                    }
                }
            }
        finally
            {
            KEEP_ALIVE = new KeepAlive(lHandle);
            }

        // initialize the MQLJ library
                
        mql_initialize_mqlj();

        // query the native size limits

        MQL_MAX_MSGSIZE  = mql_maxmsgsz();
        // These limits are read in both loading modes, always after mql_initialize_mqlj.
        MQL_MAX_RDMASIZE = mql_maxrdmasz();
        MQL_AOP_MAXSZ = mql_aopsz();
        }

    //----------------------------------------------------------------
    // Native CPP method

    static native long mql_init(mql_initargs mqlinitargs) throws MQLException;

    static native int mql_fini(long lQueueHandle, int fFlags);

    static native int mql_qry(long lQueueHandle, int nAttr, long vAttr);

    static native long mql_register(long lBuffer, long lSize, int nLen, long lQueueHandle, int fFlags);

    static native int mql_unregister(long lQueueHandle, long lRegCtx, int fFlags);

    static native int mql_hdrsz(long lQueueHandle);

    static native int mql_sz(long lQueueHandle, int type);

    static native long mql_getregctx(long lQueueHandle);

    static native void mql_getReceiveBuffers(long lQueueHandle, ByteBuffer[] aBuf);

    static native int mql_maxmsgsz();

    static native int mql_maxrdmasz();
    
    static native int mql_aopsz();
    
    //----------------------------------------------------------------
    // queue creation and deletion

    static native long mql_create(long lTransportHandle, long lpName, long lKey, long lpReadq, mql_readcb fnNewSession, int nQueueLength)
        throws MQLException;

    static native int mql_delete(long lTransportHandle, int fFlags)
            throws MQLException;
    
    //----------------------------------------------------------------
    // queue operations
        
    static native int mql_qrcvbuf(long lQueueHandle, long lBuf, int fFlags, long lCookie, int nLen, long lRegistration)
        throws MQLException;

    static native int mql_qrcvbufbatch(long lQueueHandle, long lpBuf, int nLen, int fFlags)
        throws MQLException;
        
    static native long mql_open(long lTransportHandle, long pConnectionName, int fFlags, mql_ncb funcConn)
        throws MQLException;

    static native int mql_close(long lQueueHandle, int fFlags)
        throws MQLException;
        
    static native int mql_op(long lQueueHandle, int fFlags, int nType, long lHandle, long option, long lArguments, int nStatCookie, long lCorrelationCookie, int nRkey, long lregctx, long lAddress, long lQueue, long lTid)
        throws MQLException;

    static native boolean mql_sends_pending(long lTransportHandle, long lErrCode, int fFlags);
        
    static native long mql_wait(long lTransportHandle, int lErrCode, int nMask, int fFlags, long lWaitHandleArray, long arrayHandle, int nCount, long lWaitList, int nAwaitOrMql)
        throws MQLException;

    private static native void mql_initialize_mqlj();

    static native long mql_getQueueId(long lQueueHandle);

    static native long mql_getContextId(long lQueueHandle);


    //----------------------------------------------------------------------------------------------------------------
    // JNI Helpers

    static long getAddress(ByteBuffer buff)
        {
        // Returns the address of the buffer's current position, not its base.
        return getAddress(buff, false);
        }

    static long getAddress(ByteBuffer buff, boolean fBase)
        {
        // Example: base address A with position 16 gives A+16, and with fBase true it gives A
        // whatever the position is.
        return BUFFER_SECRETS.address(buff) + (fBase ? 0 : buff.position());
        }
    
    static long getAddress(LongBuffer buff)
        {
        // Position counts longs of 8 bytes each, so position 3 gives base address plus 24.
        return BUFFER_SECRETS.address(buff) + buff.position() * 8;
        }


    //----------------------------------------------------------------
    // Other Native CPP method

    // CPU time of the current thread
    
    static native long getThreadCpuTimeNanos();

    static native long dlopen(long library);

    static native int dlclose(long library);

    static native void abort();

    //----------------------------------------------------------------
    // Callback interface

    // callback for incoming messages
    
    public interface mql_readcb
        {
        /**
         * The identifier and flags are passed through as ints, and the callback may throw
         * IOException.
         */
        void invoke(int nIdentifier, int fFlags) throws IOException;
        }

    // connection notification callback
    
    public interface mql_ncb
        {
        /**
         * Receives an MQLException argument when a connection is reported.
         */
        void invoke(MQLException ex) throws IOException;
        }
    
    // callback when the amount of space in the write socket has grown
    
    public interface mql_wscb
        {
        void invoke() throws IOException; 
        }
    //============================================================================================================
    // the TraceLevel enum class

    enum TraceLevel
        {
        /**
         * Ordinals rise with detail, from OFF at 0 to HIGH at 3.
         */
        OFF,
        LOW,
        MEDIUM,
        HIGH
        }
    }
