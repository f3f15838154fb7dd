/*
 * Stand-in for the grid's core: com.tangosol.io.pof.ConfigurablePofContext,
 * a PofContext whose user types come from a POF configuration, e.g.
 *     <pof-config>
 *       <user-type-list>
 *         <user-type>
 *           <type-id>430</type-id>
 *           <class-name>com.example.Foo</class-name>
 *           <serializer><class-name>...</class-name></serializer>  (optional)
 *         </user-type>
 *       </user-type-list>
 *       <prefer-java-time>false</prefer-java-time>               (optional)
 *     </pof-config>
 * A user type without a serializer must be a PortableObject. The POF form
 * is this stand-in's own (see PofBufferWriter).
 */
package com.tangosol.io.pof;

import com.tangosol.io.ClassLoaderAware;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.run.xml.XmlElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes objects as POF, with the user types of a POF configuration.
 */
public class ConfigurablePofContext
        implements PofContext, ClassLoaderAware
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct the context of the user types the configuration lists,
     * loading their classes through the thread's context ClassLoader.
     *
     * @param xmlConfig  the pof-config element
     *
     * @throws IllegalArgumentException  if the configuration is invalid or
     *                                   names a class that cannot be loaded
     */
    public ConfigurablePofContext(XmlElement xmlConfig)
        {
        f_xmlConfig = xmlConfig;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        setContextClassLoader(loader == null ? ConfigurablePofContext.class.getClassLoader() : loader);
        }

    // ----- Serializer interface -------------------------------------------

    @Override
    public void serialize(WriteBuffer.BufferOutput out, Object o)
            throws IOException
        {
        PofBufferWriter.writeValue(out, this, o);
        }

    @Override
    public Object deserialize(ReadBuffer.BufferInput in)
            throws IOException
        {
        return PofBufferReader.readValue(in, this);
        }

    // ----- PofContext interface -------------------------------------------

    @Override
    public PofSerializer getPofSerializer(int nTypeId)
        {
        return ensureType(nTypeId).f_serializer;
        }

    @Override
    public int getUserTypeIdentifier(Object o)
        {
        if (o == null)
            {
            throw new IllegalArgumentException("null has no POF user type");
            }
        return getUserTypeIdentifier(o.getClass());
        }

    @Override
    public int getUserTypeIdentifier(Class clz)
        {
        Integer nTypeId = findTypeId(clz);
        if (nTypeId == null)
            {
            throw new IllegalArgumentException("unknown POF user type: " + clz.getName());
            }
        return nTypeId;
        }

    @Override
    public int getUserTypeIdentifier(String sClass)
        {
        Integer nTypeId = m_mapIdByName.get(sClass);
        if (nTypeId == null)
            {
            throw new IllegalArgumentException("unknown POF user type: " + sClass);
            }
        return nTypeId;
        }

    @Override
    public String getClassName(int nTypeId)
        {
        return ensureType(nTypeId).f_clz.getName();
        }

    @Override
    public Class getClass(int nTypeId)
        {
        return ensureType(nTypeId).f_clz;
        }

    @Override
    public boolean isUserType(Object o)
        {
        return o != null && isUserType(o.getClass());
        }

    @Override
    public boolean isUserType(Class clz)
        {
        return findTypeId(clz) != null;
        }

    @Override
    public boolean isUserType(String sClass)
        {
        return m_mapIdByName.containsKey(sClass);
        }

    @Override
    public boolean isPreferJavaTime()
        {
        return m_fPreferJavaTime;
        }

    // ----- ClassLoaderAware interface -------------------------------------

    @Override
    public ClassLoader getContextClassLoader()
        {
        return m_loader;
        }

    /**
     * Set the ClassLoader and load the configured classes through it.
     *
     * @param loader  the ClassLoader
     *
     * @throws IllegalArgumentException  if the configuration is invalid or
     *                                   names a class the loader cannot load
     */
    @Override
    public void setContextClassLoader(ClassLoader loader)
        {
        Map<Integer, UserType> mapType     = new HashMap<>();
        Map<Class, Integer>    mapId       = new HashMap<>();
        Map<String, Integer>   mapIdByName = new HashMap<>();

        XmlElement xmlRoot = f_xmlConfig;
        if (xmlRoot == null || !"pof-config".equals(xmlRoot.getName()))
            {
            throw new IllegalArgumentException("not a POF configuration: "
                    + (xmlRoot == null ? null : xmlRoot.getName()));
            }

        XmlElement xmlList = xmlRoot.getElement("user-type-list");
        if (xmlList != null)
            {
            for (XmlElement xmlType : xmlList.getElementList())
                {
                if (!"user-type".equals(xmlType.getName()))
                    {
                    throw new IllegalArgumentException("unexpected element in user-type-list: " + xmlType.getName());
                    }
                UserType type = loadUserType(xmlType, loader);
                int      nId  = type.f_nTypeId;
                if (mapType.containsKey(nId))
                    {
                    throw new IllegalArgumentException("POF type id " + nId + " is configured twice");
                    }
                if (mapId.containsKey(type.f_clz))
                    {
                    throw new IllegalArgumentException("class " + type.f_clz.getName() + " is configured twice");
                    }
                mapType.put(nId, type);
                mapId.put(type.f_clz, nId);
                mapIdByName.put(type.f_clz.getName(), nId);
                }
            }

        XmlElement xmlJavaTime = xmlRoot.getElement("prefer-java-time");

        m_loader          = loader;
        m_mapType         = mapType;
        m_mapId           = mapId;
        m_mapIdByName     = mapIdByName;
        m_fPreferJavaTime = xmlJavaTime != null && Boolean.parseBoolean(xmlJavaTime.getString());
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Read a user-type element.
     *
     * @param xmlType  the user-type element
     * @param loader   the ClassLoader of its classes
     *
     * @return the user type
     */
    private static UserType loadUserType(XmlElement xmlType, ClassLoader loader)
        {
        XmlElement xmlId    = xmlType.getElement("type-id");
        XmlElement xmlClass = xmlType.getElement("class-name");
        if (xmlId == null || xmlClass == null)
            {
            throw new IllegalArgumentException("a user-type needs a type-id and a class-name: " + xmlType);
            }

        int nTypeId;
        try
            {
            nTypeId = Integer.parseInt(xmlId.getString());
            }
        catch (NumberFormatException e)
            {
            throw new IllegalArgumentException("invalid POF type-id: " + xmlId.getString());
            }
        if (nTypeId < 0)
            {
            throw new IllegalArgumentException("negative POF type-id: " + nTypeId);
            }

        Class clz = loadClass(xmlClass.getString(), loader);

        PofSerializer serializer;
        XmlElement    xmlSerializer = xmlType.getElement("serializer");
        if (xmlSerializer == null)
            {
            if (!PortableObject.class.isAssignableFrom(clz))
                {
                throw new IllegalArgumentException("POF user type " + nTypeId + " (" + clz.getName()
                        + ") is not a PortableObject and names no serializer");
                }
            serializer = new PortableObjectSerializer();
            }
        else
            {
            XmlElement xmlSerClass = xmlSerializer.getElement("class-name");
            if (xmlSerClass == null)
                {
                throw new IllegalArgumentException("the serializer of POF user type " + nTypeId + " needs a class-name");
                }
            Class clzSer = loadClass(xmlSerClass.getString(), loader);
            try
                {
                serializer = (PofSerializer) clzSer.getDeclaredConstructor().newInstance();
                }
            catch (ReflectiveOperationException | ClassCastException e)
                {
                throw new IllegalArgumentException("cannot make the PofSerializer " + clzSer.getName()
                        + " of POF user type " + nTypeId + ": " + e, e);
                }
            }

        return new UserType(nTypeId, clz, serializer);
        }

    /**
     * Load a class by its name.
     *
     * @param sClass  the class name
     * @param loader  the ClassLoader
     *
     * @return the class
     */
    private static Class loadClass(String sClass, ClassLoader loader)
        {
        try
            {
            return Class.forName(sClass, false, loader);
            }
        catch (ClassNotFoundException | LinkageError e)
            {
            throw new IllegalArgumentException("cannot load the class " + sClass + " of the POF configuration", e);
            }
        }

    /**
     * Return the user type of the id.
     *
     * @param nTypeId  the type id
     *
     * @return the user type
     *
     * @throws IllegalArgumentException  if the type id is unknown
     */
    private UserType ensureType(int nTypeId)
        {
        UserType type = m_mapType.get(nTypeId);
        if (type == null)
            {
            throw new IllegalArgumentException("unknown POF user type id: " + nTypeId);
            }
        return type;
        }

    /**
     * Return the type id of the class: the class's own; for the constant of
     * an enum with a body, its enum's; for a Throwable, that of its nearest
     * configured superclass.
     *
     * @param clz  the class
     *
     * @return the type id, or null if the class is not a user type
     */
    private Integer findTypeId(Class clz)
        {
        Integer nTypeId = m_mapId.get(clz);
        if (nTypeId == null)
            {
            Class clzSuper = clz.getSuperclass();
            if (clzSuper != null && clzSuper.isEnum())
                {
                nTypeId = m_mapId.get(clzSuper);
                }
            else if (Throwable.class.isAssignableFrom(clz))
                {
                for (; nTypeId == null && clzSuper != null; clzSuper = clzSuper.getSuperclass())
                    {
                    nTypeId = m_mapId.get(clzSuper);
                    }
                }
            }
        return nTypeId;
        }

    // ----- inner class: UserType ------------------------------------------

    /**
     * A configured user type.
     */
    private static class UserType
        {
        /**
         * Construct the user type.
         *
         * @param nTypeId     the type id
         * @param clz         the class
         * @param serializer  the PofSerializer
         */
        UserType(int nTypeId, Class clz, PofSerializer serializer)
            {
            f_nTypeId    = nTypeId;
            f_clz        = clz;
            f_serializer = serializer;
            }

        /**
         * The type id.
         */
        final int f_nTypeId;

        /**
         * The class.
         */
        final Class f_clz;

        /**
         * The PofSerializer.
         */
        final PofSerializer f_serializer;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The pof-config element.
     */
    private final XmlElement f_xmlConfig;

    /**
     * The ClassLoader of the configured classes.
     */
    private volatile ClassLoader m_loader;

    /**
     * The user types by type id.
     */
    private volatile Map<Integer, UserType> m_mapType;

    /**
     * The type ids by class.
     */
    private volatile Map<Class, Integer> m_mapId;

    /**
     * The type ids by class name.
     */
    private volatile Map<String, Integer> m_mapIdByName;

    /**
     * The prefer-java-time setting.
     */
    private volatile boolean m_fPreferJavaTime;
    }
