/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.FlashJournalScheme,
 * the <flashjournal-scheme>; the stand-in keeps its entries on the heap.
 */
package com.tangosol.coherence.config.scheme;

/**
 * The scheme of a flash journal map.
 */
public class FlashJournalScheme
        extends AbstractJournalScheme
    {
    }
