package com.ralnoro.dpro.formatter;

import com.ralnoro.dpro.results.InvalidResultFileException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds its content in its own private Document. Content moves in and out only as deep copies made
 * with importNode.
 */
public class XmlFormatterWritable implements FormatterWritable {
    private String rootElemName;
    private Document doc;
    private boolean writeRootNode;

    /**
     * Creates an empty formatter writeable. Empty w/o a top-level node.
     *
     * @param rootElemName the name for the
     *                     top-level node of this writeable.
     *
     * @throws ParserConfigurationException
     *          ParserConfigurationException is thrown
     */
    public XmlFormatterWritable(String rootElemName) throws ParserConfigurationException {
        this(rootElemName, null);
    }

    /**
     * Creates a FormatterWriteable from the passed node.
     *
     * @param rootElemName the name for the
     *                     top-level node of this writeable.
     * @param root         the node to be copied in as the top-level node.
     *                     If null, no node is added.
     * @throws ParserConfigurationException
     *          ParserConfigurationException is thrown
     */

    public XmlFormatterWritable(String rootElemName, Element root) throws ParserConfigurationException {
        this.rootElemName = rootElemName;
        // Each instance owns a separate Document, so nodes from other documents must be imported
        // before they can be attached.
        doc = createDocument();
        if (root != null) {
            // Deep copy: later changes to the caller's element do not affect this writable.
            Node clone = doc.importNode(root, true);
            setRoot(doc, clone);
        }
        // Runs from the constructor, after any root is set. A subclass override therefore runs
        // before the subclass's own field initializers.
        initialize();
    }

    /**
     * Gets a new DOM Document to work with.
     *
     * @return the Document
     * @throws ParserConfigurationException ParserConfigurationException is thrown
     */
    private Document createDocument() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();
        return doc;
    }

    /**
     * Returns the root element name that was passed to the constructor.
     *
     * @return the root element name
     * @see FormatterWriter#getXML getXML
     */
    public String getRootElementName() {
        return rootElemName;
    }

    public boolean getWriteRootNode() {
        return writeRootNode;
    }

    protected void initialize() {
        // The default WriteRootNode flag is true; derived classes
        // can override this.
        setWriteRootNode(true);
    }


    public void read(Document doc, Element root) throws InvalidResultFileException {
        // The doc argument is unused. The element is copied into this writable's document and
        // replaces any existing root.
        Node clone = this.doc.importNode(root, true);
        setRoot(this.doc, clone);
    }


    /**
     * Sets the root node into the given doc, replacing any
     * existing root node.
     *
     * @param doc     the Doc to put the root node in
     * @param newRoot the New root node
     */
    private void setRoot(Document doc, Node newRoot) {
        // A Document may hold only one element child, so an existing root must be replaced rather
        // than appended to.
        Element old = doc.getDocumentElement();
        if (old == null) {
            doc.appendChild(newRoot);
        } else {
            doc.replaceChild(newRoot, old);
        }
    }

    /**
     * Sets the flag that indicates if the FormatterWriteable
     * should write out its root element (true), or just its
     * children (false).
     *
     * @param writeRootNode flag that controls whether or not
     *                      the FormatterWriteable should write out its root element (true)
     */
    public void setWriteRootNode(boolean writeRootNode) {
        this.writeRootNode = writeRootNode;
    }

    /**
     * Requires a root element, given either to the constructor or to read(). Nodes are imported
     * into the target doc because they cannot be shared across documents.
     */
    public void write(Document doc, Element parent) {
        if (getWriteRootNode()) {
            // copy the full document over
            Node clone = doc.importNode(this.doc.getDocumentElement(), true);
            parent.appendChild(clone);
        } else {
            // just copy the children over
            NodeList childNodes = this.doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                Node clone = doc.importNode(child, true);
                parent.appendChild(clone);
            }
        }
    }
}
