/*
 * Stand-in for the grid's core: com.tangosol.net.management.NotificationManager,
 * which sends JMX notifications from the MBeans of a management Registry.
 */
package com.tangosol.net.management;

import javax.management.Notification;

/**
 * Sends notifications from registered MBeans.
 */
public interface NotificationManager
    {
    /**
     * Send the notification from the MBean registered under the name, to
     * the listeners JMX clients added to it. Nothing is sent if no MBean
     * that can emit notifications is registered under the name.
     *
     * @param sName  the global name of the MBean
     * @param note   the notification
     */
    public void trigger(String sName, Notification note);
    }
