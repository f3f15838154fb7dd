package com.tangosol.coherence.transaction.internal;

/**
 * The new value of a transformed event of a values cache, with the id of
 * the logical event (inserted, updated or deleted) it stands for.
 */
public class MapEventValue
    {
    /**
     * Create a MapEventValue.
     *
     * @param oValue  the new value of the logical entry
     * @param nId     the id of the logical event
     */
    public MapEventValue(Object oValue, int nId)
        {
        m_oValue = oValue;
        m_nId    = nId;
        }

    /**
     * @return the new value of the logical entry
     */
    public Object getValue()
        {
        return m_oValue;
        }

    /**
     * @return the id of the logical event
     */
    public int getId()
        {
        return m_nId;
        }

    /**
     * The new value.
     */
    private final Object m_oValue;

    /**
     * The id of the logical event.
     */
    private final int m_nId;
    }
