/*
 * Stand-in for the grid's core: com.tangosol.net.partition.KeyAssociator. The
 * project's code only passes it along.
 */
package com.tangosol.net.partition;

/**
 * The KeyAssociator of a partitioned service.
 */
public interface KeyAssociator
    {
    }
