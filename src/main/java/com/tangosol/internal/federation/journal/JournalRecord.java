package com.tangosol.internal.federation.journal;

import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link JournalRecord} represents a set of cache changes.
 */
public class JournalRecord
        extends AbstractEvolvable
        implements ExternalizableLite, EvolvablePortableObject {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (for POF).
     */
    public JournalRecord() {
    }

    /**
     * Create a {@link JournalRecord} for passed {@link JournalRecordEntry}'s.
     * @param setEntries    the {@link JournalRecordEntry} for the {@link JournalRecord}
     */
    public JournalRecord(Set<JournalRecordEntry> setEntries) {
        // Copies the caller's set, so later changes to that set do not reach this record.
        m_setEntries = new HashSet<>(setEntries);
        // The creation time is fixed here; a deserialized record instead takes the timestamp
        // written by the sender.
        m_ldtCreated = Base.getSafeTimeMillis();
    }

    // ----- JournalRecord methods -------------------------------------------

    /**
     * Obtain a {@link Set} of {@link JournalRecordEntry}s.
     *
     * @return the {@link Set} of {@link JournalRecordEntry}s
     */
    public Set<JournalRecordEntry> getEntrySet() {
        // Returns the internal set itself, not a copy; changes made through it alter this record
        // and what it serializes.
        return m_setEntries;
    }

    /**
     * Obtain a timestamp when this record was created.
     *
     * @return the timestamp in milliseconds when this record was created
     */
    public long getCreatedTimestamp() {
        return m_ldtCreated;
    }

    // ----- Object methods -------------------------------------------------

    @Override
    public String toString() {
        return "JournalRecord(entryCount=" + m_setEntries.size() + ", setEntries=" + m_setEntries + ')';
    }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException {
        // A new set is needed because the default constructor leaves the field null and
        // readCollection adds into the collection it is given.
        m_setEntries = new HashSet<>();

        ExternalizableHelper.readCollection(in, m_setEntries, null);
        // Read order must match writeExternal: the entries first, then the creation timestamp.
        this.m_ldtCreated = ExternalizableHelper.readLong(in);
    }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException {
        ExternalizableHelper.writeCollection(out, m_setEntries);
        ExternalizableHelper.writeLong(out, m_ldtCreated);
    }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException {
        // POF index 0 holds the entries and index 1 the timestamp; new properties need higher
        // indexes.
        in.readCollection(0, m_setEntries = new HashSet<>());
        this.m_ldtCreated = in.readLong(1);
    }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException {
        out.writeCollection(0, m_setEntries);
        out.writeLong(1, this.m_ldtCreated);
    }

    // ----- EvolvablePortableObject interface ------------------------------

    @Override
    public int getImplVersion() {
        // Raise POF_VERSION whenever a POF property is added, so readers can tell the stream came
        // from a newer implementation.
        return POF_VERSION;
    }

    // ----- inner class: Key -----------------------------------------------

    /**
     * A Key that controlled distribution.
     */
    public static class Key
            implements KeyPartitioningStrategy.PartitionAwareKey, ExternalizableLite, PortableObject, Comparable<Key> {
        // ----- constructors  ----------------------------------------------

        /**
         * No arg constructor required for {@link com.tangosol.io.pof.PofSerializer}.
         */
        public Key() {
        }

        /**
         * Constructor for the key.
         *
         * @param nPid           the partition number that slot is mapped to
         * @param nPartVersion   the partition version that the key is currently putting records to
         * @param nEnvId         the object Id that serves as envelope id
         */
        public Key(int nPid, long nPartVersion, long nEnvId) {
            m_nPid = nPid;
            m_nPartVersion = nPartVersion;
            m_nEnvId = nEnvId;
        }

        // ----- Key methods  -----------------------------------------------

         /**
         * {@inheritDoc}
         */
        public int getPartitionId() {
            // This partition id, not a hash of the key, decides which partition owns the record.
            return m_nPid;
        }

        /**
         * Get the partition version of the current key.
         *
         * @return  the partition version of the current key
         */
        public long getPartitionVersion() {
            return m_nPartVersion;
        }

        /**
         * Get the envelope version of the current key.
         *
         * @return  the envelope version of the current key
         */
        public long getEnvelopeId() {
            return m_nEnvId;
        }

        // ----- Comparable interface -------------------------------------

        @Override
        public int compareTo(Key that) {
            // Orders by partition version, then envelope id; the partition id takes no part, so
            // keys from different partitions with the same version and envelope id compare as 0.
            long thisVersion = this.getPartitionVersion();
            long thatVersion = that.getPartitionVersion();
            long c = thisVersion - thatVersion;

            if (c == 0) {
                long thisId = this.getEnvelopeId();
                long thatId = that.getEnvelopeId();
                return (int) (thisId - thatId);
            }

            return (int) c;
        }

        // ----- Object interface -------------------------------------------

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            // The exact class check keeps a Key from equalling a SegmentedKey with the same three
            // base fields, because the subclass adds fields to equality.
            if (getClass() != obj.getClass()) {
                return false;
            }
            Key that = (Key) obj;
            return this.m_nPartVersion == that.m_nPartVersion
                   && this.m_nEnvId == that.m_nEnvId
                   && this.m_nPid == that.m_nPid;
        }

        @Override
        public int hashCode() {
            int result = m_nPid;
            // Folds each 64-bit field into 32 bits, the same way Long.hashCode does.
            result = 31 * result + (int) (m_nPartVersion ^ (m_nPartVersion >>> 32));
            result = 31 * result + (int) (m_nEnvId ^ (m_nEnvId >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "JournalRecordKey{" +
                    "partition=" + m_nPid +
                    ", partitionVersion=" + m_nPartVersion +
                    ", EnvId=" + m_nEnvId +
                    '}';
        }

        // ----- ExternalizableLite interface -------------------------------

        @Override
        public void readExternal(DataInput in)
                throws IOException {
            // Field order must match writeExternal: pid, partition version, envelope id (4 + 8 + 8
            // = 20 bytes).
            m_nPid = in.readInt();
            m_nPartVersion = in.readLong();
            m_nEnvId = in.readLong();
        }

        @Override
        public void writeExternal(DataOutput out)
                throws IOException {
            out.writeInt(m_nPid);
            out.writeLong(m_nPartVersion);
            out.writeLong(m_nEnvId);
        }

        // ----- PortableObject interface -----------------------------------

        @Override
        public void readExternal(PofReader in)
                throws IOException {
            // POF indexes 0 to 2 are used here, and SegmentedKey continues at 3 and 4, so neither
            // class may reuse the other's indexes.
            m_nPid = in.readInt(0);
            m_nPartVersion = in.readLong(1);
            m_nEnvId = in.readLong(2);
        }

        @Override
        public void writeExternal(PofWriter out)
                throws IOException {
            out.writeInt(0, m_nPid);
            out.writeLong(1, m_nPartVersion);
            out.writeLong(2, m_nEnvId);
        }

        // ----- data members -----------------------------------------------

        /**
         * Partition Id.
         */
        protected int m_nPid;

        /**
         * Partition version.
         */
        protected long m_nPartVersion;

        /**
         * The envelope object identifier.
         */
        protected long m_nEnvId;
    }

    // ----- inner class: SegmentedKey --------------------------------------

    /**
     * A SegmentedKey with segment count info.
     */
    public static class SegmentedKey
            extends Key {
        // ----- constructors  ----------------------------------------------

        /**
         * No arg constructor required for {@link com.tangosol.io.pof.PofSerializer}.
         */
        public SegmentedKey() {
        }

        /**
         * Constructor for the key.
         *
         * @param nPid           the partition number that slot is mapped to
         * @param nPartVersion   the partition version that the key is currently putting records to
         * @param nEnvId         the object Id that serves as envelope id
         * @param nSegmentSize   the total segment size
         * @param nSegmentId     the segment Id
         */
        public SegmentedKey(int nPid, long nPartVersion, long nEnvId, int nSegmentSize, int nSegmentId) {
            m_nPid = nPid;
            m_nPartVersion = nPartVersion;
            m_nEnvId = nEnvId;
            m_nSegments = nSegmentSize;
            m_nSegmentId = nSegmentId;
        }

        // ----- SegmentedJournalRecordKey methods --------------------------

        public int getSegmentCount() {
            return m_nSegments;
        }

        public int getSegmentId() {
            return m_nSegmentId;
        }

        // ----- Comparable interface ---------------------------------------

        @Override
        public int compareTo(Key that) {
            // compareTo(SegmentedKey) is an overload, not an override, so without this runtime
            // check a SegmentedKey held as a Key would be ordered only by version and envelope id.
            if (that instanceof SegmentedKey) {
                return compareTo((SegmentedKey) that);
            }
            return super.compareTo(that);
        }

        /**
         * Orders by partition version, envelope id, segment count, then segment id; for example,
         * segments 0 and 1 of the same envelope and count sort 0 before 1.
         */
        public int compareTo(SegmentedKey that) {
            long thisVersion = this.getPartitionVersion();
            long thatVersion = that.getPartitionVersion();
            long c = thisVersion - thatVersion;

            if (c == 0) {
                long thisId = this.getEnvelopeId();
                long thatId = that.getEnvelopeId();
                c = thisId - thatId;
            }
            if (c == 0) {
                int thisSize = this.getSegmentCount();
                int thatSize = that.getSegmentCount();
                c = thisSize - thatSize;
            }
            if (c == 0) {
                int thisId = this.getSegmentId();
                int thatId = that.getSegmentId();
                return thisId - thatId;
            }
            return (int) c;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) {
                return false;
            }

            SegmentedKey that = (SegmentedKey) obj;

            return this.m_nPartVersion == that.m_nPartVersion
                   && this.m_nEnvId == that.m_nEnvId
                   && this.m_nPid == that.m_nPid
                   && this.m_nSegments == that.m_nSegments
                   && this.m_nSegmentId == that.m_nSegmentId;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (m_nSegments ^ (m_nSegments >>> 32));
            result = 31 * result + (m_nSegmentId ^ (m_nSegmentId >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "JournalRecord.SegmentedKey{" +
                    "partition=" + m_nPid +
                    ", partitionVersion=" + m_nPartVersion +
                    ", EnvId=" + m_nEnvId +
                    ", segmentCount=" + m_nSegments +
                    ", segmentId=" + m_nSegmentId +
                    '}';
        }

        // ----- ExternalizableLite interface -------------------------------

        @Override
        public void readExternal(DataInput in)
                throws IOException {
            // The base fields come first in the stream, so the subclass fields must be read after
            // super.readExternal, in the order they are written.
            super.readExternal(in);
            m_nSegments = in.readInt();
            m_nSegmentId = in.readInt();
        }

        @Override
        public void writeExternal(DataOutput out)
                throws IOException {
            super.writeExternal(out);
            out.writeInt(m_nSegments);
            out.writeInt(m_nSegmentId);
        }

        // ----- PortableObject interface -----------------------------------

        @Override
        public void readExternal(PofReader in)
                throws IOException {
            // Indexes 3 and 4 follow the base Key's indexes 0 to 2.
            super.readExternal(in);
            m_nSegments = in.readInt(3);
            m_nSegmentId = in.readInt(4);
        }

        @Override
        public void writeExternal(PofWriter out)
                throws IOException {
            super.writeExternal(out);

            out.writeInt(3, m_nSegments);
            out.writeInt(4, m_nSegmentId);
        }

        // ----- data members -----------------------------------------------

        /**
         * The segment size.
         */
        protected int m_nSegments;

        /**
         * The segment Id.
         */
        protected int m_nSegmentId;
    }

    // ----- data members  --------------------------------------------------

    /**
     * The underlying {@link Set} of {@link JournalRecordEntry}s.
     */
    protected Set<JournalRecordEntry> m_setEntries;

    /**
     * The timestamp in milliseconds when this record was created.
     */
    private long m_ldtCreated;

    // ----- constants  -----------------------------------------------------

    /**
     * The internal cache name for journal records.
     */
    public static final String CACHE_NAME = "JournalRecord";
    /**
     * POF Version.
     */
    public static final int POF_VERSION = 1;
}
