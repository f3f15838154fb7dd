package com.oracle.common.base;

/**
 * An interface for exclusive access to the methods on a resource,
 * for example a Map, Collection, or similar container.
 *
 */
public interface Lockable
    {
    /**
     * Upgrades the lock from shared to exclusive (if the implementation
     * supports shared locking), and blocks until the exclusive lock
     * has been acquired. The exclusive lock is then held until the
     * Unlockable is closed, from which point the lock is released, at
     * which point the instance on which this was called reverts to its
     * previous shared state.
     * @return a resource which can be used to revert to the prior lock assuming
     * that this was acquired in a shared state. The Unlockable may be used
     * in a `try-with-resources` block to ensure that it is always closed
     */
    public default Unlockable exclusively()
        {
        // subclasses should implement shared locking
        return null;
        }

    /**
     * A resource which can be used to revert a Lockable instance to its
     * previous locked state.
     */
    public interface Unlockable
            extends AutoCloseable
        {
        /**
         * Declared again without a throws clause, so close() cannot throw a checked exception and
         * a try-with-resources block around an Unlockable needs no catch.
         */
        @Override
        public void close();
        }
    }
