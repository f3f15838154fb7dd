/*
 * Stand-in for the grid's core: com.tangosol.io.journal.JournalService, the
 * cluster's Elastic Data journals. Only the flash journal's largest value
 * size is served: the stand-in's journal schemes keep their entries on the
 * heap.
 */
package com.tangosol.io.journal;

import com.tangosol.net.Cluster;
import com.tangosol.util.ResourceRegistry;

/**
 * The journals of a cluster, one {@link JournalService} per cluster.
 */
public class JournalService
    {
    /**
     * Return the cluster's journal service, making it on first use.
     *
     * @param cluster  the cluster
     *
     * @return the journal service of the cluster
     */
    public static JournalService ensureJournalService(Cluster cluster)
        {
        ResourceRegistry registry = cluster.getResourceRegistry();
        synchronized (registry)
            {
            JournalService service = registry.getResource(JournalService.class);
            if (service == null)
                {
                service = new JournalService();
                registry.registerResource(JournalService.class, service);
                }
            return service;
            }
        }

    /**
     * Return the flash journal resource manager.
     *
     * @return the flash journal resource manager
     */
    public FlashJournalRM ensureFlashJournalRM()
        {
        return f_flashJournalRM;
        }

    // ----- inner class: FlashJournalRM ------------------------------------

    /**
     * The resource manager of the flash journal.
     */
    public static class FlashJournalRM
        {
        /**
         * Return the settings of the flash journal.
         *
         * @return the settings
         */
        public Dependencies getDependencies()
            {
            return f_deps;
            }

        /**
         * The settings of the flash journal.
         */
        private final Dependencies f_deps = new Dependencies();
        }

    // ----- inner class: Dependencies --------------------------------------

    /**
     * The settings of a journal.
     */
    public static class Dependencies
        {
        /**
         * Return the size in bytes of the largest value the journal stores.
         *
         * @return the largest value size
         */
        public int getMaxValueSize()
            {
            return f_cbMaxValue;
            }

        /**
         * The size in bytes of the largest value the journal stores.
         */
        private final int f_cbMaxValue = DEFAULT_MAX_VALUE_SIZE;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The default size of the largest value a journal stores: 64MB.
     */
    public static final int DEFAULT_MAX_VALUE_SIZE = 64 * 1024 * 1024;

    // ----- data members ---------------------------------------------------

    /**
     * The flash journal resource manager.
     */
    private final FlashJournalRM f_flashJournalRM = new FlashJournalRM();
    }
