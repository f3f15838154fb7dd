/*
 * Provides a PofContext for federation whose every method forwards to one ConfigurablePofContext,
 * built in the constructor from the coherence-federation-pof-config.xml resource. The public
 * static INSTANCE is created when the class initializes, so that file is loaded once and shared by
 * all users of INSTANCE. The constructor is protected, so other instances come only from
 * subclasses. Type ids, serializers and class names all come from that one loaded configuration.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.io.ClassLoaderAware;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.io.pof.ConfigurablePofContext;
import com.tangosol.io.pof.PofContext;
import com.tangosol.io.pof.PofSerializer;
import com.tangosol.run.xml.XmlHelper;

import java.io.IOException;

/**
 * Coherence Federation POF context.
 */
public class FederationPofContext
        implements PofContext
    {
    // ----- constructors --------------------------------------------------

    /**
     * Constructor for the singleton.
     */
    protected FederationPofContext()
        {
        // load up the default POF context for Federation
        f_context = new ConfigurablePofContext(XmlHelper.loadFileOrResource("coherence-federation-pof-config.xml", "pof config"));
        }


    // ----- PofContext interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public PofSerializer getPofSerializer(int i)
        {
        // The serializer returned is the one the federation configuration registers for type id i.
        return f_context.getPofSerializer(i);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUserTypeIdentifier(Object o)
        {
        // This overload and the next two look up the same registered user type id, starting from
        // an instance, a class or a class name.
        return f_context.getUserTypeIdentifier(o);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUserTypeIdentifier(Class clz)
        {
        return f_context.getUserTypeIdentifier(clz);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUserTypeIdentifier(String sClass)
        {
        return f_context.getUserTypeIdentifier(sClass);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassName(int i)
        {
        return f_context.getClassName(i);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class getClass(int i)
        {
        return f_context.getClass(i);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserType(Object o)
        {
        // As with the identifier lookups, the answer depends only on whether the federation
        // configuration registers the type.
        return f_context.isUserType(o);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserType(Class clz)
        {
        return f_context.isUserType(clz);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserType(String sClass)
        {
        return f_context.isUserType(sClass);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPreferJavaTime()
        {
        return f_context.isPreferJavaTime();
        }

    @Override
    public void serialize(WriteBuffer.BufferOutput bufferOutput, Object o) throws IOException
        {
        // Writing and reading go through the same delegate, so a value serialized here is read
        // back by deserialize with the same type ids.
        f_context.serialize(bufferOutput, o);
        }

    @Override
    public Object deserialize(ReadBuffer.BufferInput bufferInput) throws IOException
        {
        return f_context.deserialize(bufferInput);
        }

    /**
     * Return the context {@link ClassLoader} of the underlying POF context.
     *
     * @return the context {@link ClassLoader}
     */
    public ClassLoader getContextClassLoader()
        {
        // The cast holds because f_context is created as a ConfigurablePofContext, which
        // implements ClassLoaderAware.
        return ((ClassLoaderAware) f_context).getContextClassLoader();
        }


    // ----- data members --------------------------------------------------

    /**
     * The singleton instance.
     */
    public static final FederationPofContext INSTANCE = new FederationPofContext();

    /**
     * The {@link PofContext} that this implementation delegates to.
     */
    private final PofContext f_context;
    }
