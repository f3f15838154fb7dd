package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.Transcript;
import com.tangosol.coherence.transaction.internal.TranscriptImpl;
import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-transaction state: the pending transcript, the synthetic keys touched per table, the read
 * and commit versions, and client data.
 */
public class Session {

    // Queues the operation for processing into a transcript
    public void queueOperation(Operation op) {
        // This must run before addOperation below. Otherwise the first mutating operation's own
        // table would already be listed and the active count would never be incremented.
        if (op.isMutating() && getModifiedTables().isEmpty()) {
            // we are the first operation that modifies, count the session as active for jmx
            LocalMemberState.getMemberState(op.getServiceName())
                    .getJmxStats().incrementActiveCount();
            // Record the start time, used for info relating to session
            this.setTimestamp(System.currentTimeMillis());
        }
        m_transcriptPending.addOperation(op);
    }

    // Records a set of synthetic keys that were involved in this transaction
    public void recordSyntheticKeys(
            String sTable, Set<XidSyntheticKey> setSynKeys) {
        if (setSynKeys != null) {
            // compute runs atomically per table on the ConcurrentHashMap. A set already stored is
            // copied rather than mutated. The first set for a table is stored as passed in.
            m_mapSyntheticKeys.compute(sTable, (sKey, setValue) -> {
                if (setValue == null) {
                    return setSynKeys;
                } else {
                    Set<XidSyntheticKey> setNew = new HashSet(setValue);
                    setNew.addAll(setSynKeys);
                    return setNew;
                }
            });
        }
    }

    // Gets a list of tables that have been modified in this session
    public Set<String> getModifiedTables() {
        // Returns a fresh set combining recorded and pending tables, so callers can modify it
        // without touching session state.
        Set<String> setTables = new HashSet(getSyntheticKeyMap().keySet());
        setTables.addAll(m_transcriptPending.getModifiedTables());
        return setTables;
    }

    public boolean hasMutations() {
        // Only recorded synthetic keys count here; tables modified only in the pending transcript
        // do not.
        return getSyntheticKeyMap().size() > 0;
    }

    // Returns true if there have been any operations added to the session,
    // either still pending or already flushed
    public boolean hasWorkBeenDone() {
        return m_transcriptPending.getOperations().size() > 0
                || m_cOperationsFlushed > 0;
    }

    // Returns a map indexed by table which gives the synthetic keys
    // recorded for this session
    public Map<String, Set<XidSyntheticKey>> getSyntheticKeyMap() {
        return m_mapSyntheticKeys;
    }

    /**
     * Swaps in an empty transcript. The flushed count keeps hasWorkBeenDone true after the swap.
     */
    public Transcript flushPendingTranscript() {
        Transcript t = m_transcriptPending;
        m_transcriptPending = new TranscriptImpl();
        m_cOperationsFlushed += t.getOperations().size();
        return t;
    }

    public void setReadVersion(long lVersion) {
        m_lReadVersion = lVersion;
    }

    public long getReadVersion() {
        return m_lReadVersion;
    }

    public void setCommitVersion(long lVersion) {
        // The commit version only grows: setting 5 and then 3 leaves 5. It starts at -1.
        m_lCommitVersion = Math.max(m_lCommitVersion, lVersion);
    }

    public long getCommitVersion() {
        return m_lCommitVersion;
    }

    public void setTimestamp(long lTimestamp) {
        m_lTimestamp = lTimestamp;
    }

    public long getTimestamp() {
        return m_lTimestamp;
    }

    public long getActiveMillis() {
        long lTimeStamp = getTimestamp();
        // A zero timestamp means none has been recorded, and that reports 0 rather than the whole
        // epoch.
        return lTimeStamp == 0L ? 0L : System.currentTimeMillis() - getTimestamp();
    }

    // client data for session.
    public Map<String, Map<?, ?>> getClientData() {
        return m_mapClientData;
    }

    // Sets the minimum version for monotonic reads
    public void setMinimumMonotonicReadVersion(long lVersion) {
        m_lMinMonotonicReadVersion = lVersion;
    }

    // Gets the minimum version for monotonic reads
    public long getMinimumMonotonicReadVersion() {
        return m_lMinMonotonicReadVersion;
    }

    //  ---- Data Members ---------------------------------------------------

    private int m_cOperationsFlushed = 0;
    private Transcript m_transcriptPending = new TranscriptImpl();
    private long m_lReadVersion = -1;
    private long m_lMinMonotonicReadVersion;
    private long m_lCommitVersion = -1;
    private long m_lTimestamp;
    protected Map<String,Set<XidSyntheticKey>>  m_mapSyntheticKeys =
            new ConcurrentHashMap<>();
    /**
     * Unlike the synthetic key map, this is a plain HashMap with no concurrency guarantees.
     */
    private Map<String, Map<?, ?>> m_mapClientData = new HashMap<>();

}
