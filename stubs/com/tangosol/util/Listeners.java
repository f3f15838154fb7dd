/*
 * Stand-in for the grid's core: com.tangosol.util.Listeners, a thread-safe
 * list of event listeners.
 */
package com.tangosol.util;

import java.util.Arrays;
import java.util.EventListener;

/**
 * A set of EventListeners kept in registration order; readers get an array
 * that later changes do not touch.
 */
public class Listeners
    {
    /**
     * Add a listener unless it is already there.
     *
     * @param listener  the listener
     */
    public synchronized void add(EventListener listener)
        {
        EventListener[] aListener = m_aListener;
        if (!Arrays.asList(aListener).contains(listener))
            {
            EventListener[] aListenerNew = Arrays.copyOf(aListener, aListener.length + 1);
            aListenerNew[aListener.length] = listener;
            m_aListener = aListenerNew;
            }
        }

    /**
     * Remove a listener.
     *
     * @param listener  the listener
     */
    public synchronized void remove(EventListener listener)
        {
        EventListener[] aListener = m_aListener;
        int             i         = Arrays.asList(aListener).indexOf(listener);
        if (i >= 0)
            {
            EventListener[] aListenerNew = new EventListener[aListener.length - 1];
            System.arraycopy(aListener, 0, aListenerNew, 0, i);
            System.arraycopy(aListener, i + 1, aListenerNew, i, aListener.length - i - 1);
            m_aListener = aListenerNew;
            }
        }

    /**
     * Return true if there is no listener.
     *
     * @return true if empty
     */
    public boolean isEmpty()
        {
        return m_aListener.length == 0;
        }

    /**
     * Return the listeners; the array must not be modified.
     *
     * @return the listeners in registration order
     */
    public EventListener[] getListenerList()
        {
        return m_aListener;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The listeners (replaced, never changed, on add and remove).
     */
    private volatile EventListener[] m_aListener = new EventListener[0];
    }
