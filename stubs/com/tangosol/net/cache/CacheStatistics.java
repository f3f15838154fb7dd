/*
 * Stand-in for the grid's core: com.tangosol.net.cache.CacheStatistics. The
 * project's code calls no member of it.
 */
package com.tangosol.net.cache;

/**
 * The statistics of a cache.
 */
public interface CacheStatistics
    {
    }
