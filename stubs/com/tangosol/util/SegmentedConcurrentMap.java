/*
 * Stand-in for the grid's core: com.tangosol.util.SegmentedConcurrentMap, a
 * concurrent map whose keys can also be locked explicitly.
 */
package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread-safe map (no null keys or values) with explicit, reentrant
 * per-key locks: {@link #lock(Object, long)} and {@link #unlock(Object)}.
 * The locks do not guard the map operations themselves; they let callers
 * serialize their own work on a key.
 *
 * @param <K>  the type of the keys
 * @param <V>  the type of the values
 */
public class SegmentedConcurrentMap<K, V>
        extends ConcurrentHashMap<K, V>
    {
    // ----- SegmentedConcurrentMap methods ---------------------------------

    /**
     * Lock the key for the calling thread.
     *
     * @param oKey   the key (need not be in the map)
     * @param cWait  the milliseconds to wait for the lock: -1 for as long as
     *               it takes, 0 for not at all
     *
     * @return true if the lock was acquired
     */
    public boolean lock(Object oKey, long cWait)
        {
        KeyLock lock = f_mapLock.compute(oKey, (k, l) ->
            {
            l = l == null ? new KeyLock() : l;
            l.m_cUsers++;
            return l;
            });

        boolean fLocked = false;
        try
            {
            if (cWait < 0L)
                {
                lock.lock();
                fLocked = true;
                }
            else
                {
                fLocked = lock.tryLock(cWait, TimeUnit.MILLISECONDS);
                }
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            }
        finally
            {
            if (!fLocked)
                {
                release(oKey);
                }
            }
        return fLocked;
        }

    /**
     * Unlock the key held by the calling thread.
     *
     * @param oKey  the key
     *
     * @return true if the calling thread held the lock
     */
    public boolean unlock(Object oKey)
        {
        KeyLock lock = f_mapLock.get(oKey);
        if (lock == null || !lock.isHeldByCurrentThread())
            {
            return false;
            }
        lock.unlock();
        release(oKey);
        return true;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Drop one use of the key's lock; the lock is forgotten when unused.
     *
     * @param oKey  the key
     */
    protected void release(Object oKey)
        {
        f_mapLock.computeIfPresent(oKey, (k, l) -> --l.m_cUsers == 0 ? null : l);
        }

    // ----- inner class: KeyLock -------------------------------------------

    /**
     * The lock of a key, with the count of its holders and waiters.
     */
    protected static class KeyLock
            extends ReentrantLock
        {
        /**
         * The number of lock() calls not yet matched by unlock() or failure
         * (changed only inside the map's compute functions).
         */
        private int m_cUsers;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The locks of the keys in use.
     */
    private final ConcurrentHashMap<Object, KeyLock> f_mapLock = new ConcurrentHashMap<>();
    }
