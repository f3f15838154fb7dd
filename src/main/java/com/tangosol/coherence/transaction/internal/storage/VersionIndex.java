package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The committed versions of the entries of one table in one partition: for
 * each synthetic key, the commit version of each writing transaction.
 */
public class VersionIndex
    {
    /**
     * Record a committed version.
     *
     * @param synKey    the synthetic key
     * @param lVersion  the commit version
     * @param xid       the committing transaction
     */
    public synchronized void addVersion(SyntheticKey synKey, long lVersion, TransactionId xid)
        {
        m_mapVersions.computeIfAbsent(synKey, k -> new TreeMap<>()).put(lVersion, xid);
        }

    /**
     * Return the transaction whose version is the latest committed at or
     * before the given version.
     *
     * @param synKey        the synthetic key
     * @param lReadVersion  the read version
     *
     * @return the transaction id, or null
     */
    public synchronized TransactionId getXid(SyntheticKey synKey, long lReadVersion)
        {
        NavigableMap<Long, TransactionId> map = m_mapVersions.get(synKey);
        Map.Entry<Long, TransactionId> entry = map == null ? null : map.floorEntry(lReadVersion);
        return entry == null ? null : entry.getValue();
        }

    /**
     * Return the transaction whose committed version precedes the version of
     * the given transaction (the latest committed one if that is not
     * committed).
     *
     * @param synKey  the synthetic key
     * @param xid     the transaction
     *
     * @return the transaction id, or null
     */
    public synchronized TransactionId getPreviousXid(SyntheticKey synKey, TransactionId xid)
        {
        NavigableMap<Long, TransactionId> map = m_mapVersions.get(synKey);
        if (map == null)
            {
            return null;
            }
        TransactionId xidPrev = null;
        for (TransactionId xidVersion : map.values())
            {
            if (xidVersion.equals(xid))
                {
                break;
                }
            xidPrev = xidVersion;
            }
        return xidPrev;
        }

    /**
     * @return the synthetic keys with a committed version
     */
    public synchronized Set<SyntheticKey> getAllKeys()
        {
        return new HashSet<>(m_mapVersions.keySet());
        }

    /**
     * The versions per synthetic key.
     */
    private final Map<SyntheticKey, NavigableMap<Long, TransactionId>> m_mapVersions = new ConcurrentHashMap<>();
    }
