package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileParserBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads a services file and registers the services it declares with the
 * {@link ServiceFactory}.
 * <pre>
 * 	&lt;Services version="1.0" ...&gt;
 * 		&lt;Service&gt;
 * 			&lt;name&gt;listDir&lt;/name&gt;
 * 			&lt;command&gt;bin/listdir.sh&lt;/command&gt;
 * 			&lt;args&gt;&lt;arg&gt;-l&lt;/arg&gt;&lt;/args&gt;
 * 		&lt;/Service&gt;
 * 	&lt;/Services&gt;
 * </pre>
 */
class ServiceFileParser extends FileParserBase {
	private ServiceFactory factory;
	private File servicesFile;

	private static final String MSG = "com.ralnoro.dpro.service.ServiceFileParser";

	// root element and elements
	private static final String ARGS = 								"args";
	private static final String COMMAND = 							"command";
	private static final String DEFAULT_TIMEOUT = 					"defaultTimeout";
	private static final String DESCRIPTION = 						"description";
	private static final String ENVIRONMENT_VARS = 					"environmentVars";
	private static final String KEYWORDS = 							"keywords";
	private static final String PARAM = 							"param";
	private static final String ROOT_ELEMENT = 						"Services";
	private static final String SERVICE = 							"Service";
	private static final String SERVICE_CLASS = 					"serviceClass";

	// debug property
	private static final String PROPERTY_DEBUG = "com.ralnoro.dpro.service.ServiceFileParser.debug";

	/**
	 * Hidden Constructor
	 */
	private ServiceFileParser (ServiceFactory factory, File servicesFile) {
		this.factory = factory;
		this.servicesFile = servicesFile;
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
			builder.setEntityResolver(new ServicesFileEntityResolver());
		}
		return builder;
	}

	private ResourceBundle getBundle () {
		return ResourceBundle.getBundle(MSG);
	}

	@Override
	protected String getDebugHeader() {
		return "[ServiceFileParser]";
	}

	@Override
	protected String getDebugProperty() {
		return PROPERTY_DEBUG;
	}

	@Override
	protected File getXMLFile() {
		return servicesFile;
	}

	/**
	 * Read the XML document and register the services it declares
	 * 
	 * @throws IOException
	 */
	private void handleParse () throws IOException
	{
		SAXBuilder builder = createSAXBuilder();
		Document doc = null;
		try {
			doc = builder.build(servicesFile);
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
				else if (SERVICE.equals(nodeName))
					handleServiceNode(child);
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
	 * Handle a Service node.
	 * 
	 * @param elem the Service element
	 * @throws IOException 
	 */
	private void handleServiceNode(Element elem) throws IOException {
		String	name = null;
		String	desc = null;
		String	keywords = null;
		long	defaultTimeout = 0;
		String	command = null;
		String	serviceClass = null;
		Element	argsElem = null;
		Map		envVars = null;
		boolean	appendEnvVars = true;
		Map		serviceParams = null;

		Iterator i = elem.getChildren().iterator();
		while (i.hasNext()) {
			Element child = (Element) i.next();
			String childName = child.getName();
			if (NAME.equals(childName))
				name = replaceVariables(child.getText());
			else if (DESCRIPTION.equals(childName))
				desc = replaceVariables(child.getText());
			else if (KEYWORDS.equals(childName))
				keywords = replaceVariables(child.getText());
			else if (DEFAULT_TIMEOUT.equals(childName)) {
				String temp = replaceVariables(child.getText());
				try {
					defaultTimeout = Long.parseLong(temp.trim());
				}
				catch (NumberFormatException nfe) {
					String text = DProUtil.formatString(getBundle(), "Error.InvalidValue.fmt.txt", DEFAULT_TIMEOUT, temp);
					throw new IOException(text, nfe);
				}
			}
			else if (COMMAND.equals(childName))
				command = ensureAbsolute(replaceVariables(child.getText()));
			else if (SERVICE_CLASS.equals(childName))
				serviceClass = replaceVariables(child.getText());
			else if (ARGS.equals(childName))
				argsElem = child;  // handled below, once the command is known
			else if (ENVIRONMENT_VARS.equals(childName)) {
				if (envVars == null)  // lazy creation
					envVars = new HashMap(1);
				appendEnvVars = handleEnvVarsNode(child, envVars);
			}
			else if (PARAM.equals(childName)) {
				if (serviceParams == null)  // lazy creation
					serviceParams = new HashMap(1);
				String paramName = replaceVariables(child.getAttributeValue(NAME));
				serviceParams.put(paramName, replaceVariables(child.getText()));
			}
			else
				handleUnknownElement(childName, elem.getName());
		}

		if (!shouldLoad(elem, name))
			return;

		if (name == null) {
			String text = DProUtil.formatString(getBundle(), "Error.UnspecifiedValue.fmt.txt", NAME);
			throw new IOException(text);
		}

		if ((serviceClass == null) && (command == null)) {
			String text = DProUtil.formatString(getBundle(), "Error.UnspecifiedValue.fmt.txt", COMMAND);
			throw new IOException(text);
		}

		List argList = (argsElem == null) ? null : handleArgsNode(argsElem, command);

		Object[] ctorParams = null;
		boolean isInternal;
		if (serviceClass != null) {
			// the args are the String arguments of the class's constructor
			isInternal = true;
			if (argList != null)
				ctorParams = argList.toArray(new String[argList.size()]);
			debugPrint("Mapping Service '" + name + "' to class '" + serviceClass + "'");
		}
		else {
			// an external process service: (name, command[, default args])
			isInternal = false;
			List params = new ArrayList(3);
			params.add(name);
			params.add(command);
			if (argList != null)
				params.add(argList.toArray(new String[argList.size()]));
			ctorParams = params.toArray();
			debugPrint("Mapping Service '" + name + "' to command '" + command + "'");
		}

		factory.addServiceMapping(name, desc, isInternal, defaultTimeout, serviceClass,
				ctorParams, envVars, appendEnvVars, serviceParams, keywords);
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
	 * Registers the services declared in a services file with the factory.
	 * 
	 * @param factory the factory to register the services with
	 * @param servicesFile the services file
	 * @throws IOException if the file cannot be read or is not valid
	 */
	static void parse(ServiceFactory factory, String servicesFile) throws IOException {
		File file = new File(servicesFile);
		ServiceFileParser parser = new ServiceFileParser(factory, file);
		parser.handleParse();
	}

}
