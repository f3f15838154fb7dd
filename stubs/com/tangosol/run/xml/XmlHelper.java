/*
 * Stand-in for the grid's core: com.tangosol.run.xml.XmlHelper, which loads
 * XML configurations (here with the JDK's DOM parser).
 */
package com.tangosol.run.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Loads XML documents into XmlElements.
 */
public abstract class XmlHelper
    {
    /**
     * Load an XML document from the file of the name, or else from the
     * resource of the name on the thread's context ClassLoader.
     *
     * @param sName   the file or resource name
     * @param sDescr  what the document is (for messages)
     *
     * @return the root element
     *
     * @throws RuntimeException  if there is no such file or resource, or it
     *                           is not well-formed XML
     */
    public static XmlElement loadFileOrResource(String sName, String sDescr)
        {
        try
            {
            File file = new File(sName);
            if (file.isFile())
                {
                try (InputStream in = new FileInputStream(file))
                    {
                    return parse(in, sName, sDescr);
                    }
                }

            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null)
                {
                loader = XmlHelper.class.getClassLoader();
                }
            URL url = loader.getResource(sName);
            if (url == null)
                {
                throw new IllegalArgumentException("the " + sDescr + " \"" + sName
                        + "\" is neither a file nor a resource");
                }
            try (InputStream in = url.openStream())
                {
                return parse(in, url.toString(), sDescr);
                }
            }
        catch (IOException e)
            {
            throw new IllegalArgumentException("cannot read the " + sDescr + " \"" + sName + "\": " + e, e);
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Parse an XML document.
     *
     * @param in         the document
     * @param sLocation  where it comes from (for messages)
     * @param sDescr     what the document is (for messages)
     *
     * @return the root element
     */
    private static XmlElement parse(InputStream in, String sLocation, String sDescr)
        {
        try
            {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            // With this feature set, a document that has a DOCTYPE declaration fails to parse in
            // this stub. The grid's own parser accepts one and keeps its DTD name and URI on the
            // document.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return toXmlElement(builder.parse(in).getDocumentElement());
            }
        catch (Exception e)
            {
            throw new IllegalArgumentException("the " + sDescr + " " + sLocation + " is not valid XML: " + e, e);
            }
        }

    /**
     * Copy a DOM element into a SimpleElement.
     *
     * @param element  the DOM element
     *
     * @return the SimpleElement
     */
    private static SimpleElement toXmlElement(Element element)
        {
        String sName = element.getTagName();
        int    ofColon = sName.indexOf(':');

        SimpleElement xml    = new SimpleElement(ofColon < 0 ? sName : sName.substring(ofColon + 1));
        StringBuilder sbText = new StringBuilder();
        NodeList      list   = element.getChildNodes();
        for (int i = 0, c = list.getLength(); i < c; i++)
            {
            Node node = list.item(i);
            switch (node.getNodeType())
                {
                case Node.ELEMENT_NODE:
                    xml.getElementList().add(toXmlElement((Element) node));
                    break;

                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    sbText.append(node.getNodeValue());
                    break;

                default:
                    // comments and processing instructions
                    break;
                }
            }
        xml.setString(sbText.toString());
        return xml;
        }
    }
