package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Connection;
import com.tangosol.net.CacheService;

/**
 * A Connection to a known transactional service.
 */
public interface ServiceConnection
        extends Connection
    {
    /**
     * @return the service
     */
    public CacheService getService();
    }
