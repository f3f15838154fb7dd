package com.oracle.common.internal.net.ipclw.mql;

import com.oracle.common.io.Buffers;
import com.oracle.common.util.MemorySize;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The RegistrationKey class represents a buffer region registration key.
 */
public class RegistrationKey
    {
    /**
    * @see Context#register(java.nio.ByteBuffer, boolean)
    */

    public RegistrationKey(ByteBuffer bufKey, long rva, long cb)
        {
        // Local id 0 marks the key as non-local, so ensureLocalId on it always throws.
        this(0, bufKey, rva, cb);
        }

    RegistrationKey(long lLocalId, ByteBuffer bufKey, long rva, long cb)
        {
        // Zero capacity is accepted; only negative values are rejected.
        if (cb < 0)
            {
            throw new IllegalArgumentException("negative capacity");
            }

        // Heap buffers, and on big-endian platforms direct buffers at addresses that are not
        // multiples of 8, are replaced by a copy.
        if (!bufKey.isDirect() ||
              ByteOrder.BIG_ENDIAN == ByteOrder.nativeOrder() && Unsafe.getAddress(bufKey) % 8 != 0)
            {
            // use a direct copy of the key (8-byte aligned on big-endian platforms)
            ByteBuffer bufCopy = ByteBuffer.allocateDirect(bufKey.remaining());
            // Only the remaining bytes are copied. The duplicate leaves the caller's buffer
            // position unchanged.
            bufCopy.put(bufKey.duplicate()).flip();

            bufKey = bufCopy;
            }

        m_lLocalId = lLocalId;
        m_bufKey = bufKey;
        f_rva = rva;
        f_cb = cb;
        }

    /**
    * Determine the (buffer) address to be used by a remote side to READ or WRITE to at a given virtual address.
    *
    * @return  the buffer address
    */
    public long getRemoteVirtualAddress()
        {
        return f_rva;
        }

    /**
    * Determine the number of bytes of the registered memory
    *
    * @return  the capacity (number of bytes) of the underlying buffer
    */
    public long getCapacity()
        {
        return f_cb;
        }

    /**
    * Obtain the buffer used by a remote side to identify this registration.
    *
    * @return  the buffer used for this registration
    */
    public ByteBuffer getKeyBuffer()
        {
        // A read-only view keeps callers from changing the key bytes, and its position is separate
        // from the stored buffer's.
        return m_bufKey.asReadOnlyBuffer();
        }

    long ensureLocalId()
        {
        long lId = m_lLocalId;
        if (lId == 0)
            {
            throw new IllegalArgumentException("unregistered or non-local key");
            }

        return lId;
        }

    public String toString()
        {
        // m_bufKey is not final, so it is read once and checked for null.
        ByteBuffer bufKey = m_bufKey;

        return  "RegistrationKey("
                + "localId=0x" + Long.toHexString(m_lLocalId)
                + ", rva=0x" + Long.toHexString(f_rva)
                + ", capacity=" + new MemorySize(f_cb)
                + ", target=" +
                    (bufKey == null
                        ? "n/a"
                        : Buffers.toString(bufKey))
                + ")";
        }

    /**
     * @see #getKeyBuffer()
     */
    ByteBuffer m_bufKey;

    /**
     * @see #getRemoteVirtualAddress()
     */
    final long f_rva;

    /**
     * @see #getCapacity()
     */
    final long f_cb;

    /**
     * The local id of this registration, or 0 if the key is unregistered or non-local.
     */
    long m_lLocalId;
    }
