package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.net.cache.CacheStatistics;

/**
 * The statistics of a transactional table, as management shows them.
 */
public class JmxTableStats
        implements CacheStatistics
    {
    }
