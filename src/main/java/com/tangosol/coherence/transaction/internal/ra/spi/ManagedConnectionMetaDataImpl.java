package com.tangosol.coherence.transaction.internal.ra.spi;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Implementation of the ManagedConnectionMetaData interface.
 */
public class ManagedConnectionMetaDataImpl
        implements ManagedConnectionMetaData
    {
    /**
     * Return "Coherence" as the Adapter's EISProductName.
     *
     * @return generated instance
     * @exception ResourceException Thrown if operation fails.
     */
    public String getEISProductName()
            throws ResourceException
        {
        return EIS_PRODUCT_NAME;
        }

    /**
     * Return "3.6" as the Adapter's EISProductVersion.
     *
     * @return generated instance
     * @exception ResourceException Thrown if operation fails.
     */
    public String getEISProductVersion()
            throws ResourceException
        {
        // The version is a fixed string, not read from the running cluster.
        return EIS_PRODUCT_VERSION;
        }

    /**
     * Return "255" as the Adapter's MaxConnections.
     *
     * @return generated instance
     * @exception ResourceException Thrown if operation fails.
     */
    public int getMaxConnections()
            throws ResourceException
        {
        // This limit is only reported; ConnectionManagerImpl creates a new connection on every
        // allocation without counting them.
        return 255;
        }
    /**
     * Return "null" as the Adapter's UserName for this connection.
     *
     * @return generated instance
     * @exception ResourceException Thrown if operation fails.
     */
    public String getUserName()
            throws ResourceException
        {
        // A managed connection may carry a Subject, but no user name is reported from it.
        return null;
        }

    /*
     * The EIS product name.
     */
    private static final String EIS_PRODUCT_NAME = "Coherence";

    /*
     * The EIS product version.
     */
    private static final String EIS_PRODUCT_VERSION = "3.6";
    }
