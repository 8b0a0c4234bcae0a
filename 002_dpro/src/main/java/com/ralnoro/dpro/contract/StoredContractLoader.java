package com.ralnoro.dpro.contract;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileParserBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a stored-contracts file (such as Config/DefaultStoredContracts.xml or
 * a test suite's StoredContracts.xml) into a list of {@link ContractInfo}s.
 * <pre>
 * 	&lt;StoredContracts version="1.0" ...&gt;
 * 		&lt;StoredContract&gt;
 * 			&lt;file&gt;contracts/Check_contract.xml&lt;/file&gt;
 * 			&lt;displayName&gt;Check&lt;/displayName&gt;
 * 			&lt;description&gt;Checks the installation&lt;/description&gt;
 * 			&lt;keywords&gt;SAS Test Suite&lt;/keywords&gt;
 * 		&lt;/StoredContract&gt;
 * 	&lt;/StoredContracts&gt;
 * </pre>
 */
public class StoredContractLoader extends FileParserBase {
	private File contractsFile;
	private List contractInfos = new ArrayList();

	// the services file parser's messages serve this parser too
	private static final String MSG = "com.ralnoro.dpro.service.ServiceFileParser";

	// root element and elements
	private static final String DESCRIPTION = 						"description";
	private static final String DISPLAY_NAME = 						"displayName";
	private static final String FILE = 								"file";
	private static final String KEYWORDS = 							"keywords";
	private static final String ROOT_ELEMENT = 						"StoredContracts";
	private static final String STORED_CONTRACT = 					"StoredContract";

	// debug property
	private static final String PROPERTY_DEBUG = "com.ralnoro.dpro.contract.StoredContractLoader.debug";

	/**
	 * Hidden Constructor
	 */
	private StoredContractLoader (File contractsFile) {
		this.contractsFile = contractsFile;
	}

	/**
	 * Create a properly configured SAXBuilder, configured to use the custom 
	 * EntityResolver.
	 */
	private SAXBuilder createSAXBuilder() throws IOException {
		boolean validate = true;
		SAXBuilder builder = new SAXBuilder ("org.apache.xerces.parsers.SAXParser",validate);

		// Do not resolve external entities from the parsed file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		if (validate) {
			builder.setFeature("http://apache.org/xml/features/validation/schema",true);
			builder.setEntityResolver(new StoredContractsFileEntityResolver());
		}
		return builder;
	}

	private ResourceBundle getBundle () {
		return ResourceBundle.getBundle(MSG);
	}

	@Override
	protected String getDebugHeader() {
		return "[StoredContractLoader]";
	}

	@Override
	protected String getDebugProperty() {
		return PROPERTY_DEBUG;
	}

	@Override
	protected File getXMLFile() {
		return contractsFile;
	}

	/**
	 * Read the XML document and collect the contracts it declares
	 * 
	 * @throws IOException
	 */
	private void handleParse () throws IOException
	{
		SAXBuilder builder = createSAXBuilder();
		Document doc = null;
		try {
			doc = builder.build(contractsFile);
		}
		catch (JDOMException je) {
			throw new IOException(je.getMessage(), je);
		}
		Element root = doc.getRootElement();
		if (!ROOT_ELEMENT.equals(root.getName()))
			handleUnknownElement(root.getName(), null);

		String version = root.getAttributeValue(VERSION);
		if ((version != null) && "1.0".equals(version)) {
			Iterator i = root.getChildren().iterator();
			while (i.hasNext()) {
				Element child = (Element) i.next();
				String nodeName = child.getName();

				if (PROPERTIES_FILE.equals(nodeName))
					handlePropertiesFileNode(child);
				else if (STORED_CONTRACT.equals(nodeName))
					handleStoredContractNode(child);
				else
					handleUnknownElement(nodeName, root.getName());
			}
		}
		else {
			String desc = DProUtil.formatString(getBundle(), "Error.UnsupportedVersion.fmt.txt", version);
			throw new IOException(desc);
		}
	}

	/**
	 * Handle a StoredContract node.
	 * 
	 * @param elem the StoredContract element
	 * @throws IOException 
	 */
	private void handleStoredContractNode(Element elem) throws IOException {
		String file = null;
		String displayName = null;
		String description = null;
		String keywords = null;

		Iterator i = elem.getChildren().iterator();
		while (i.hasNext()) {
			Element child = (Element) i.next();
			String name = child.getName();
			String value = replaceVariables(child.getText());
			if (FILE.equals(name))
				file = ensureAbsolute(value);
			else if (DISPLAY_NAME.equals(name))
				displayName = value;
			else if (DESCRIPTION.equals(name))
				description = value;
			else if (KEYWORDS.equals(name))
				keywords = value;
			else 
				handleUnknownElement(name, elem.getName());
		}

		if (!shouldLoad(elem, displayName))
			return;

		if (file == null) {
			String text = DProUtil.formatString(getBundle(), "Error.UnspecifiedValue.fmt.txt", FILE);
			throw new IOException(text);
		}

		if (displayName == null) {
			String text = DProUtil.formatString(getBundle(), "Error.UnspecifiedValue.fmt.txt", DISPLAY_NAME);
			throw new IOException(text);
		}

		debugPrint("Stored contract '" + displayName + "': " + file);

		File contract = new File(file);
		ContractInfoImpl info = new ContractInfoImpl(contract.getParent(), contract.getName());
		info.setDisplayName(displayName);
		info.setDescription(description);
		info.setKeywords(keywords);
		contractInfos.add(info);
	}

	/**
	 * Handle an unknown DOM Element by throwing an IOException.
	 * 
	 * @param elementName
	 * @param parentName
	 * @throws IOException
	 */
	private void handleUnknownElement(String elementName, String parentName) throws IOException {
		String key = "Error.UnknownChildElement.fmt.txt";
		String desc = DProUtil.formatString(getBundle(), key, elementName, parentName);
		throw new IOException(desc);
	}

// ----------  STATIC METHOD  ---------------------------	

	/**
	 * Reads the contracts listed in a stored-contracts file.
	 * 
	 * @param definitionFile the stored-contracts file
	 * @return a List of {@link ContractInfo}s, one for each contract in the file
	 * @throws IOException if the file cannot be read or is not valid
	 */
	public static List parse(String definitionFile) throws IOException {
		File file = new File(definitionFile);
		StoredContractLoader loader = new StoredContractLoader(file);
		loader.handleParse();
		return loader.contractInfos;
	}


	// ------------------  Inner Class  ----------------------

	/**
	* Private static class for overriding EntityResolver
	*
	*/
	private final static class StoredContractsFileEntityResolver implements EntityResolver {

		private static final String SCHEMA_NAME_1_6 = "com/ralnoro/schema/stored-contracts-1.6.xsd";
		private static final String SYSTEM_ID_1_6 = "http://www.ralnoro.com/xml/schema/dpro/stored-contracts-1.6.xsd";

		/**
		 * Implements {@link org.xml.sax.EntityResolver#resolveEntity resolveEntity}.  Returns the schema
		 * bundled on the classpath when the systemId matches a known schema, otherwise null.
		 */
		public InputSource resolveEntity(String publicId, String systemId)	throws SAXException, IOException {
			InputSource retval = null;
			if (SYSTEM_ID_1_6.equals(systemId)) {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				InputStream stream = cl.getResourceAsStream(SCHEMA_NAME_1_6);
				retval = new InputSource(stream);
			}
			return retval;
		}
	}  // end StoredContractsFileEntityResolver class

}
