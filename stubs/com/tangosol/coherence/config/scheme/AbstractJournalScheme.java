/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.AbstractJournalScheme,
 * the base of the Elastic Data schemes. Elastic Data is out of the
 * stand-in's reach: its journal maps hold their entries on the heap.
 */
package com.tangosol.coherence.config.scheme;

/**
 * The base of the journal (Elastic Data) schemes.
 */
public abstract class AbstractJournalScheme
        extends AbstractLocalCachingScheme
    {
    }
