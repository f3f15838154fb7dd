package com.tangosol.internal.federation.conflict;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.JournalRecordHelper;
import com.tangosol.internal.federation.service.FederatedBackingMapManager;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.internal.federation.util.ReadOnlyBinaryEntry;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.cache.BackingMapBinaryEntry;
import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

import java.util.Objects;

/**
 * A {@link ChangeRecord} implementation for use with the
 * federation backing map implementation.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class FederatedChangeRecord<K, V>
        implements ChangeRecord<K, V>
    {
    /**
     * Constructs a FederatedChangeRecord.
     *
     * @param binModified    entry from the remote source modified by reconciliation
     * @param binLocal       entry to apply the winning change to
     * @param eventType      type of the change
     */
    public FederatedChangeRecord(BinaryEntry binModified, BinaryEntry binLocal,
                                  FederatedChangeEvent.Type eventType)
        {
        f_binModified = binModified;
        f_binLocal = binLocal;

        // All three views share this record's state, so they reflect later setValue, update and
        // rejectChange calls.
        f_entryModified = new WrapperEntry<>(Type.MODIFIED, /*fBinary*/false);
        f_entryOriginal = new WrapperEntry<>(Type.ORIGINAL, /*fBinary*/false);
        f_entryLocal    = new WrapperEntry<>(Type.LOCAL   , /*fBinary*/false);

        f_eventType     = eventType;
        // With no interceptor action, the incoming modified value is what finalizeChange applies.
        m_FinalizationBehavior = FinalizationBehavior.USE_MODIFIED;
        }

    @Override
    public K getKey()
        {
        // The key always comes from the local entry, even when reading from the modified view.
        return f_entryLocal.getKey();
        }

    @Override
    public Entry<K, V> getModifiedEntry()
        {
        return f_entryModified;
        }

    @Override
    public Entry<K, V> getOriginalEntry()
        {
        return f_entryOriginal;
        }

    @Override
    public Entry<K, V> getLocalEntry()
        {
        return f_entryLocal;
        }

    @Override
    public void setValue(V newValue)
        {
        setValue(newValue, /*fSynthetic*/false);
        }

    @Override
    public void setValue(V newValue, boolean fSynthetic)
        {
        // This must run first, because m_binCustom is null until the first change and its context
        // supplies the converter below. A null value stays null instead of being converted.
        prepareForChange();
        m_binCustom.updateBinaryValue(newValue == null
                ? null
                : (Binary) m_binCustom.getContext().getValueToInternalConverter().convert(newValue), fSynthetic);
        }

    @Override
    public void update(ValueUpdater updater, Object oValue)
        {
        prepareForChange();
        m_binCustom.update(updater, oValue);
        }

    @Override
    public boolean isDeleted()
        {
        // On a local commit the modified entry is a live entry, so its removal flag is read.
        // Otherwise the delete marker is read from the journal record.
        return getEventType() == FederatedChangeEvent.Type.COMMITTING_LOCAL
                ? f_binModified.isValueRemoved()
                : JournalRecordHelper.isMarkedForDelete(f_binModified);
        }

    @Override
    public ChangeRecord<Binary, Binary> getBinaryChangeRecord()
        {
        // A new view is returned on each call, but it delegates to this record, so changes made
        // through any view affect the same outcome.
        return new FederatedBinaryChangeRecord();
        }

    @Override
    public void rejectChange()
        {
        // Only the last call wins: a later setValue or update runs prepareForChange and switches
        // back to USE_CUSTOM.
        m_FinalizationBehavior = FinalizationBehavior.KEEP_LOCAL;
        }

    @Override
    public FederatedChangeEvent.Type getEventType()
        {
        return f_eventType;
        }

    @Override
    public boolean isLocalOnly()
        {
        return m_fLocalOnly;
        }

    @Override
    public void setLocalOnly(boolean fLocal)
        {
        m_fLocalOnly = fLocal;
        }

    @Override
    public boolean isSynthetic()
        {
        if (m_FinalizationBehavior == FinalizationBehavior.USE_MODIFIED)
            {
            return f_binModified.isSynthetic();
            }
        else if (m_FinalizationBehavior == FinalizationBehavior.USE_CUSTOM)
            {
            return m_binCustom.isSynthetic();
            }
        else
            {
            // A rejected change reports non-synthetic whatever the underlying entries say.
            return false;
            }
        }

    /**
     * Switch to the custom entry, creating it from the modified value on first use.
     */
    protected void prepareForChange()
        {
        // m_binCustom is created once and reused, so successive setValue and update calls build on
        // each other. It starts from the modified value, with the local original as its original
        // value.
        m_FinalizationBehavior = FinalizationBehavior.USE_CUSTOM;
        if (m_binCustom == null)
            {
            m_binCustom = new BackingMapBinaryEntry(f_binLocal.getBinaryKey(),
                    f_binModified.getBinaryValue(), f_binLocal.getOriginalBinaryValue(),
                    f_binLocal.getBackingMapContext().getManagerContext());
            }
        }

    /**
     * Finalize the change for a conflict. This is the method that applies the changes to the
     * local cache.
     *
     * @return null if this change should not be replicated, otherwise f_binLocal
     */
    public BinaryEntry finalizeChange()
        {
        // KEEP_LOCAL returns null on every path, so a rejected change is never replicated.
        if (m_FinalizationBehavior == FinalizationBehavior.KEEP_LOCAL)
            {
            // decided to reject the change so we're going to reset the local value
            if (f_eventType == FederatedChangeEvent.Type.COMMITTING_LOCAL)
                {
                // reset synthetically
                f_binLocal.updateBinaryValue(f_binLocal.getOriginalBinaryValue(), true);
                }
            return null;
            }

        // A local commit left as USE_MODIFIED writes nothing here, because only custom values and
        // remote commits are written to the local entry.
        if (m_FinalizationBehavior == FinalizationBehavior.USE_CUSTOM
                || (f_eventType == FederatedChangeEvent.Type.COMMITTING_REMOTE))
            {
            // store original local value for comparison so we can verify if the final value is actually a change.
            Binary binLocalValue = f_binLocal.isPresent()
                    ? ExternalizableHelper.getUndecorated(f_binLocal.getBinaryValue())
                    : null;
            boolean fSynthetic = false;
            final Binary binNewValue;
            if (m_FinalizationBehavior == FinalizationBehavior.USE_MODIFIED)
                {
                binNewValue = f_binModified.getBinaryValue();

                // If the modified entry is not a journal entry then
                //  use its synthetic flag
                // If the modified entry is a journal entry then default to false

                if (!(f_binModified instanceof JournalRecordEntry))
                    {
                    fSynthetic = f_binModified.isSynthetic();
                    }
                }

            else
                {
                binNewValue = m_binCustom.getBinaryValue();

                if (!(m_binCustom instanceof JournalRecordEntry))
                    {
                    fSynthetic = m_binCustom.isSynthetic();
                    }
                }

            // An absent local entry compares as null, so a null new value for a missing entry is
            // skipped. A skipped write still falls through to the return below and may be
            // replicated.
            if (Objects.equals(binNewValue, binLocalValue))
                {
                JournalTrace.log(String.format("Ignoring request to use a new value that is the same as the " +
                                               "local value [%s]", f_binLocal), 7);
                }
            // an unmodified incoming change is applied to the local cache
            else if (f_eventType == FederatedChangeEvent.Type.COMMITTING_REMOTE
                        && m_FinalizationBehavior == FinalizationBehavior.USE_MODIFIED)
                {
                // the update is synthetic if the modified entry is, or if the cache is
                // configured to apply federated changes synthetically; the expiry
                // of the modified entry is carried over
                final BackingMapContext ctx = f_binLocal.getBackingMapContext();

                // The cast assumes the manager of the local context is a
                // FederatedBackingMapManager; any other manager throws ClassCastException.
                f_binLocal.updateBinaryValue(binNewValue, fSynthetic ||
                        ((FederatedBackingMapManager)ctx.getManagerContext().getManager()).isFederatedApplySynthetic(ctx.getCacheName()));
                f_binLocal.expire(f_binModified.getExpiry());
                }
            else
                {
                f_binLocal.updateBinaryValue(binNewValue, fSynthetic);
                }
            }

        // Only a local commit marked local-only is withheld from replication. A remote commit
        // returns the local entry even when setLocalOnly(true) was called.
        return f_eventType == FederatedChangeEvent.Type.COMMITTING_LOCAL && isLocalOnly()
                ? null
                : f_binLocal;
        }

    // -----  inner class: FederatedBinaryChangeRecord

    /**
     * An internal {@link ChangeRecord} implementation that simply delegates
     * all operations to the encompassing {@link FederatedChangeRecord}.
     */
    public class FederatedBinaryChangeRecord
            implements ChangeRecord<Binary, Binary>
        {
        /**
         * Construct a {@link FederatedBinaryChangeRecord}.
         */
        public FederatedBinaryChangeRecord()
            {
            f_binEntryModified = new WrapperEntry<>(Type.MODIFIED, /*fBinary*/true);
            f_binEntryOriginal = new WrapperEntry<>(Type.ORIGINAL, /*fBinary*/true);
            f_binEntryLocal    = new WrapperEntry<>(Type.LOCAL   , /*fBinary*/true);
            }

        @Override
        public Binary getKey()
            {
            return f_binEntryLocal.getKey();
            }

        @Override
        public Entry<Binary, Binary> getModifiedEntry()
            {
            return f_binEntryModified;
            }

        @Override
        public Entry<Binary, Binary> getOriginalEntry()
            {
            return f_binEntryOriginal;
            }

        @Override
        public Entry<Binary, Binary> getLocalEntry()
            {
            return f_binEntryLocal;
            }

        @Override
        public FederatedChangeEvent.Type getEventType()
            {
            return f_eventType;
            }

        @Override
        public void rejectChange()
            {
            FederatedChangeRecord.this.rejectChange();
            }

        @Override
        public void setValue(Binary newValue)
            {
            setValue(newValue, /*fSynthetic*/false);
            }

        @Override
        public void update(ValueUpdater updater, Object oValue)
            {
            FederatedChangeRecord.this.update(updater, oValue);
            }

        @Override
        public void setValue(Binary newValue, boolean fSynthetic)
            {
            // Unlike the outer setValue, the Binary is stored as given, with no converter applied.
            FederatedChangeRecord.this.prepareForChange();
            FederatedChangeRecord.this.m_binCustom.updateBinaryValue(newValue, fSynthetic);
            }

        @Override
        public boolean isDeleted()
            {
            return FederatedChangeRecord.this.isDeleted();
            }

        @Override
        public ChangeRecord<Binary, Binary> getBinaryChangeRecord()
            {
            return this;
            }

        @Override
        public boolean isLocalOnly()
            {
            return FederatedChangeRecord.this.isLocalOnly();
            }

        @Override
        public void setLocalOnly(boolean fLocal)
            {
            FederatedChangeRecord.this.setLocalOnly(fLocal);
            }
        @Override
        public boolean isSynthetic()
            {
            if (m_FinalizationBehavior == FinalizationBehavior.USE_MODIFIED)
                {
                return f_binModified.isSynthetic();
                }
            else if (m_FinalizationBehavior == FinalizationBehavior.USE_CUSTOM)
                {
                return m_binCustom.isSynthetic();
                }
            else
                {
                return false;
                }
            }

        // ----- data members ---------------------------------------------

        /**
         * The wrapper Entry for the modified Binary.
         */
        protected final Entry<Binary, Binary> f_binEntryModified;

        /**
         * The wrapper Entry for the original Binary value.
         */
        protected final Entry<Binary, Binary> f_binEntryOriginal;

        /**
         * The wrapper Entry for the local Binary value.
         */
        protected final Entry<Binary, Binary> f_binEntryLocal;
        }

    // -----  inner class: Type

    /**
     * Enumeration that indicates which {@link Entry} instance should
     * be represented.
     */
    protected enum Type
        {
        ORIGINAL,
        MODIFIED,
        LOCAL
        }

    // -----  inner class: WrapperEntry

    /**
     * An {@link Entry} implementation that expresses all value changes
     * in terms of {@link BinaryEntry} updates.
     */
    public class WrapperEntry<K, V>
            implements Entry<K, V>
        {
        public WrapperEntry(Type type, boolean fBinary)
            {
            f_type    = type;
            f_fBinary = fBinary;
            }

        @Override
        public String getSource()
            {
            String sSrc = JournalRecordHelper.getSourceParticipant(getEntry());
            // An entry carrying no source participant is attributed to the local participant.
            return sSrc != null ? sSrc : JournalRecordHelper.getLocalParticipant();
            }

        @Override
        public K getKey()
            {
            final BinaryEntry binEntry = getEntry();
            return f_fBinary ? (K) binEntry.getBinaryKey() : (K) binEntry.getKey();
            }

        @Override
        public V getValue()
            {
            switch (f_type)
                {
                case ORIGINAL:
                    // use f_binModified to get the correct original value from the merge
                    return f_fBinary
                            ? (V) f_binModified.getOriginalBinaryValue()
                            : (V) f_binModified.getOriginalValue();

                case LOCAL:
                    // This is the local value from before the current change, not the value
                    // finalizeChange may write.
                    return f_fBinary
                            ? (V) f_binLocal.getOriginalBinaryValue()
                            : (V) f_binLocal.getOriginalValue();

                case MODIFIED:
                default:
                    {
                    // After rejectChange the behavior is KEEP_LOCAL, so this view shows the
                    // incoming value again even if a custom value was set.
                    final BinaryEntry binModified = m_FinalizationBehavior == FinalizationBehavior.USE_CUSTOM
                            ? m_binCustom
                            : f_binModified;

                    return f_fBinary
                            ? (V) binModified.getBinaryValue()
                            : (V) binModified.getValue();
                    }
                }
            }

        @Override
        public Object extract(ValueExtractor extractor)
            {
            // extract from a read-only view of the underlying BinaryEntry
            final ReadOnlyBinaryEntry binEntryRO;
            switch (f_type)
                {
                case ORIGINAL:
                    // ORIGINAL and LOCAL extract from original values, matching getValue. MODIFIED
                    // extracts from the current value.
                    binEntryRO = new ReadOnlyBinaryEntry(f_binModified, /*fOriginal*/true);
                    break;

                case LOCAL:
                    binEntryRO = new ReadOnlyBinaryEntry(f_binLocal, /*fOriginal*/true);
                    break;
                    
                case MODIFIED:
                default:
                    binEntryRO = new ReadOnlyBinaryEntry(m_FinalizationBehavior == FinalizationBehavior.USE_CUSTOM
                            ? m_binCustom
                            : f_binModified, /*fOriginal*/false);
                    break;
                }

            return InvocableMapHelper.extractFromEntry(extractor, binEntryRO);
            }

        /**
         * Return the {@link BinaryEntry} to use for this operation.
         *
         * @return BinaryEntry to use for this operation.
         */
        protected BinaryEntry getEntry()
            {
            switch (f_type)
                {
                case ORIGINAL:
                    // ORIGINAL also takes its key and source from the modified entry, because that
                    // entry carries the original value from the merge.
                    return f_binModified;

                case LOCAL:
                    return f_binLocal;

                case MODIFIED:
                default:
                    return m_FinalizationBehavior == FinalizationBehavior.USE_CUSTOM
                            ? m_binCustom
                            : f_binModified;
                }
            }

        /**
         * The type of {@link Entry} represented.
         */
        protected final Type f_type;

        /**
         * Flag indicating whether methods should return the
         * keys/values as binary or real.
         */
        protected final boolean f_fBinary;
        }

    // Chosen by the setters and rejectChange, and read by finalizeChange, isSynthetic and the
    // MODIFIED views.
    protected static enum FinalizationBehavior
        {
        /**
         * Update the local cache entry with the contents
         * of the incoming modified value.
         */
        USE_MODIFIED,

        /**
         * Update the local cache entry using the operation
         * expressed as the custom operation performed on binary.
         */
        USE_CUSTOM,

        /**
         * Reject the change; a local change is reset to the original local value.
         */
        KEEP_LOCAL,
        }

    // ----- data members ---------------------------------------------------

    /**
     * Custom BinaryEntry that reflects all changes made by Interceptors.
     */
    protected BinaryEntry m_binCustom;

    /**
     * Flag indicating whether this change is to be stored locally only.
     */
    protected boolean m_fLocalOnly = false;

    /**
     * {@link BinaryEntry} representing the raw Binary entry from the incoming events.
     */
    protected final BinaryEntry f_binModified;

    /**
     * {@link BinaryEntry} representing the raw Binary entry from the local cache.
     */
    protected final BinaryEntry f_binLocal;

    /**
     * Type of event triggering conflict management.
     */
    private final FederatedChangeEvent.Type f_eventType;


    /**
     * Entry wrapper for {@link #f_binModified}.
     */
    protected final Entry<K, V> f_entryModified;

    /**
     * Entry wrapper for {@link #f_binModified}.
     */
    protected final Entry<K, V> f_entryOriginal;

    /**
     * Entry wrapper for {@link #f_binLocal}.
     */
    protected final Entry<K, V> f_entryLocal;

    /**
     * Whether to update the local cache with the incoming batch value or
     * apply the event expressed as a custom operation.
     */
    protected FinalizationBehavior m_FinalizationBehavior;
    }
