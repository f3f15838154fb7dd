/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.Config, the
 * lookup of configuration system properties.
 */
package com.tangosol.coherence.config;

/**
 * Reads configuration properties from the system properties.
 */
public abstract class Config
    {
    /**
     * Return the value of the system property, or the default if it is not
     * set.
     *
     * @param sName     the property name, e.g. "coherence.federation.defaultAckTimeout"
     * @param sDefault  the value if the property is not set
     *
     * @return the value of the property or the default
     */
    public static String getProperty(String sName, String sDefault)
        {
        // Only the name as given is read, unlike Coherence, which also tries the name with
        // "tangosol." prepended.
        return System.getProperty(sName, sDefault);
        }
    }
