/*
 * Stand-in for the grid's core: com.tangosol.util.ValueUpdater, which
 * updates a value of an object.
 */
package com.tangosol.util;

/**
 * Updates a target object with a value.
 */
public interface ValueUpdater
    {
    /**
     * Update the passed target object using the specified value.
     *
     * @param oTarget  the object to update
     * @param oValue   the new value
     */
    public void update(Object oTarget, Object oValue);
    }
