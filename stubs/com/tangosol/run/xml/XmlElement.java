/*
 * Stand-in for the grid's core: com.tangosol.run.xml.XmlElement, an element
 * of an XML configuration. Only the members this project's code calls.
 */
package com.tangosol.run.xml;

import java.util.List;

/**
 * An element of an XML configuration: a name, a text value and child
 * elements.
 */
public interface XmlElement
    {
    /**
     * Return the element name (without a namespace prefix).
     *
     * @return the name
     */
    public String getName();

    /**
     * Return the text of the element, trimmed.
     *
     * @return the text, or "" if there is none
     */
    public String getString();

    /**
     * Return the first child element of the name.
     *
     * @param sName  the child name
     *
     * @return the child, or null if there is none
     */
    public XmlElement getElement(String sName);

    /**
     * Return the child elements, in document order.
     *
     * @return the list of children
     */
    public List<XmlElement> getElementList();
    }
