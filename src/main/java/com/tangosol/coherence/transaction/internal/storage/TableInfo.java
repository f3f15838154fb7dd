package com.tangosol.coherence.transaction.internal.storage;

/**
 * Names a logical table of a transactional service.
 */
public interface TableInfo
    {
    /**
     * @return the logical table name
     */
    public String getTableName();

    /**
     * @return the service name
     */
    public String getServiceName();
    }
