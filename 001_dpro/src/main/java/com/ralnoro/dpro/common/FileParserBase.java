/*
 * Gives subclasses helpers that read values out of DOM elements. One looks up a required attribute
 * and turns a missing one into an IOException. One joins a node's direct text. Two others collect
 * an element's arg children into a list and its var children into a caller-supplied map. The
 * env-vars helper also returns the element's required append flag.
 */
package com.ralnoro.dpro.common;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>FileParser</code> classes can subclass this class to get some base functionality.
 */
public abstract class FileParserBase {

    /**
     * These element and attribute names are compared with equals, so matching is case-sensitive.
     */
    private static final String APPEND = "append";

    private static final String ARG = "arg";

    protected static final String NAME = "name";

    private static final String VAR = "var";

    /*----------------------------------------------------------------------------------------%
     |                                    Constructors                                         |
     %----------------------------------------------------------------------------------------*/

    /**
     * Constructs a new <code>FileParserBase</code> instance.
     */
    public FileParserBase() {
        super();
    }

    /*----------------------------------------------------------------------------------------%
     |                                         Helpers                                         |
     %----------------------------------------------------------------------------------------*/

    /**
     * Returns the value of a required attribute, throwing an IOException if it is missing.
     */
    protected String getAttributeValue(String nodeName, NamedNodeMap attributes, String name)
                    throws IOException {
        // A present but empty attribute returns its empty value; only absence throws, for example
        // a var element with no name attribute.
        String value;
        Node node = attributes.getNamedItem(name);
        if (node == null) {
            String desc = "XML error: Element \"" + nodeName + "\" is missing required attribute "
                          + "\"" + name + "\"";
            desc = MessageFormat.format(desc, new Object[] {nodeName, name});
            throw new IOException(desc);
        }
        value = node.getNodeValue();
        return value;
    }

    /**
     * Joins only direct TEXT and CDATA children in document order; text inside nested elements is
     * ignored. Returns null when there are none, so an empty arg element gives null, while text
     * "a" followed by a CDATA section "b" gives "ab".
     */
    protected static String getChildText(Node node) {
        String text = null;

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node temp = children.item(i);
            short type = temp.getNodeType();
            if ((type == Node.TEXT_NODE) || (type == Node.CDATA_SECTION_NODE)) {
                if (text == null) {
                    text = temp.getNodeValue();
                } else {
                    text += temp.getNodeValue();
                }
            }
        }

        return text;
    }

    /**
     * Returns null rather than an empty list when no arg child exists. Only direct children named
     * arg count; whitespace text and comment nodes are skipped. An empty arg adds a null entry.
     */
    protected List handleArgsNode(Node node) throws IOException {
        List argList = null;

        // Iterate over children, looking for arg nodes
        NodeList childNodes = node.getChildNodes();
        int childCount = (childNodes == null) ? 0 : childNodes.getLength();
        for (int i = 0; i < childCount; i++) {
            Node child = childNodes.item(i);
            String childName = child.getNodeName();

            if (ARG.equals(childName)) {
                // Found an arg
                String arg = getChildText(child);
                if (argList == null) {
                    argList = new ArrayList(1);
                }
                argList.add(arg);
            }
        }

        return argList;
    }

    protected boolean handleEnvVarsNode(Node node, Map envVars) throws IOException {
        boolean append = false;

        // Extract the append attribute
        NamedNodeMap attributes = node.getAttributes();
        // The append attribute is required, so a missing one throws before any var is read and
        // leaves the map untouched. parseBoolean yields true only for "true" in any case; any
        // other value gives false.
        String temp = getAttributeValue(node.getNodeName(), attributes, APPEND);
        append = Boolean.parseBoolean(temp);

        // Iterate over children, looking for "var" child elements
        NodeList childNodes = node.getChildNodes();
        int childCount = (childNodes == null) ? 0 : childNodes.getLength();
        for (int i = 0; i < childCount; i++) {
            Node child = childNodes.item(i);
            String childName = child.getNodeName();

            if (VAR.equals(childName)) {
                // Found an env variable

                // Get the name of the environment variable
                attributes = child.getAttributes();
                // A var without a name throws here, leaving any earlier vars already in the
                // caller's map.
                String name = getAttributeValue(childName, attributes, NAME);

                // Now get the child text of the environment variable node -- this is the value
                String value = getChildText(child);

                // The value is null for a var with no text, and a repeated name overwrites the
                // earlier value.
                envVars.put(name, value);
            }
        }

        return append;
    }
}
