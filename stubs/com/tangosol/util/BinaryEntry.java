/*
 * Stand-in for the grid's core: com.tangosol.util.BinaryEntry, an entry of a
 * partitioned cache's storage, in object and in serialized (binary) form.
 */
package com.tangosol.util;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;

/**
 * An InvocableMap.Entry that also gives its key and values in binary form,
 * its storage context and its expiry.
 *
 * @param <K>  the key type
 * @param <V>  the value type
 */
public interface BinaryEntry<K, V>
        extends InvocableMap.Entry<K, V>
    {
    /**
     * Return the key in serialized form.
     *
     * @return the serialized key
     */
    public Binary getBinaryKey();

    /**
     * Return the value in serialized form.
     *
     * @return the serialized value, or null if the entry is absent
     */
    public Binary getBinaryValue();

    /**
     * Return the serializer of the entry's service.
     *
     * @return the serializer
     */
    public Serializer getSerializer();

    /**
     * Return the context of the service's storage.
     *
     * @return the backing map manager context
     */
    public BackingMapManagerContext getContext();

    /**
     * Set the serialized value.
     *
     * @param binValue  the serialized value, or null to remove the entry
     */
    public void updateBinaryValue(Binary binValue);

    /**
     * Set the serialized value, optionally as a synthetic change.
     *
     * @param binValue    the serialized value, or null to remove the entry
     * @param fSynthetic  true for a synthetic change
     */
    public void updateBinaryValue(Binary binValue, boolean fSynthetic);

    /**
     * Return the value before the current change.
     *
     * @return the original value
     */
    public Object getOriginalValue();

    /**
     * Return the serialized value before the current change.
     *
     * @return the original serialized value, or null if the entry was absent
     */
    public Binary getOriginalBinaryValue();

    /**
     * Return the backing map of the entry's cache.
     *
     * @return the backing map
     */
    public ObservableMap getBackingMap();

    /**
     * Return the context of the entry's cache.
     *
     * @return the backing map context
     */
    public BackingMapContext getBackingMapContext();

    /**
     * Set the time to live of the entry.
     *
     * @param cMillis  the time to live in milliseconds (0 for the default)
     */
    public void expire(long cMillis);

    /**
     * Return the time to live of the entry.
     *
     * @return the time to live in milliseconds
     */
    public long getExpiry();

    /**
     * Return true if the entry cannot be changed.
     *
     * @return true if read-only
     */
    public boolean isReadOnly();

    /**
     * Set the value, optionally as a synthetic change.
     *
     * @param value       the value
     * @param fSynthetic  true for a synthetic change
     */
    public void setValue(V value, boolean fSynthetic);

    /**
     * Update the value through the updater.
     *
     * @param updater  the updater
     * @param oValue   the value to update with
     */
    public void update(ValueUpdater updater, Object oValue);

    /**
     * Return true if the current change is synthetic.
     *
     * @return true if synthetic
     */
    public boolean isSynthetic();

    /**
     * Return true if the value was loaded from a cache store by this change;
     * the stand-in's caches have no cache stores.
     *
     * @return false
     */
    public default boolean isValueLoaded()
        {
        return false;
        }

    /**
     * Return true if the current change removes an entry that was present.
     *
     * @return true if the value was removed
     */
    public default boolean isValueRemoved()
        {
        return getOriginalBinaryValue() != null && !isPresent();
        }
    }
