package com.tangosol.io.lh;

/**
* A cursor over the keys of an LH file.
*/
public interface LHSelect
    {
    /**
    * Return the next key.
    *
    * @return the next key, or null after the last one
    *
    * @throws LHException  if the cursor is closed or the file cannot be read
    */
    byte[] readNext()
            throws LHException;

    /**
    * Close this cursor.
    *
    * @throws LHException  if the cursor cannot be closed
    */
    void close()
            throws LHException;
    }
