package com.tangosol.io.lh;

/**
* Thrown when a record that must exist does not.
*/
public class LHRecordNotFoundException
        extends LHException
    {
    /**
    * Construct an LHRecordNotFoundException.
    *
    * @param abKey  the key of the record
    */
    public LHRecordNotFoundException(byte[] abKey)
        {
        super("Record not found (key of " + abKey.length + " bytes)");
        }
    }
