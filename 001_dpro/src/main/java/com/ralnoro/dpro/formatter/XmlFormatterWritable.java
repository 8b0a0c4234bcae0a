/*
 * Keeps a private DOM document whose single root element holds a copy of some XML, and copies that
 * element into other documents on request. The constructor or read replaces that root with a deep
 * copy imported from a source element, so later changes to the source do not show here. write
 * imports again into the target document, because a node cannot be appended to a different
 * document. The writeRootNode flag, true after construction, chooses between copying the root
 * element itself or only its children.
 */
package com.ralnoro.dpro.formatter;

import com.ralnoro.dpro.results.InvalidResultFileException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlFormatterWritable
  implements FormatterWritable
{
  private String rootElemName;
  private Document doc;
  private boolean writeRootNode;


  public XmlFormatterWritable (String rootElemName)
    throws ParserConfigurationException
  {
    this( rootElemName, null );
  }


  public XmlFormatterWritable (String rootElemName, Element root)
    throws ParserConfigurationException
  {
    this.rootElemName = rootElemName;
    doc = createDocument();
    // Without a given root, start from an empty element with the root name.
    Node clone = (root == null) ? doc.createElement( rootElemName ) : doc.importNode( root, true );
    setRoot( doc, clone );
    // initialize runs last and is protected so subclasses can replace it; here it sets
    // writeRootNode to true.
    initialize();
  }


  private Document createDocument()
    throws ParserConfigurationException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.newDocument();
    return doc;
  }


  public String getRootElementName()
  {
    return rootElemName;
  }


  public boolean getWriteRootNode()
  {
    return writeRootNode;
  }


  protected void initialize()
  {
    setWriteRootNode( true );
  }


  public void read (Document doc, Element root)
    throws InvalidResultFileException
  {
    // Replaces the current root with a deep copy of root, imported into this object's own
    // document.
    Node clone = this.doc.importNode( root, true );
    setRoot( this.doc, clone );
  }


  private void setRoot (Document doc, Node newRoot)
  {
    // A fresh document has no element, so the first call appends and later calls swap, keeping
    // exactly one root.
    Element old = doc.getDocumentElement();
    if (old == null)
    {
      doc.appendChild( newRoot );
    }
    else
    {
      doc.replaceChild( newRoot, old );
    }
  }


  public void setWriteRootNode (boolean writeRootNode)
  {
    this.writeRootNode = writeRootNode;
  }


  public void write (Document doc, Element parent)
  {
    if (getWriteRootNode())
    {
      Node clone = doc.importNode( this.doc.getDocumentElement(), true );
      parent.appendChild( clone );
    }
    else
    {
      // With the flag false, each child node (elements, text, comments) is copied in order under
      // parent and the wrapper is dropped; for example, a root <r><a/><b/></r> puts <a/><b/> under
      // parent.
      NodeList childNodes = this.doc.getDocumentElement().getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++)
      {
        Node child = childNodes.item( i );
        Node clone = doc.importNode( child, true );
        parent.appendChild( clone );
      }
    }
  }
}
