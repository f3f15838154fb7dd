package com.tangosol.coherence.transaction.internal.storage;

/**
 * A plain {@link TableInfo}.
 */
public class TableInfoImpl
        implements TableInfo
    {
    /**
     * Create a TableInfoImpl.
     *
     * @param sTable    the logical table name
     * @param sService  the service name
     */
    public TableInfoImpl(String sTable, String sService)
        {
        m_sTable   = sTable;
        m_sService = sService;
        }

    public String getTableName()
        {
        return m_sTable;
        }

    public String getServiceName()
        {
        return m_sService;
        }

    /**
     * The logical table name.
     */
    private final String m_sTable;

    /**
     * The service name.
     */
    private final String m_sService;
    }
