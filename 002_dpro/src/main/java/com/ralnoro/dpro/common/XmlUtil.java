package com.ralnoro.dpro.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Helper methods for reading and writing W3C DOM elements.
 */
public final class XmlUtil
{
	/**
	 * Constructor is private. All methods are static.
	 */
	private XmlUtil()
	{
		// Do nothing
	}

	/**
	 * Concatenates the text of all direct text children (including CDATA sections) of the element.
	 * 
	 * @param elem the element whose text is returned
	 * 
	 * @return the text, or null if the element has no text children.
	 */
	public static String getAllChildText(Element elem)
	{
		String text = null;

		NodeList childNodes = elem.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node child = childNodes.item(i);

			if (child instanceof Text)
			{
				text = (text == null) ? (child.getNodeValue()) : (text + child.getNodeValue());
			}
		}

		return text;
	}

	/**
	 * Creates an element with the specified tag, holding the text as a CDATA section, and appends it to the parent.
	 * 
	 * @param doc the document that creates the element
	 * @param parent the element the new element is appended to
	 * @param tag the tag of the new element
	 * @param text the text content of the new element; if null, the element is left empty
	 */
	public static void addTagWithTextContent(Document doc, Element parent, String tag, String text)
	{
		Element elem = doc.createElement(tag);
		if (text != null)
		{
			elem.appendChild(doc.createCDATASection(text));
		}
		parent.appendChild(elem);
	}
}
