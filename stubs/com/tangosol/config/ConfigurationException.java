/*
 * Stand-in for the grid's core: com.tangosol.config.ConfigurationException,
 * thrown when a configuration is invalid, with advice on how to mend it.
 */
package com.tangosol.config;

/**
 * A {@link ConfigurationException} reports a problem with a configuration,
 * together with advice on how to resolve it.
 */
public class ConfigurationException
        extends RuntimeException
    {
    /**
     * Construct a {@link ConfigurationException}; its message holds the
     * problem and the advice.
     *
     * @param sProblem  the problem that occurred
     * @param sAdvice   the advice to resolve the problem
     */
    public ConfigurationException(String sProblem, String sAdvice)
        {
        super(sProblem + " (advice: " + sAdvice + ")");
        }
    }
