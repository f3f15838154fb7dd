/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PortableObjectSerializer,
 * the PofSerializer of PortableObject user types.
 */
package com.tangosol.io.pof;

import com.tangosol.io.Evolvable;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Has a PortableObject write and read its own properties; an Evolvable one
 * also keeps its data version and the properties of newer versions.
 */
public class PortableObjectSerializer
        implements PofSerializer<PortableObject>
    {
    // ----- PofSerializer interface ----------------------------------------

    @Override
    public void serialize(PofWriter out, PortableObject o)
            throws IOException
        {
        if (o instanceof Evolvable)
            {
            Evolvable evolvable = (Evolvable) o;
            out.setVersionId(Math.max(evolvable.getImplVersion(), evolvable.getDataVersion()));
            o.writeExternal(out);
            out.writeRemainder(evolvable.getFutureData());
            }
        else
            {
            o.writeExternal(out);
            out.writeRemainder(null);
            }
        }

    @Override
    public PortableObject deserialize(PofReader in)
            throws IOException
        {
        Class          clz = in.getPofContext().getClass(in.getUserTypeId());
        PortableObject o;
        try
            {
            Constructor ctor = clz.getDeclaredConstructor();
            ctor.setAccessible(true);
            o = (PortableObject) ctor.newInstance();
            }
        catch (ReflectiveOperationException | RuntimeException e)
            {
            throw new IOException("cannot instantiate POF user type " + in.getUserTypeId()
                    + " (" + clz.getName() + ") by its no-argument constructor", e);
            }

        // Unlike the library's PortableObjectSerializer, which registers the new object's identity
        // with the reader before reading its properties, this stub reads the properties without
        // registering it.
        if (o instanceof Evolvable)
            {
            Evolvable evolvable = (Evolvable) o;
            evolvable.setDataVersion(in.getVersionId());
            o.readExternal(in);
            evolvable.setFutureData(in.readRemainder());
            }
        else
            {
            o.readExternal(in);
            in.readRemainder();
            }
        return o;
        }
    }
