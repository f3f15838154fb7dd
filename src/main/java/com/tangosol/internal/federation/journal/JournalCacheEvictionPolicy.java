package com.tangosol.internal.federation.journal;

import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.net.cache.ConfigurableCacheMap;

/**
 * The {@link JournalCacheEvictionPolicy} is used for the journal cache and
 * notifies the cluster that there is an error when eviction is requested.
 */
public class JournalCacheEvictionPolicy
        implements ConfigurableCacheMap.EvictionPolicy {

    // ---- constructors ----------------------------------------------------

    /**
     * Create {@link JournalCacheEvictionPolicy}.
     *
     * @param control  the {@link FederatedCacheControl}
     */
    public JournalCacheEvictionPolicy(FederatedCacheControl control) {
        f_control = control;
    }

    // ---- EvictionPolicy interface ----------------------------------------

    @Override
    public void entryTouched(ConfigurableCacheMap.Entry entry) {
        // do nothing
    }

    /**
     * No usage is tracked in entryTouched, so this policy has nothing to choose entries by, which
     * fits with it never evicting any.
     */
    @Override
    public void requestEviction(int cMaximum) {
        // Reports an error rather than evicting, so this policy never drops journal entries
        // itself; cMaximum is not used.
        f_control.notifyError("Federation journal cache size reached the journalcache-highunits limit");
    }

    @Override
    public String getName() {
        return "Journal Cache Eviction Policy.";
    }

    private final FederatedCacheControl f_control;
}
