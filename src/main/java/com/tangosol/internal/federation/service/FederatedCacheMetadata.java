package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.util.SafeHashSet;

import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A holder of federation metadata for a cache, kept per participant.
 */
public class FederatedCacheMetadata
    {
    /**
     * Constructs a FederatedCacheMetadata.
     *
     * @param sCacheName  the cache name
     */
    public FederatedCacheMetadata(String sCacheName)
        {
        f_sCacheName = sCacheName;
        }

    // ----- internal methods ------------------------------------------------

    /**
     * Return the cache name for this metadata.
     *
     * @return  the cache name
     */
    public String getCacheName()
        {
        return f_sCacheName;
        }

    /**
     * Add the specified {@link ParticipantMetadata} entry for the specified participant
     * name.
     *
     * @param federation  the federation
     * @param sName     the participant name
     * @param metadata  the metadata
     */
    public void addParticipantMetadata(Federation federation, String sName, ParticipantMetadata metadata)
        {
        // The first metadata stored for a name is kept as the same instance. Later metadata only
        // adds its senders and repeaters to it; its destination cache is ignored.
        ParticipantMetadata mdExisting = f_mapParticipantMetadata.get(sName);
        if (mdExisting == null)
            {
            mdExisting = metadata;
            f_mapParticipantMetadata.put(sName, metadata);
            }
        else
            {
            JournalTrace.log(String.format("Merging sender data for %s; existing: %s, new: %s",
                    sName, mdExisting, metadata), 7);
            // This adds to the live sets of the stored instance, so anyone holding that instance
            // sees the change.
            mdExisting.getSenders().addAll(metadata.getSenders());
            mdExisting.getRepeaters().addAll(metadata.getRepeaters());
            }

        // if this participant is marked as sending from the local participant then
        // it is a target of the local participant
        Participant participantLocal = federation.getLocalParticipant();
        Participant participantTarget = federation.findParticipant(sName);
        // A participant becomes a target only if it is known, is not the local participant, and
        // has the local participant as a sender or repeater.
        if (participantTarget != null && participantTarget != participantLocal
                && mdExisting.isSender(participantLocal.getName()))
            {
            BitSet bitsExisting;
            BitSet bitsNew;
            // Copy-on-write with compareAndSet: a published BitSet is never changed in place, so
            // concurrent adds cannot lose bits. Bits are only ever added here, never cleared.
            do
                {
                bitsExisting = f_atomicTargets.get();
                bitsNew = new BitSet();
                bitsNew.or(bitsExisting);
                bitsNew.set(participantTarget.getId());
                }
            while (!f_atomicTargets.compareAndSet(bitsExisting, bitsNew));
            }
        }

    /**
     * Obtain the bit set of participant id's for participants that are
     * targets of the local participant for this metadata.
     *
     * @return the bit set of target participant id's
     */
    public BitSet getTargetParticipants()
        {
        // This is the published instance itself; changing it would bypass the copy-on-write update
        // in addParticipantMetadata.
        return f_atomicTargets.get();
        }

    /**
     * Returns the {@link ParticipantMetadata} entry for the specified participant
     * name.
     *
     * @param sName  the participant name
     *
     * @return the metadata or {@code null}
     */
    public ParticipantMetadata getParticipantMetadata(String sName)
        {
        return f_mapParticipantMetadata.get(sName);
        }

    /**
     * Set whether or not this metadata is synthetic.
     *
     * @param fSynthetic whether the metadata is synthetic
     *
     * @return this metadata
     */
    public FederatedCacheMetadata setSynthetic(boolean fSynthetic)
        {
        // Returns this so the call can be chained after the constructor.
        m_fSynthetic = fSynthetic;
        return this;
        }

    /**
     * Returns {@code true} if this metadata is synthetic.
     *
     * @return {@code true} if synthetic
     */
    public boolean isSynthetic()
        {
        return m_fSynthetic;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
        {
        // The target bit set and the synthetic flag are not included in the output.
        return "FederatedCacheMetadata{" +
                "f_sCacheName='" + f_sCacheName + '\'' +
                ", f_mapParticipantMetadata=" + f_mapParticipantMetadata +
                '}';
        }

    // ----- inner class: ParticipantMetadata --------------------------------

    /**
     * Holder of metadata relevant to a specific participant.
     */
    public static class ParticipantMetadata
        {
        // ----- constructors ------------------------------------------------

        /**
         * Constructs a ParticipantMetadata.
         *
         * @param sDestinationCache  the name of the destination cache
         * @param setSenders         the set of participant names that should send
         * @param setRepeaters       the set of participant names that are repeaters
         */
        public ParticipantMetadata(String sDestinationCache, Set<String> setSenders, Set setRepeaters)
            {
            m_sDestinationCache = sDestinationCache;
            // The given sets are copied, so later changes to the caller's sets are not seen.
            // setRepeaters is a raw Set, so its elements are not type-checked here.
            m_setSenders = new SafeHashSet<>();
            m_setRepeaters = new SafeHashSet<>();
            m_setSenders.addAll(setSenders);
            m_setRepeaters.addAll(setRepeaters);
            }

        // ----- ParticipantMetadata methods ---------------------------------

        /**
         * The destination cache name for the target participant.
         *
         * @return the cache name
         */
        public String getDestinationCache()
            {
            return m_sDestinationCache;
            }

        /**
         * Returns the set of participant names that should send messages.
         *
         * @return the set of participant names that should send messages
         */
        public Set<String> getSenders()
            {
            // This returns the live set that merges add to, not a copy.
            return m_setSenders;
            }

        /**
         * Returns the set of participant names that should repeat messages.
         *
         * @return the set of participant names that should repeat messages
         */
        public Set<String> getRepeaters()
            {
            return m_setRepeaters;
            }

        /**
         * Returns {@code true} if the specified participant name is marked as a
         * sender.  This includes the case where the specified name is marked
         * as a repeater.
         *
         * @return {@code true} if the specified name is marked as a sender
         */
        public boolean isSender(String sName)
            {
            // A repeater always counts as a sender, even when it is absent from the sender set.
            return m_setSenders.contains(sName) || isRepeater(sName);
            }

        /**
         * Returns {@code true} if the specified participant name is marked as a
         * repeater.
         *
         * @return {@code true} if the specified name is marked as a repeater
         */
        public boolean isRepeater(String sName)
            {
            return m_setRepeaters.contains(sName);
            }

        // ----- Object methods ----------------------------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
            {
            return "ParticipantMetadata{" +
                    "m_sDestinationCache='" + m_sDestinationCache + '\'' +
                    ", m_setSenders=" + m_setSenders +
                    ", m_setRepeaters=" + m_setRepeaters +
                    '}';
            }

        // ----- data members ------------------------------------------------

        /**
         * The name of the destination cache.
         */
        private String m_sDestinationCache;

        /**
         * The set of {@link Participant#getName() participant names} that
         * are marked as senders.
         */
        private Set<String> m_setSenders;

        /**
         * The set of {@link Participant#getName() participant names} that
         * are marked as repeaters.
         */
        private Set<String> m_setRepeaters;
        }

    // ----- data fields ----------------------------------------------------

    /**
     * The cache name for this metadata.
     */
    private final String f_sCacheName;

    /**
     * ParticipantMetadata keyed by participant name.
     */
    private final Map<String, ParticipantMetadata> f_mapParticipantMetadata =
        new ConcurrentHashMap<>();

    /**
     * A bit set representing the set of participant id's that are targets for this
     * metadata.
     */
    private final AtomicReference<BitSet> f_atomicTargets =
            new AtomicReference<>(new BitSet());

    /**
     * Whether this metadata is synthetic.
     */
    private boolean m_fSynthetic;
    }
