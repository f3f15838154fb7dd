/*
 * Stand-in for the grid's core: com.oracle.coherence.common.net.exabus.util.SimpleDepot,
 * the Depot that maps each protocol to a Driver ("tmb" -> the TCP socket bus).
 */
package com.oracle.coherence.common.net.exabus.util;

import com.oracle.coherence.common.internal.net.socketbus.SocketBusDriver;
import com.oracle.coherence.common.net.SSLSettings;
import com.oracle.coherence.common.net.exabus.Depot;
import com.oracle.coherence.common.net.exabus.EndPoint;
import com.oracle.coherence.common.net.exabus.MessageBus;
import com.oracle.coherence.common.net.exabus.spi.Driver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A Depot over a map of protocol name to Driver. Names are resolved by the
 * driver of their protocol (the part before "://").
 */
public class SimpleDepot
        implements Depot
    {
    /**
     * Construct a SimpleDepot.
     *
     * @param deps  the dependencies (drivers)
     */
    public SimpleDepot(DefaultDependencies deps)
        {
        f_mapDriver = Collections.unmodifiableMap(new HashMap<>(deps.getDrivers()));
        }

    // ----- Depot interface ------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public EndPoint resolveEndPoint(String sName)
        {
        return getDriver(sName).resolveEndPoint(sName);
        }

    /**
     * {@inheritDoc}
     */
    public MessageBus createMessageBus(EndPoint pointLocal)
        {
        return getDriver(pointLocal.getCanonicalName()).createMessageBus(pointLocal);
        }

    /**
     * Return the driver of a name's protocol.
     *
     * @param sName  the name
     *
     * @return the driver
     *
     * @throws IllegalArgumentException if no driver serves the protocol
     */
    protected Driver getDriver(String sName)
        {
        int    of        = sName == null ? -1 : sName.indexOf("://");
        String sProtocol = of < 0 ? null : sName.substring(0, of);
        Driver driver    = sProtocol == null ? null : f_mapDriver.get(sProtocol);
        if (driver == null)
            {
            throw new IllegalArgumentException("no transport for \"" + sName + "\" (this depot serves "
                    + f_mapDriver.keySet() + ')');
            }
        return driver;
        }

    // ----- inner class: DefaultDependencies -------------------------------

    /**
     * The dependencies of a SimpleDepot: its drivers by protocol, by default
     * "tmb" (the TCP socket bus), and the SSL settings for an SSL transport
     * (kept, but this stand-in runs no SSL transport).
     */
    public static class DefaultDependencies
        {
        /**
         * Return the drivers by protocol name.
         *
         * @return the driver map
         */
        public Map<String, Driver> getDrivers()
            {
            Map<String, Driver> mapDriver = m_mapDriver;
            if (mapDriver == null)
                {
                mapDriver = new HashMap<>();
                mapDriver.put("tmb", new SocketBusDriver(new SocketBusDriver.DefaultDependencies()));
                m_mapDriver = mapDriver;
                }
            return mapDriver;
            }

        /**
         * Set the drivers by protocol name.
         *
         * @param mapDriver  the driver map
         */
        public void setDrivers(Map<String, Driver> mapDriver)
            {
            m_mapDriver = new HashMap<>(mapDriver);
            }

        /**
         * Set the SSL settings for an SSL transport.
         *
         * @param settings  the settings, or null
         */
        public void setSSLSettings(SSLSettings settings)
            {
            m_settingsSSL = settings;
            }

        // ----- data members -----------------------------------------------

        /**
         * The drivers by protocol, null until first asked for.
         */
        private Map<String, Driver> m_mapDriver;

        /**
         * The SSL settings.
         */
        private SSLSettings m_settingsSSL;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The drivers by protocol.
     */
    private final Map<String, Driver> f_mapDriver;
    }
