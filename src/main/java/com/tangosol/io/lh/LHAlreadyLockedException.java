package com.tangosol.io.lh;

/**
* Thrown when a lock conflicts with a lock that is already held.
*/
public class LHAlreadyLockedException
        extends LHException
    {
    /**
    * Construct an LHAlreadyLockedException.
    *
    * @param fByOther  true if the lock is held by another owner, false if by the caller
    */
    public LHAlreadyLockedException(boolean fByOther)
        {
        super(fByOther ? "Locked by another owner" : "Already locked by this owner");
        }
    }
