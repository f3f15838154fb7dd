/*
 * Stand-in for the grid's core: com.tangosol.util.processor.UpdaterProcessor.
 */
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueUpdater;

/**
 * Updates the value of an entry with an updater, or replaces it when the
 * updater is null.
 */
public class UpdaterProcessor
        extends AbstractProcessor
    {
    /**
     * Construct the processor.
     *
     * @param updater  the updater, or null to replace the value
     * @param oValue   the value
     */
    public UpdaterProcessor(ValueUpdater updater, Object oValue)
        {
        m_updater = updater;
        m_oValue  = oValue;
        }

    /**
     * Update the entry.
     *
     * @param entry  the entry
     *
     * @return Boolean.TRUE
     */
    public Object process(InvocableMap.Entry entry)
        {
        if (m_updater == null)
            {
            entry.setValue(m_oValue);
            }
        else
            {
            Object oTarget = entry.getValue();
            m_updater.update(oTarget, m_oValue);
            entry.setValue(oTarget);
            }
        return Boolean.TRUE;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The updater, or null.
     */
    private final ValueUpdater m_updater;

    /**
     * The value.
     */
    private final Object m_oValue;
    }
