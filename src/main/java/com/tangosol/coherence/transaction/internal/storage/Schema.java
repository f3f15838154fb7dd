package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.net.CacheService;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.net.PartitionedService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The physical caches of a transactional service. A logical table T has a
 * keys cache named T (natural key to SyntheticKey), a values cache (one
 * entry per written version, keyed by XidSyntheticKey) and a versions cache
 * (the commit version of each committed XidSyntheticKey).
 */
public class Schema
    {
    /**
     * Create the Schema of a service.
     *
     * @param sService  the service name
     */
    public Schema(String sService)
        {
        m_sService = sService;
        }

    /**
     * Return the name of the values cache of a table.
     *
     * @param sTable  the logical table
     *
     * @return the values cache name
     */
    public static String getPhysicalValuesTableName(String sTable)
        {
        return sTable + VALUES_SUFFIX;
        }

    /**
     * @return the service
     */
    public CacheService getService()
        {
        return ServiceContext.getContext(m_sService).getService();
        }

    /**
     * @return the logical tables that have a values cache
     */
    public Set<String> getLogicalTableNames()
        {
        Set<String> setTables = new HashSet<>();
        for (Object oName : Collections.list(getService().getCacheNames()))
            {
            String sName = (String) oName;
            if (sName.endsWith(VALUES_SUFFIX))
                {
                setTables.add(sName.substring(0, sName.length() - VALUES_SUFFIX.length()));
                }
            }
        return setTables;
        }

    /**
     * @param sTable  the logical table
     * @param loader  the class loader
     *
     * @return the keys cache of the table
     */
    public NamedCache getKeysTableByName(String sTable, ClassLoader loader)
        {
        return getService().ensureCache(sTable, loader);
        }

    /**
     * @param sTable  the logical table
     * @param loader  the class loader
     *
     * @return the values cache of the table
     */
    public NamedCache getValuesTableByName(String sTable, ClassLoader loader)
        {
        return getService().ensureCache(getPhysicalValuesTableName(sTable), loader);
        }

    /**
     * @param sTable  the logical table
     * @param loader  the class loader
     *
     * @return the versions cache of the table
     */
    public NamedCache getVersionsTableByName(String sTable, ClassLoader loader)
        {
        return getService().ensureCache(sTable + "$versions", loader);
        }

    /**
     * @return the cache of members under recovery, valued by the recovering
     *         member
     */
    public NamedCache getRecoveryTable()
        {
        return getSystemTable("$recovery");
        }

    /**
     * @return the cache holding the last Xid block taken
     */
    public NamedCache getXidBlockTable()
        {
        return getSystemTable("$xid-root");
        }

    /**
     * @return the cache of the Xid blocks of each member
     */
    public NamedCache getXidMemberTable()
        {
        return getSystemTable("$xid-members");
        }

    /**
     * @return one key in each partition
     */
    public Set getPartitionSetKeys()
        {
        int                   cPartitions = ((PartitionedService) getService()).getPartitionCount();
        Map<Integer, Integer> mapKeys     = new HashMap<>();
        for (int i = 0; mapKeys.size() < cPartitions; i++)
            {
            mapKeys.putIfAbsent(getPartition(i), i);
            }
        return new HashSet<>(mapKeys.values());
        }

    /**
     * @return the local member
     */
    public Member getLocalMember()
        {
        return getService().getCluster().getLocalMember();
        }

    /**
     * @param oKey  a key
     *
     * @return the partition of the key
     */
    public int getPartition(Object oKey)
        {
        return ((PartitionedService) getService()).getKeyPartitioningStrategy().getKeyPartition(oKey);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * @param sName  the system cache name
     *
     * @return the system cache
     */
    protected NamedCache getSystemTable(String sName)
        {
        CacheService service = getService();
        return service.ensureCache(sName, service.getContextClassLoader());
        }

    // ----- constants and data members -------------------------------------

    /**
     * The suffix of values cache names.
     */
    private static final String VALUES_SUFFIX = "$values";

    /**
     * The service name.
     */
    private final String m_sService;
    }
