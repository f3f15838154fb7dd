/*
 * Stand-in for the grid's core: com.tangosol.io.pof.SerializableSerializer,
 * the PofSerializer of Serializable classes (Java serialization).
 */
package com.tangosol.io.pof;

import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;

import java.io.IOException;

/**
 * Writes a Serializable object as its Java-serialized form (property 0)
 * and reads it back.
 */
public class SerializableSerializer
        implements PofSerializer<Object>
    {
    // ----- PofSerializer interface ----------------------------------------

    @Override
    public void serialize(PofWriter out, Object o)
            throws IOException
        {
        Binary bin;
        try
            {
            bin = ExternalizableHelper.toBinary(o);
            }
        catch (RuntimeException e)
            {
            throw new IOException("cannot serialize a " + o.getClass().getName()
                    + " as POF user type " + out.getUserTypeId(), e);
            }
        out.writeBinary(0, bin);
        out.writeRemainder(null);
        }

    @Override
    public Object deserialize(PofReader in)
            throws IOException
        {
        Binary bin = in.readBinary(0);
        in.readRemainder();
        try
            {
            return ExternalizableHelper.fromBinary(bin);
            }
        catch (RuntimeException e)
            {
            throw new IOException("cannot deserialize POF user type " + in.getUserTypeId(), e);
            }
        }
    }
