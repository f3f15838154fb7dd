/*
 * Stand-in for the grid's core: com.tangosol.io.Evolvable, an object whose
 * serialized form carries a version and keeps the data of newer versions.
 */
package com.tangosol.io;

import com.tangosol.util.Binary;

/**
 * An object that can be read from, and written back to, a newer or older
 * version of its serialized form.
 */
public interface Evolvable
    {
    /**
     * Return the version of the class's own serialized form.
     *
     * @return the implementation version
     */
    public int getImplVersion();

    /**
     * Return the version of the serialized form this object was read from.
     *
     * @return the data version
     */
    public int getDataVersion();

    /**
     * Set the version of the serialized form this object was read from.
     *
     * @param nVersion  the data version
     */
    public void setDataVersion(int nVersion);

    /**
     * Return the serialized data of a newer version that this class does
     * not know (written back unchanged).
     *
     * @return the future data, or null
     */
    public Binary getFutureData();

    /**
     * Set the serialized data of a newer version that this class does not
     * know.
     *
     * @param binFuture  the future data, or null
     */
    public void setFutureData(Binary binFuture);
    }
