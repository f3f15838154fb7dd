/*
 * Stand-in for the grid's core: com.tangosol.util.MapEvent, the change of
 * an entry of an ObservableMap.
 */
package com.tangosol.util;

import java.util.EventObject;

/**
 * An insert, update or delete of an entry of an ObservableMap.
 */
public class MapEvent
        extends EventObject
    {
    /**
     * Construct a MapEvent.
     *
     * @param map        the map that fired the event
     * @param nId        the event id (ENTRY_*)
     * @param oKey       the key
     * @param oValueOld  the old value
     * @param oValueNew  the new value
     */
    public MapEvent(ObservableMap map, int nId, Object oKey, Object oValueOld, Object oValueNew)
        {
        super(map);
        m_nId       = nId;
        m_oKey      = oKey;
        m_oValueOld = oValueOld;
        m_oValueNew = oValueNew;
        }

    public ObservableMap getMap()
        {
        return (ObservableMap) getSource();
        }

    public int getId()
        {
        return m_nId;
        }

    public Object getKey()
        {
        return m_oKey;
        }

    public Object getOldValue()
        {
        return m_oValueOld;
        }

    public Object getNewValue()
        {
        return m_oValueNew;
        }

    /**
     * Deliver this event to the method of the listener that its id names.
     *
     * @param listener  the listener
     */
    public void dispatch(MapListener listener)
        {
        switch (m_nId)
            {
            case ENTRY_INSERTED:
                listener.entryInserted(this);
                break;
            case ENTRY_UPDATED:
                listener.entryUpdated(this);
                break;
            case ENTRY_DELETED:
                listener.entryDeleted(this);
                break;
            }
        }

    @Override
    public String toString()
        {
        return "MapEvent{id=" + m_nId + ", key=" + m_oKey + ", old=" + m_oValueOld + ", new=" + m_oValueNew + '}';
        }

    // ----- constants ------------------------------------------------------

    /**
     * An entry was inserted.
     */
    public static final int ENTRY_INSERTED = 1;

    /**
     * An entry was updated.
     */
    public static final int ENTRY_UPDATED = 2;

    /**
     * An entry was deleted.
     */
    public static final int ENTRY_DELETED = 3;

    // ----- data members ---------------------------------------------------

    /**
     * The event id.
     */
    private final int m_nId;

    /**
     * The key.
     */
    private final Object m_oKey;

    /**
     * The old value.
     */
    private final Object m_oValueOld;

    /**
     * The new value.
     */
    private final Object m_oValueNew;
    }
