package com.tangosol.io.lh;

/**
* A lock that an LHFile holds on one group of its table.
*/
class LHGroupLock
    {
    /**
    * The locked group.
    */
    int group;

    /**
    * True for an exclusive lock, false for a shared one.
    */
    boolean m_fExclusive;
    }
