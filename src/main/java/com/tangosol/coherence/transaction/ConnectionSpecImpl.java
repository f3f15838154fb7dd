package com.tangosol.coherence.transaction;

import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;

/**
 * A plain {@link ConnectionFactory.ConnectionSpec}.
 */
public class ConnectionSpecImpl
        implements ConnectionFactory.ConnectionSpec
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a spec for the default service.
     */
    public ConnectionSpecImpl()
        {
        }

    /**
     * Create a spec for the named service.
     *
     * @param sServiceName  the service name
     */
    public ConnectionSpecImpl(String sServiceName)
        {
        m_sServiceName = sServiceName;
        }

    // ----- ConnectionSpec interface ---------------------------------------

    public String getServiceName()
        {
        return m_sServiceName;
        }

    public String getConfigURI()
        {
        return m_sConfigURI;
        }

    public XmlElement getXmlConfig()
        {
        return m_xmlConfig;
        }

    public ClassLoader getClassLoader()
        {
        return m_loader;
        }

    public Isolation getIsolation()
        {
        return m_isolation;
        }

    public int getTimeout()
        {
        return m_nTimeout;
        }

    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    public boolean isEager()
        {
        return m_fEager;
        }

    // ----- setters --------------------------------------------------------

    /**
     * @param sConfigURI  the URI of the cache configuration
     */
    public void setConfigURI(String sConfigURI)
        {
        m_sConfigURI = sConfigURI;
        }

    /**
     * @param xmlConfig  the XML cache configuration
     */
    public void setXmlConfig(XmlElement xmlConfig)
        {
        m_xmlConfig = xmlConfig;
        }

    /**
     * @param loader  the class loader
     */
    public void setClassLoader(ClassLoader loader)
        {
        m_loader = loader;
        }

    /**
     * @param isolation  the isolation level
     */
    public void setIsolation(Isolation isolation)
        {
        m_isolation = isolation;
        }

    /**
     * @param fAutoCommit  true for auto-commit
     */
    public void setCommitOption(boolean fAutoCommit)
        {
        m_fAutoCommit = fAutoCommit;
        }

    /**
     * @param fEager  true for eager mode
     */
    public void setEager(boolean fEager)
        {
        m_fEager = fEager;
        }

    /**
     * @param nSeconds  the transaction timeout in seconds
     */
    public void setTimeout(int nSeconds)
        {
        m_nTimeout = nSeconds;
        }

    // ----- Object methods -------------------------------------------------

    public boolean equals(Object o)
        {
        if (!(o instanceof ConnectionSpecImpl))
            {
            return false;
            }
        ConnectionSpecImpl that = (ConnectionSpecImpl) o;
        return Base.equals(m_sServiceName, that.m_sServiceName)
            && Base.equals(m_sConfigURI, that.m_sConfigURI)
            && Base.equals(m_xmlConfig, that.m_xmlConfig)
            && Base.equals(m_loader, that.m_loader)
            && m_isolation == that.m_isolation && m_nTimeout == that.m_nTimeout
            && m_fAutoCommit == that.m_fAutoCommit && m_fEager == that.m_fEager;
        }

    public int hashCode()
        {
        return m_sServiceName == null ? 0 : m_sServiceName.hashCode();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service name.
     */
    private String m_sServiceName;

    /**
     * The URI of the cache configuration.
     */
    private String m_sConfigURI;

    /**
     * The XML cache configuration.
     */
    private XmlElement m_xmlConfig;

    /**
     * The class loader.
     */
    private ClassLoader m_loader;

    /**
     * The isolation level.
     */
    private Isolation m_isolation = Isolation.READ_COMMITTED;

    /**
     * The transaction timeout in seconds (0 is the default).
     */
    private int m_nTimeout;

    /**
     * The auto-commit flag.
     */
    private boolean m_fAutoCommit = true;

    /**
     * The eager flag.
     */
    private boolean m_fEager = true;
    }
