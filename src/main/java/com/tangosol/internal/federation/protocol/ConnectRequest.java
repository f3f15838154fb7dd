/*
 * A request to connect to a participant, carrying the sender's current and supported protocol
 * versions, its cluster name and a cluster member, with the request id at POF index 0. process
 * passes the request and its continuation to the control's onConnectRequest, and ensureResponse is
 * unsupported. The nested Result holds reply data: cluster name, protocol version, member and,
 * from impl version 1, a service name. Both classes fill in their member lazily in getMember from
 * the local cluster member, and only when that member's cluster name matches the stored one
 * ignoring case, so the cluster name must be set before the message is written.
 */
package com.tangosol.internal.federation.protocol;

import com.oracle.coherence.common.base.Continuation;
import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Request;
import com.tangosol.net.messaging.Response;

import java.io.IOException;

/**
 * A federation request to connect to a participant.
 */
@SuppressWarnings("unused")
public class ConnectRequest
        extends    AbstractFederationMessage
        implements Request
    {
    // ---- Request interface ---------------------------------------------

    @Override
    public int getTypeId()
        {
        return TYPE_ID;
        }

    @Override
    public long getId()
        {
        return m_nRequestId;
        }

    @Override
    public void setId(long nId)
        {
        m_nRequestId = nId;
        }

    @Override
    public Status getStatus()
        {
        return m_status;
        }

    @Override
    public void setStatus(Status status)
        {
        m_status = status;
        }

    @Override
    public Response ensureResponse()
        {
        throw new UnsupportedOperationException();
        }

    // ---- ConnectRequest methods --------------------------------------------

    public String getClusterName()
        {
        return m_sCluster;
        }

    public void setClusterName(String sClusterName)
        {
        m_sCluster = sClusterName;
        }

    public void setCurrentVersion(int nCurrentVersion)
        {
        m_nCurrentVersion = nCurrentVersion;
        }

    public void setSupportedVersion(int nSupportedVersion)
        {
        m_nSupportedVersion = nSupportedVersion;
        }

    public int getCurrentVersion()
        {
        return m_nCurrentVersion;
        }

    public int getSupportedVersion()
        {
        return m_nSupportedVersion;
        }

    /**
     * The member is cached on first success, so a later change of cluster name does not refresh
     * it. String.compareToIgnoreCase throws NullPointerException when m_sCluster is null. Example:
     * local cluster "Prod" and m_sCluster "prod" caches the local member; m_sCluster "other"
     * leaves the member null, and a later call tries the lookup again.
     */
    public Member getMember()
        {
        if (m_member == null)
            {
            Member member = CacheFactory.getCluster().getLocalMember();

            if (member.getClusterName().compareToIgnoreCase(m_sCluster) == 0)
                {
                m_member = member;
                }
            }
        return m_member;
        }

    // ---- Message Interface ---------------------------------------------

    @Override
    public void process(Continuation<Message> continuation)
        {
        // setControl must have been called before this, since getControl returns the field
        // unchanged and a null control here throws NullPointerException.
        getControl().onConnectRequest(this, continuation);
        }

    // ---- PortableObject interface --------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        m_nRequestId        = in.readLong(0);
        m_nCurrentVersion   = in.readInt(1);
        m_nSupportedVersion = in.readInt(2);
        m_sCluster          = in.readString(3);
        // After reading, m_member holds the sender's member, so getMember on the receiving side
        // returns it without consulting the local cluster.
        m_member            = (Member) in.readObject(4);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeLong(0, m_nRequestId);
        out.writeInt(1, m_nCurrentVersion);
        out.writeInt(2, m_nSupportedVersion);
        out.writeString(3, m_sCluster);
        // Written through getMember rather than the field, so a locally built request sends the
        // local member only when the cluster names match; otherwise null is written.
        out.writeObject(4, getMember());
        }

    // ----- Object methods ------------------------------------------------

    @Override
    public String toString()
        {
        StringBuilder bldr = new StringBuilder("ConnectRequest{");

        bldr.append("RequestId=").append(m_nRequestId);
        bldr.append(", CurrentVersion=").append(m_nCurrentVersion);
        bldr.append(", SupportedVersion=").append(m_nSupportedVersion);
        bldr.append(", ClusterName=").append(m_sCluster);
        // Prints the field directly, so it shows null until getMember has cached a member or
        // readExternal has read one.
        bldr.append(", Member=").append(m_member);
        bldr.append('}');
        return bldr.toString();
        }

    // ---- inner class Result -------------------------------------------------

    public static class Result
            extends AbstractEvolvable
            implements EvolvablePortableObject
        {
        public void setClusterName(String sCluster)
            {
            m_sCluster = sCluster;
            }

        public void setProtocolVersion(int nProtocolVersion)
            {
            m_nProtocolVersion = nProtocolVersion;
            }

        public void setServiceName(String sService)
            {
            m_sService = sService;
            }

        public String getClusterName()
            {
            return m_sCluster;
            }

        public Member getMember()
            {
            // Same lazy, case-insensitive lookup as ConnectRequest.getMember; setClusterName must
            // be called first or compareToIgnoreCase throws NullPointerException.
            if (m_member == null)
                {
                Member member = CacheFactory.getCluster().getLocalMember();

                if (member.getClusterName().compareToIgnoreCase(m_sCluster) == 0)
                    {
                    m_member = member;
                    }
                }
            return m_member;
            }

        public int getProtocolVersion()
            {
            return m_nProtocolVersion;
            }

        public String getServiceName()
            {
            return m_sService;
            }

        // ----- Evolvable interface --------------------------------------

        @Override
        public int getImplVersion()
            {
            // version 1 includes the service name
            return 1;
            }

        // ---- PortableObject interface ---------------------------------------------

        @Override
        public void readExternal(PofReader in)
                throws IOException
            {
            // Indexes 0 to 2 form the version-0 layout; index 3, the service name, was added with
            // impl version 1.
            m_sCluster         = in.readString(0);
            m_nProtocolVersion = in.readInt(1);
            m_member           = (Member) in.readObject(2);

            // version 1
            m_sService = in.readString(3);
            }

        @Override
        public void writeExternal(PofWriter out)
                throws IOException
            {
            out.writeString(0, m_sCluster);
            out.writeInt(1, m_nProtocolVersion);
            // Uses getMember so that the responder's local member is sent when its cluster name
            // equals m_sCluster.
            out.writeObject(2, getMember());

            // version 1
            out.writeString(3, m_sService);
            }

        @Override
        public String toString()
            {
            return "Result{" +
                    "cluster=" + m_sCluster +
                    ", service=" + m_sService +
                    ", ProtocolVersion=" + m_nProtocolVersion +
                    ", member=" + m_member +
                    '}';
            }

        // ---- constants ---------------------------------------------------

        public static final int TYPE_ID = 431;

        // ---- data members ------------------------------------------------

        private String      m_sCluster;
        private String      m_sService;
        private int         m_nProtocolVersion;
        private Member      m_member;
        }

    // ---- constants -----------------------------------------------------

    public static final int TYPE_ID = 430;

    // ---- data members --------------------------------------------------

    private transient Status m_status;
    /**
     * These fields are serialized at POF indexes 0 to 4 in declaration order; m_status above is
     * transient and is not written.
     */
    private long       m_nRequestId;
    private int        m_nCurrentVersion;
    private int        m_nSupportedVersion;
    private String     m_sCluster;
    private Member     m_member;
    }
