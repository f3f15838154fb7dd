/*
 * Stand-in for the grid's core: com.tangosol.io.pof.PofContext, the
 * Serializer that knows the POF user types (id, class, PofSerializer).
 */
package com.tangosol.io.pof;

import com.tangosol.io.Serializer;

/**
 * A Serializer with a registry of POF user types.
 */
public interface PofContext
        extends Serializer
    {
    /**
     * Return the PofSerializer of the user type.
     *
     * @param nTypeId  the type id
     *
     * @return the PofSerializer
     *
     * @throws IllegalArgumentException  if the type id is unknown
     */
    public PofSerializer getPofSerializer(int nTypeId);

    /**
     * Return the user type id of the object.
     *
     * @param o  the object
     *
     * @return the type id
     *
     * @throws IllegalArgumentException  if the object is not of a user type
     */
    public int getUserTypeIdentifier(Object o);

    /**
     * Return the user type id of the class.
     *
     * @param clz  the class
     *
     * @return the type id
     *
     * @throws IllegalArgumentException  if the class is not a user type
     */
    public int getUserTypeIdentifier(Class clz);

    /**
     * Return the user type id of the class of the name.
     *
     * @param sClass  the class name
     *
     * @return the type id
     *
     * @throws IllegalArgumentException  if the class is not a user type
     */
    public int getUserTypeIdentifier(String sClass);

    /**
     * Return the class name of the user type.
     *
     * @param nTypeId  the type id
     *
     * @return the class name
     *
     * @throws IllegalArgumentException  if the type id is unknown
     */
    public String getClassName(int nTypeId);

    /**
     * Return the class of the user type.
     *
     * @param nTypeId  the type id
     *
     * @return the class
     *
     * @throws IllegalArgumentException  if the type id is unknown
     */
    public Class getClass(int nTypeId);

    /**
     * Return true if the object is of a user type.
     *
     * @param o  the object
     *
     * @return true if it is
     */
    public boolean isUserType(Object o);

    /**
     * Return true if the class is a user type.
     *
     * @param clz  the class
     *
     * @return true if it is
     */
    public boolean isUserType(Class clz);

    /**
     * Return true if the class of the name is a user type.
     *
     * @param sClass  the class name
     *
     * @return true if it is
     */
    public boolean isUserType(String sClass);

    /**
     * Return true if date and time values are read as java.time types.
     *
     * @return the configured preference
     */
    public boolean isPreferJavaTime();
    }
