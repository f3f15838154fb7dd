/*
 * Stand-in for the grid's core: com.tangosol.run.xml.SimpleElement, the
 * plain XmlElement that XmlHelper builds.
 */
package com.tangosol.run.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * An XmlElement holding its name, text and children.
 */
public class SimpleElement
        implements XmlElement
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an element without text or children.
     *
     * @param sName  the element name
     */
    public SimpleElement(String sName)
        {
        f_sName = sName;
        }

    // ----- XmlElement interface -------------------------------------------

    @Override
    public String getName()
        {
        return f_sName;
        }

    @Override
    public String getString()
        {
        return m_sValue;
        }

    @Override
    public XmlElement getElement(String sName)
        {
        for (XmlElement xml : f_listChildren)
            {
            if (xml.getName().equals(sName))
                {
                return xml;
                }
            }
        return null;
        }

    /**
     * Return the children; the list may be changed to add children.
     *
     * @return the children
     */
    @Override
    public List<XmlElement> getElementList()
        {
        return f_listChildren;
        }

    // ----- SimpleElement methods ------------------------------------------

    /**
     * Set the text of the element.
     *
     * @param sValue  the text (trimmed; null is "")
     */
    public void setString(String sValue)
        {
        m_sValue = sValue == null ? "" : sValue.trim();
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public String toString()
        {
        StringBuilder sb = new StringBuilder("<").append(f_sName).append('>').append(m_sValue);
        for (XmlElement xml : f_listChildren)
            {
            sb.append(xml);
            }
        return sb.append("</").append(f_sName).append('>').toString();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The element name.
     */
    private final String f_sName;

    /**
     * The text, trimmed.
     */
    private String m_sValue = "";

    /**
     * The child elements.
     */
    private final List<XmlElement> f_listChildren = new ArrayList<>();
    }
