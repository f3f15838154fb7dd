package com.tangosol.coherence.federation;

import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.util.Binary;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

/**
 * A change to one entry that a {@link FederatedChangeEvent} offers to its
 * interceptors: the entry as the change made it (modified), as it was before
 * the change (original) and as it is in the local cache (local). An
 * interceptor may keep the change, replace its value ({@link #setValue},
 * {@link #update}), reject it ({@link #rejectChange()}) or, for a local
 * change, keep it out of replication ({@link #setLocalOnly(boolean)}).
 *
 * @param <K>  the key type
 * @param <V>  the value type
 */
public interface ChangeRecord<K, V>
    {
    /**
     * Return the key of the entry.
     *
     * @return the key
     */
    public K getKey();

    /**
     * Return the entry as the change made it, or with the value an
     * interceptor set.
     *
     * @return the modified entry
     */
    public Entry<K, V> getModifiedEntry();

    /**
     * Return the entry as it was before the change.
     *
     * @return the original entry
     */
    public Entry<K, V> getOriginalEntry();

    /**
     * Return the entry as it is in the local cache.
     *
     * @return the local entry
     */
    public Entry<K, V> getLocalEntry();

    /**
     * Replace the value the change gives the entry.
     *
     * @param newValue  the new value, null to remove the entry
     */
    public void setValue(V newValue);

    /**
     * Replace the value the change gives the entry, synthetically or not.
     *
     * @param newValue    the new value, null to remove the entry
     * @param fSynthetic  true if the update is synthetic (e.g. raises no
     *                    cache store write)
     */
    public void setValue(V newValue, boolean fSynthetic);

    /**
     * Update the value the change gives the entry with the updater.
     *
     * @param updater  the updater
     * @param oValue   the value to update with
     */
    public void update(ValueUpdater updater, Object oValue);

    /**
     * Return true if the change removes the entry.
     *
     * @return true for a removal
     */
    public boolean isDeleted();

    /**
     * Return this record in serialized (Binary) form, backed by it.
     *
     * @return the binary change record
     */
    public ChangeRecord<Binary, Binary> getBinaryChangeRecord();

    /**
     * Reject the change: the local entry keeps (or gets back) its value.
     */
    public void rejectChange();

    /**
     * Return the type of the event offering the change.
     *
     * @return the event type
     */
    public FederatedChangeEvent.Type getEventType();

    /**
     * Return true if the change stays in the local cache and is not
     * replicated.
     *
     * @return true if local only
     */
    public boolean isLocalOnly();

    /**
     * Set whether a local change stays in the local cache and is not
     * replicated.
     *
     * @param fLocal  true to keep it local
     */
    public void setLocalOnly(boolean fLocal);

    /**
     * Return true if the change applied is synthetic.
     *
     * @return true if synthetic
     */
    public boolean isSynthetic();

    // ----- inner interface: Entry -----------------------------------------

    /**
     * One view of the entry of a change.
     *
     * @param <K>  the key type
     * @param <V>  the value type
     */
    public interface Entry<K, V>
        {
        /**
         * Return the name of the participant the entry's value comes from.
         *
         * @return the source participant
         */
        public String getSource();

        /**
         * Return the key.
         *
         * @return the key
         */
        public K getKey();

        /**
         * Return the value.
         *
         * @return the value
         */
        public V getValue();

        /**
         * Extract a value from the entry with the extractor.
         *
         * @param extractor  the extractor
         *
         * @return the extracted value
         */
        public Object extract(ValueExtractor extractor);
        }
    }
