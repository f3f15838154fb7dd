package com.tangosol.coherence.transaction;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Filter;

/**
 * A transactional NamedCache with validated writes.
 */
public interface OptimisticNamedCache
        extends NamedCache
    {
    /**
     * Insert an entry; fails if the key exists.
     *
     * @param key       the key
     * @param newValue  the value
     */
    public void insert(Object key, Object newValue);

    /**
     * Update an entry; fails if the key is absent or the current value does
     * not match the validator.
     *
     * @param key        the key
     * @param newValue   the new value
     * @param validator  the filter the current value must match, or null
     */
    public void update(Object key, Object newValue, Filter validator);

    /**
     * Delete an entry; fails if the key is absent or the current value does
     * not match the validator.
     *
     * @param key        the key
     * @param validator  the filter the current value must match, or null
     */
    public void delete(Object key, Filter validator);
    }
