/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.RamJournalScheme,
 * the <ramjournal-scheme>: a map of entries kept in memory.
 */
package com.tangosol.coherence.config.scheme;

/**
 * The scheme of a RAM journal map.
 */
public class RamJournalScheme
        extends AbstractJournalScheme
    {
    }
