/*
 * Stand-in for the grid's core: com.tangosol.run.xml.XmlElement, an element
 * of an XML configuration. The project's code only passes it along.
 */
package com.tangosol.run.xml;

/**
 * An element of an XML configuration.
 */
public interface XmlElement
    {
    }
