package com.tangosol.internal.federation.journal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* Message implementation from the request sync part of the federation protocol.
*/
public class SyncRequest
        implements ExternalizableLite, PortableObject
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor as is needed for {@link ExternalizableLite} and {@link PortableObject}.
     */
    public SyncRequest()
        {
        }

    /**
     * Create a sync request.
     * @param sParticipant  the destination participant for the request
     */
    public SyncRequest(String sParticipant)
        {
        // The name identifies the destination the sync is for.
        m_sParticipant = sParticipant;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Get the destination participant name for this request.
     * @return the destination participant name
     */
    public String getParticipant()
        {
        return m_sParticipant;
        }

    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        // Both serialized forms carry only the participant name.
        m_sParticipant = ExternalizableHelper.readUTF(in);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeUTF(out, m_sParticipant);
        }

    // ----- PortableObject methods -----------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        // POF index 0 must match writeExternal.
        m_sParticipant = in.readString(0);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeString(0, m_sParticipant);
        }

    // ----- static methods -------------------------------------------------

    /**
     * Returns if the value is a sync request
     *
     * @param oValue the cached value
     * @return true if a sync request and false otherwise.
     */
    public static boolean isSyncRequest(Object oValue)
        {
        // Returns false for null.
        return oValue instanceof SyncRequest;
        }

    /**
     * Get the request sync key
     *
     * @param sParticipant  the sync participant
     *
     * @return the request sync key
     */
    public static SyncRequest getSyncRequestKey(String sParticipant)
        {
        // The key is a new SyncRequest for the participant and holds no other state.
        return new SyncRequest(sParticipant);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The participant the request is destined.
     */
    protected String m_sParticipant;
    }
