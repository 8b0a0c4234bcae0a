/*
 * Persists the results of one service invocation as an XML document and rebuilds them from it.
 * write builds a DOM tree under a ServiceResults root with one child element per field, holds leaf
 * values in CDATA sections, emits output directories and files through addFileCollection, and
 * serializes the tree indented in UTF-8. read parses such a file and walks only the root's direct
 * children, matching each element by name so their order does not matter. It collects values into
 * locals and builds a ServiceResultsImpl at the end. getElementText and getElementAttribute turn
 * absent content into null for both paths. The class keeps no state between calls.
 */
package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirListImpl;
import com.ralnoro.dpro.common.FileCollection;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Implements interface <code>ServiceResultsLogger</code> for reading and writing results of a service invocation in an XML file.
 */
class ServiceResultsLoggerImpl implements ServiceResultsLogger
{
	/**
	 * Used both to encode the bytes in write and to set the input encoding in read, so a file is
	 * read back with the charset it was written in.
	 */
	private static final String	LOG_XML_CHARSET			= "UTF-8";

	// elements
	private static final String	COMMAND					= "command";
	private static final String	COMMAND_EXECUTED		= "commandExecuted";
	private static final String	CONTAINER_ID			= "containerID";
	private static final String	DEFAULT_TIMEOUT			= "defaultTimeout";
	private static final String	DESCRIPTION				= "desc";
	private static final String	FILE					= "file";
	private static final String	ID						= "id";
	private static final String	INTERNAL_SERVICE		= "internalService";
	private static final String	KEYWORDS				= "keywords";
	private static final String	NAME					= "name";
	private static final String	OUTPUT_DIRS				= "outputDirs";
	private static final String	OUTPUT_FILES			= "outputFiles";
	private static final String	OUTPUT_STREAMS_CAPTURED	= "outputStreamsCaptured";
	private static final String	RESULTS_ID				= "resultsID";
	private static final String	RETURN_CODE				= "returnCode";
	private static final String	ROOT					= "root";
	/**
	 * Name of the document element that write creates; read does not check it and processes
	 * whatever element the document's root is.
	 */
	private static final String	ROOT_ELEMENT			= "ServiceResults";
	private static final String	SERVER					= "server";
	private static final String	SERVICE_INFO			= "serviceInfo";
	private static final String	STATUS					= "status";
	private static final String	STDERR					= "stderr";
	private static final String	STDERR_REDIRECTED		= "stderrRedirected";
	private static final String	STDOUT					= "stdout";
	private static final String	TIME					= "time";

	////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////
	/**
	 * Reads and writes service-invocation results in an XML file.
	 */
	public ServiceResultsLoggerImpl()
	{

	}

	////////////////////////////////////////////////////////////////////////
	// Private methods
	////////////////////////////////////////////////////////////////////////
	private void addFileCollection(Document doc, Element root, String name, FileCollection fc)
	{
		Element elem = doc.createElement(name);

		// A null collection still yields an element, but an empty one; read skips it because it
		// has no root attribute.
		if (fc != null)
		{
			if (fc.getID() != null)
			{
				elem.setAttribute(ID, fc.getID());
			}

			// read rebuilds a list only when this root attribute is present, so a collection whose
			// root is null is written here but not restored.
			if (fc.getRoot() != null)
			{
				elem.setAttribute(ROOT, fc.getRoot());
			}

			String server = fc.getProvider();
			elem.setAttribute(SERVER, server);

			// Each entry becomes its own file element in index order, e.g. entries "a" and "b"
			// give two file children that read adds back in the same order.
			for (int i = 0; i < fc.getSize(); i++)
			{
				Element elem2 = doc.createElement(FILE);
				elem2.appendChild(doc.createCDATASection(fc.get(i)));
				elem.appendChild(elem2);
			}
		}

		root.appendChild(elem);
	}

	/**
	 * Returns the value of specified attribute of specified element
	 * (<code>null</code> if not found).
	 * 
	 * @param elem
	 *            The element to look for the attribute in.
	 * @param attrName
	 *            The name of the attribute.
	 * @return The value of the specified attribute.
	 */
	private String getElementAttribute(Element elem, String attrName)
	{
		Attr attr = elem.getAttributeNode(attrName);
		// getAttributeNode is used instead of getAttribute because getAttribute returns an empty
		// string for a missing attribute, which would make it look like an empty value.
		return (attr == null) ? null : attr.getNodeValue();
	}

	/**
	 * Returns the text of the specified element, catenating all of its text
	 * nodes (<code>null</code> if there are none).
	 * 
	 * @param elem
	 *            The element to obtain the corresponding text value of.
	 * @return The String value represented by the (catenated) text nodes.
	 */
	private String getElementText(Element elem)
	{
		// Starting at null means an element with no text children, such as the empty ones write
		// emits for null fields, reads back as null rather than as an empty string.
		String text = null;


		NodeList children = elem.getChildNodes();

		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);

			// CDATASection is a subtype of Text in DOM, so the CDATA content that write produces
			// is picked up here; comments and child elements are ignored.
			if (child instanceof Text)
			{
				// Adjacent nodes are joined in document order, e.g. text "ab" followed by CDATA
				// "cd" yields "abcd".
				text = (text == null) ? child.getNodeValue() : text + child.getNodeValue();
			}
		}

		return text;
	}

	////////////////////////////////////////////////////////////////////////
	// Public methods
	////////////////////////////////////////////////////////////////////////

	/**
	 * Reads service-invocation results from specified file.
	 * 
	 * @param file
	 *            Name of XML file to read results from.
	 * @return A <code>ServiceResults</code> object containing service
	 *         invocation results read from specified file.
	 */
	public ServiceResults read(String file) throws Exception
	{
		// These defaults are what the results get for any element the file lacks: zero for the
		// integer fields, false for the flag, null for text, collections and service info, and -1
		// for time.
		String commandExecuted = null;
		String containerID = null;
		ServiceInfoImpl info = null;
		int outputStreamsCaptured = 0;
		String resultsID = null;
		int returnCode = 0;
		int status = 0;
		String stderr = null;
		String stdout = null;
		boolean stderrRedirected = false;
		long time = -1;
		DirListImpl dirList = null;
		FileListImpl fileList = null;




		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities of the results file
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references stay as separate nodes instead of being replaced by their content;
		// getElementText collects only Text children, so such nodes contribute nothing.
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		InputStream in = new BufferedInputStream(new FileInputStream(file));
		Document doc;

		try
		{
			InputSource is = new InputSource(in);
			// Makes the parser decode the bytes as UTF-8, the charset write produces.
			is.setEncoding(LOG_XML_CHARSET);

			doc = db.parse(is);
		}
		finally
		{
			// Closed in finally so the file handle is released even when parsing throws; the
			// exception still propagates to the caller.
			in.close();
		}

		// <ServiceResults>
		Element root = doc.getDocumentElement();
		NodeList childNodes = root.getChildNodes();

		// get all elements below <ServiceResults>
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node child = childNodes.item(i);

			// Only element nodes are handled; the whitespace text from write's indented output and
			// any comments fall to the default branch.
			switch (child.getNodeType())
			{
			case Node.ELEMENT_NODE:
				Element elem = (Element) child;
				String elemName = elem.getNodeName();

				if (COMMAND_EXECUTED.equals(elemName))
				{
					commandExecuted = getElementText(elem);
				}
				else if (CONTAINER_ID.equals(elemName))
				{
					containerID = getElementText(elem);
				}
				else if (OUTPUT_DIRS.equals(elemName))
				{
					String dlRoot = getElementAttribute(elem, ROOT);

					// Without a root attribute the whole element is skipped and dirList stays
					// null, as happens with the empty element written for a null collection.
					if (dlRoot != null)
					{
						String id = getElementAttribute(elem, ID);
						String server = getElementAttribute(elem, SERVER);
						dirList = new DirListImpl(dlRoot, server, id);

						// getElementsByTagName searches all descendants, not only direct children,
						// and returns the file elements in document order.
						NodeList dirNodes = elem.getElementsByTagName(FILE);

						// get the <file> subelements to populate dirList
						for (int j = 0; j < dirNodes.getLength(); j++)
						{
							Element temp = (Element) dirNodes.item(j);
							// An empty file element adds a null entry, since getElementText
							// returns null for it.
							dirList.add(getElementText(temp));
						}
					}
				}
				else if (OUTPUT_FILES.equals(elemName))
				{
					// Handled like outputDirs, but the resulting FileListImpl goes into the
					// ServiceResultsImpl constructor rather than through a setter.
					String flRoot = getElementAttribute(elem, ROOT);

					if (flRoot != null)
					{
						String id = getElementAttribute(elem, ID);
						String server = getElementAttribute(elem, SERVER);
						fileList = new FileListImpl(flRoot, server, id);

						NodeList fileNodes = elem.getElementsByTagName(FILE);

						// get the <file> subelements to populate fileList
						for (int j = 0; j < fileNodes.getLength(); j++)
						{
							Element temp = (Element) fileNodes.item(j);
							fileList.add(getElementText(temp));
						}
					}
				}
				else if (OUTPUT_STREAMS_CAPTURED.equals(elemName))
				{
					// parseInt throws NumberFormatException when the text is null (an empty
					// element) or not numeric, which aborts read; write always puts a number here.
					outputStreamsCaptured = Integer.parseInt(getElementText(elem));
				}
				else if (RESULTS_ID.equals(elemName))
				{
					resultsID = getElementText(elem);
				}
				else if (RETURN_CODE.equals(elemName))
				{
					// Same parsing rule as outputStreamsCaptured: an empty or non-numeric element
					// makes read throw.
					returnCode = Integer.parseInt(getElementText(elem));
				}
				else if (SERVICE_INFO.equals(elemName))
				{
					// These are gathered into locals so that one ServiceInfoImpl can be built
					// after all children have been seen, in any order.
					String command = null;
					String desc = null;
					// Stays -1 if the element is absent or its text does not parse as a long.
					long defaultTimeout = -1;
					boolean internalService = false;
					String keywords = null;
					String server = null;
					String name = null;

					NodeList temp = elem.getChildNodes();

					for (int j = 0; j < temp.getLength(); j++)
					{
						// Reusing the outer loop's child, elem and elemName is harmless: the outer
						// loop fetches child again on each pass, and elemName is not read after
						// this branch.
						child = temp.item(j);

						switch (child.getNodeType())
						{
						case Node.ELEMENT_NODE:
							elem = (Element) child;
							elemName = elem.getNodeName();

							if (elemName.equals(COMMAND))
							{
								command = getElementText(elem);
							}
							else if (elemName.equals(DEFAULT_TIMEOUT))
							{
								String s = getElementText(elem);
								try
								{
									defaultTimeout = Long.parseLong(s);
								}
								catch (NumberFormatException nfe)
								{
									//TODO Deal with this.
								}
							}
							else if (elemName.equals(DESCRIPTION))
							{
								desc = getElementText(elem);
							}
							else if (elemName.equals(INTERNAL_SERVICE))
							{
								// parseBoolean gives true only for the text "true" in any letter
								// case; null or any other text gives false.
								internalService = Boolean.parseBoolean(getElementText(elem));
							}
							else if (elemName.equals(SERVER))
							{
								// Holds the value write stored from getHost, and is passed as the
								// fourth constructor argument.
								server = getElementText(elem);
							}
							else if (elemName.equals(KEYWORDS))
							{
								keywords = getElementText(elem);
							}
							else if (elemName.equals(NAME))
							{
								name = getElementText(elem);
							}

							break;

						default:
							break;
						}
					}

					info = new ServiceInfoImpl(name, desc, defaultTimeout, server, keywords);
					// The command and the internal-service flag are not constructor parameters, so
					// they are applied after construction.
					info.setCommand(command);
					info.setIsInternalService(internalService);
				}
				else if (STATUS.equals(elemName))
				{
					// Same parsing rule as the other integers: an empty or non-numeric element
					// makes read throw.
					status = Integer.parseInt(getElementText(elem));
				}
				else if (STDERR.equals(elemName))
				{
					stderr = getElementText(elem);
				}
				else if (STDERR_REDIRECTED.equals(elemName))
				{
					// Same rule as internalService: anything but "true", ignoring case, reads as
					// false.
					stderrRedirected = Boolean.parseBoolean(getElementText(elem));
				}
				else if (STDOUT.equals(elemName))
				{
					stdout = getElementText(elem);
				}
				else if (TIME.equals(elemName))
				{
					// parseLong throws if the element is present but empty or non-numeric; if the
					// element is absent, time keeps -1.
					time = Long.parseLong(getElementText(elem));
				}

				break;

			default:
				break;
			}
		}

		// info, fileList, dirList and the strings may still be null here if their elements were
		// missing from the file.
		ServiceResultsImpl results = new ServiceResultsImpl(info, containerID, fileList, 0);
		results.setCommandExecuted(commandExecuted);
		results.setOutputDirs(dirList);
		results.setOutputStreamsCaptured(outputStreamsCaptured);
		results.setResultsID(resultsID);
		results.setReturnCode(returnCode);
		results.setStatus(status);
		results.setStderr(stderr);
		results.setStderrRedirected(stderrRedirected);
		results.setStdout(stdout);
		results.setTime(time);

		return results;
	}

	/**
	 * Writes service-invocation results to specified file.
	 * 
	 * @param file
	 *            Name of XML file to log results in.
	 * @param results
	 *            A <code>ServiceResults</code> object containing service
	 *            invocation results to write to specified file. Note: This file
	 *            is overwritten if preexisting.
	 */
	public void write(String file, ServiceResults results) throws Exception
	{
		// The builder is used only to obtain a DOMImplementation; write parses nothing.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();

		// No namespace and no doctype, so the root is a plain ServiceResults element.
		Document doc = db.getDOMImplementation().createDocument(null, ROOT_ELEMENT, null);

		// <ServiceResults>
		Element root = doc.getDocumentElement();


		// <commandExecuted>
		Element elem = doc.createElement(COMMAND_EXECUTED);
		String command = results.getCommandExecuted();

		// A null value leaves the element empty, and getElementText turns that back into null on
		// read.
		if (command != null)
		{
			elem.appendChild(doc.createCDATASection(command));
		}

		root.appendChild(elem);


		// <containerID>
		elem = doc.createElement(CONTAINER_ID);
		String contID = results.getContainerContextID();

		if (contID != null)
		{
			elem.appendChild(doc.createCDATASection(contID));
		}

		root.appendChild(elem);


		// <outputDirs>
		DirList outputDirs = results.getOutputDirs();
		addFileCollection(doc, root, OUTPUT_DIRS, outputDirs);


		// <outputFiles>
		FileList outputFiles = results.getOutputFiles();
		addFileCollection(doc, root, OUTPUT_FILES, outputFiles);


		// <outputStreamsCaptured>
		elem = doc.createElement(OUTPUT_STREAMS_CAPTURED);
		int captured = results.getOutputStreamsCaptured();
		// Numbers and booleans are converted by string concatenation, e.g. 3 becomes "3", which
		// the parseInt and parseBoolean calls in read turn back into the same values.
		elem.appendChild(doc.createCDATASection(captured + ""));
		root.appendChild(elem);


		// <resultsID>
		elem = doc.createElement(RESULTS_ID);
		String resultsID = results.getResultsID();

		if (resultsID != null)
		{
			elem.appendChild(doc.createCDATASection(resultsID));
		}

		root.appendChild(elem);


		// <returnCode>
		elem = doc.createElement(RETURN_CODE);
		int rc = results.getReturnCode();
		elem.appendChild(doc.createCDATASection(rc + ""));
		root.appendChild(elem);


		// info is dereferenced below without a null check, so the results passed in must carry
		// service info.
		ServiceInfo info = results.getServiceInfo();

		// <serviceInfo>
		elem = doc.createElement(SERVICE_INFO);

		// <command>
		command = info.getCommand();
		Element elem2 = doc.createElement(COMMAND);

		if (command != null)
		{
			elem2.appendChild(doc.createCDATASection(command));
		}

		elem.appendChild(elem2);

		// <defaultTimeout>
		long defaultTimeout = info.getDefaultTimeout();
		elem2 = doc.createElement(DEFAULT_TIMEOUT);
		elem2.appendChild(doc.createCDATASection(defaultTimeout + ""));
		elem.appendChild(elem2);

		// <desc>
		String description = info.getDescription();
		elem2 = doc.createElement(DESCRIPTION);

		if (description != null)
		{
			elem2.appendChild(doc.createCDATASection(description));
		}

		elem.appendChild(elem2);


		// <internalService>
		boolean internalService = info.isInternalService();
		elem2 = doc.createElement(INTERNAL_SERVICE);
		elem2.appendChild(doc.createCDATASection(internalService + ""));
		elem.appendChild(elem2);

		// <server>
		String host = info.getHost();
		// The service host is stored under the server element name, which read passes back as the
		// server argument of ServiceInfoImpl.
		elem2 = doc.createElement(SERVER);

		if (host != null)
		{
			elem2.appendChild(doc.createCDATASection(host));
		}

		elem.appendChild(elem2);

		// <keywords>
		String keywords = info.getKeywords();
		elem2 = doc.createElement(KEYWORDS);

		if (keywords != null)
		{
			elem2.appendChild(doc.createCDATASection(keywords));
		}

		elem.appendChild(elem2);

		// <name>
		String name = info.getName();
		elem2 = doc.createElement(NAME);

		if (name != null)
		{
			elem2.appendChild(doc.createCDATASection(name));
		}

		elem.appendChild(elem2);

		root.appendChild(elem);


		// <name>
		name = results.getServiceName();
		// This name sits at top level, apart from the one inside serviceInfo; read has no branch
		// for it at this level, so it is not restored.
		elem = doc.createElement(NAME);

		if (name != null)
		{
			elem.appendChild(doc.createCDATASection(name));
		}

		root.appendChild(elem);


		// <status>
		elem = doc.createElement(STATUS);
		int status = results.getStatus();
		elem.appendChild(doc.createCDATASection(status + ""));
		root.appendChild(elem);


		// <stderr>
		elem = doc.createElement(STDERR);

		if (results.getStderr() != null)
		{
			elem.appendChild(doc.createCDATASection(results.getStderr()));
		}

		root.appendChild(elem);


		// <stderrRedirected>
		elem = doc.createElement(STDERR_REDIRECTED);
		boolean redirected = results.getStderrRedirected();
		elem.appendChild(doc.createCDATASection(redirected + ""));
		root.appendChild(elem);


		// <stdout>
		elem = doc.createElement(STDOUT);

		if (results.getStdout() != null)
		{
			elem.appendChild(doc.createCDATASection(results.getStdout()));
		}

		root.appendChild(elem);


		// <time>
		elem = doc.createElement(TIME);
		// A time of -1, the default read uses, is written as "-1" and parses back to the same
		// value.
		elem.appendChild(doc.createCDATASection(results.getTime() + ""));
		root.appendChild(elem);


		// write out the XML file
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
		        new FileOutputStream(file), LOG_XML_CHARSET));

		try
		{
			StreamResult result = new StreamResult(w);
			DOMSource source = new DOMSource(doc);
			TransformerFactory transFac = TransformerFactory.newInstance();
			Transformer transformer = transFac.newTransformer();
			// Indentation adds whitespace text nodes between elements; read ignores them because
			// it handles only element nodes.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, LOG_XML_CHARSET);
			transformer.transform(source, result);
		}

		finally
		{
			// Closing flushes the buffered writer, so it happens in finally even when the
			// transform throws.
			w.close();
			w = null;
		}
	}
}
