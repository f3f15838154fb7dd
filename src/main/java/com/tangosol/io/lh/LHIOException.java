package com.tangosol.io.lh;

/**
* Thrown when the IO on the primary or overflow file of an LH file fails.
*/
public class LHIOException
        extends LHException
    {
    /**
    * Construct an LHIOException.
    *
    * @param sName      the name of the LH file
    * @param fOverflow  true for the overflow file, false for the primary file
    * @param sOp        the operation that failed
    * @param sMsg       the cause
    */
    public LHIOException(String sName, boolean fOverflow, String sOp, String sMsg)
        {
        super(sOp + " " + sName + (fOverflow ? ".to" : ".tp") + ": " + sMsg);
        }

    /**
    * Construct an LHIOException for a frame.
    *
    * @param sName      the name of the LH file
    * @param fOverflow  true for the overflow file, false for the primary file
    * @param sOp        the operation that failed
    * @param nGroup     the group
    * @param nFrame     the frame of the group
    * @param sMsg       the cause
    */
    public LHIOException(String sName, boolean fOverflow, String sOp, int nGroup, int nFrame, String sMsg)
        {
        this(sName, fOverflow, sOp + " group " + nGroup + " frame " + nFrame + " of", sMsg);
        }
    }
