/*
 * Stand-in for the grid's core: com.tangosol.io.AbstractEvolvable, the
 * base of Evolvable objects: it keeps the data version and future data.
 */
package com.tangosol.io;

import com.tangosol.util.Binary;

/**
 * Keeps the data version and the future data of an Evolvable object; the
 * subclass gives its implementation version.
 */
public abstract class AbstractEvolvable
        implements Evolvable
    {
    // ----- Evolvable interface --------------------------------------------

    @Override
    public abstract int getImplVersion();

    @Override
    public int getDataVersion()
        {
        return m_nDataVersion;
        }

    @Override
    public void setDataVersion(int nVersion)
        {
        m_nDataVersion = nVersion;
        }

    @Override
    public Binary getFutureData()
        {
        return m_binFuture;
        }

    @Override
    public void setFutureData(Binary binFuture)
        {
        m_binFuture = binFuture;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The version of the serialized form this object was read from.
     */
    private int m_nDataVersion;

    /**
     * The data of a newer version, or null.
     */
    private Binary m_binFuture;
    }
