/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.LocalScheme,
 * the <local-scheme>: an in-memory map in this member.
 */
package com.tangosol.coherence.config.scheme;

/**
 * The scheme of a local (in-memory) map.
 */
public class LocalScheme
        extends AbstractLocalCachingScheme
    {
    }
