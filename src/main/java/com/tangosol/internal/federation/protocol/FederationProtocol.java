/*
 * Describes the messaging protocol named "Federation", whose current and supported versions are
 * both 1, and hands out one cached FederationMessageFactory for each version it accepts.
 */
package com.tangosol.internal.federation.protocol;

import com.tangosol.net.messaging.Protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link FederationProtocol} provides message processing for Federation.
 *
 */
public class FederationProtocol
        implements Protocol
    {
    @Override
    public String getName()
        {
        return "Federation";
        }

    @Override
    public int getCurrentVersion()
        {
        return CURRENT_VERSION;
        }

    @Override
    public int getSupportedVersion()
        {
        return SUPPORTED_VERSION;
        }

    @Override
    public synchronized MessageFactory getMessageFactory(int nVersion)
        {
        // Only versions in [CURRENT_VERSION, SUPPORTED_VERSION] are accepted; with both set to 1,
        // requesting 0 or 2 throws.
        if (nVersion < CURRENT_VERSION || nVersion > SUPPORTED_VERSION)
            {
            throw new IllegalArgumentException("Unsupported version: " + nVersion);
            }
        // The method is synchronized because the HashMap is not, which also means each version
        // gets exactly one shared factory instance.
        FederationMessageFactory factory = f_mapMessageFactory.get(nVersion);

        if (factory == null)
            {
            factory = new FederationMessageFactory(this, nVersion);
            f_mapMessageFactory.put(nVersion, factory);
            }
        return factory;
        }

    // ---- data members ---------------------------------------------------

    protected final Map<Integer, FederationMessageFactory> f_mapMessageFactory = new HashMap<>();

    /**
     * Raising SUPPORTED_VERSION widens the range of versions getMessageFactory accepts.
     */
    private static final int CURRENT_VERSION   = 1;
    private static final int SUPPORTED_VERSION = 1;
    }
