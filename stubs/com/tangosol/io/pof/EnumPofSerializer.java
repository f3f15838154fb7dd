/*
 * Stand-in for the grid's core: com.tangosol.io.pof.EnumPofSerializer, the
 * PofSerializer of enum user types (by constant name).
 */
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * Writes an enum constant as its name (property 0) and reads the constant
 * of that name of the user type's enum class.
 */
public class EnumPofSerializer
        implements PofSerializer<Enum>
    {
    // ----- PofSerializer interface ----------------------------------------

    @Override
    public void serialize(PofWriter out, Enum e)
            throws IOException
        {
        out.writeString(0, e.name());
        out.writeRemainder(null);
        }

    @Override
    @SuppressWarnings("unchecked")
    public Enum deserialize(PofReader in)
            throws IOException
        {
        Class  clz   = in.getPofContext().getClass(in.getUserTypeId());
        String sName = in.readString(0);
        in.readRemainder();
        if (!clz.isEnum())
            {
            throw new IOException("POF user type " + in.getUserTypeId() + " (" + clz.getName() + ") is not an enum");
            }
        try
            {
            return Enum.valueOf(clz, sName);
            }
        catch (RuntimeException e)
            {
            throw new IOException("no constant " + sName + " in enum " + clz.getName(), e);
            }
        }
    }
