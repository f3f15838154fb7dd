/*
 * Stand-in for the grid's core: com.tangosol.util.ResourceRegistry. The
 * project's code only passes it along.
 */
package com.tangosol.util;

/**
 * A registry of named resources.
 */
public interface ResourceRegistry
    {
    }
