/*
 * Stand-in for the grid's core: com.tangosol.coherence.Component, the base
 * of the generated service components: a parent, named children and
 * the child classes that can be made by name.
 */
package com.tangosol.coherence;

import com.tangosol.net.CacheFactory;
import com.tangosol.util.Base;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A component: a node in a tree of components, constructed in two steps
 * (the constructor, then __init() when fInit is true).
 */
public abstract class Component
    {
    /**
     * Construct the component.
     *
     * @param sName       the component name (the stand-in does not keep it)
     * @param compParent  the parent component, or null
     * @param fInit       true to initialize the component now
     */
    public Component(String sName, Component compParent, boolean fInit)
        {
        m_compParent = compParent;
        if (fInit)
            {
            __init();
            }
        }

    /**
     * Initialize the component's state; subclasses set their properties
     * and add their children.
     */
    public void __init()
        {
        __initPrivate();
        set_Constructed(true);
        }

    /**
     * Initialize the component's private state.
     */
    protected void __initPrivate()
        {
        }

    /**
     * Return the parent component.
     *
     * @return the parent, or null
     */
    public Component get_Parent()
        {
        return m_compParent;
        }

    /**
     * Mark the construction complete; the stand-in's components do not ask.
     *
     * @param fConstructed  true once constructed
     */
    public void set_Constructed(boolean fConstructed)
        {
        }

    /**
     * Add a child under the name.
     *
     * @param child  the child
     * @param sName  the name
     */
    public void _addChild(Component child, String sName)
        {
        child.m_compParent = this;
        f_mapChildren.put(sName, child);
        }

    /**
     * Return the child of the name.
     *
     * @param sName  the name
     *
     * @return the child, or null
     */
    public Component _findChild(String sName)
        {
        return f_mapChildren.get(sName);
        }

    /**
     * Make a new instance of the child class registered under the name (see
     * get_ChildClasses), with this component as its parent.
     *
     * @param sName  the child class name
     *
     * @return the new child, or null if no class is registered
     */
    public Component _newChild(String sName)
        {
        Class clz = (Class) get_ChildClasses().get(sName);
        if (clz == null)
            {
            return null;
            }
        try
            {
            return (Component) clz.getConstructor(String.class, Component.class, boolean.class)
                    .newInstance(sName, this, true);
            }
        catch (ReflectiveOperationException e)
            {
            throw Base.ensureRuntimeException(e, "Cannot make child " + sName);
            }
        }

    /**
     * Return the child classes of the component by name.
     *
     * @return the child classes
     */
    protected Map get_ChildClasses()
        {
        return Collections.emptyMap();
        }

    /**
     * Log the message at the level.
     *
     * @param sMsg    the message
     * @param nLevel  the level
     */
    public void _trace(String sMsg, int nLevel)
        {
        CacheFactory.log(sMsg, nLevel);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The parent.
     */
    private Component m_compParent;

    /**
     * The children by name.
     */
    private final Map<String, Component> f_mapChildren = new LinkedHashMap<>();
    }
