/*
 * Reads a formatter configuration XML file, validated against a schema, and registers each
 * formatter it declares with a ResultsFormatterFactory. The static parse method builds a parser
 * for one file and runs handleParse, which checks the root element and its version and then hands
 * each child to a handler for external-process, Groovy-script or class-based formatters. Each
 * handler runs its child values through replaceVariables, asks shouldLoad whether to go on, checks
 * required values and calls addFormatTypeToFormatterMap. An unknown element, unsupported version
 * or missing value ends the parse with an IOException, and formatters registered before that point
 * stay in the factory.
 */
package com.ralnoro.dpro.formatter;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ExternalProcessInfo;
import com.ralnoro.dpro.common.ExternalProcessInfoImpl;
import com.ralnoro.dpro.common.FileParserBase;
import com.ralnoro.dpro.formatter.standard.GroovyScriptResultsFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class FormatterFileParser extends FileParserBase {
	/**
	 * Receives every formatter registered during the parse; shared by all the node handlers.
	 */
	private ResultsFormatterFactory factory;
	private File formatterFile;
	
	private static final String MSG = "com.ralnoro.dpro.formatter.FormatterFileParser";

	// root element and elements
	private static final String ARGS = 								"args";
	private static final String CHARSET = 							"characterSet";
	private static final String COMMAND = 							"command";
	private static final String ENVIRONMENT_VARS = 					"environmentVars";
	private static final String EP_RESULTS_FORMATTER = 				"ExternalProcessBasedResultsFormatter";
	private static final String FORMAT_TYPE = 						"formatType";
	private static final String FORMATTER_CLASS = 					"formatterClass";
	private static final String GROOVY_RESULTS_FORMATTER =			"GroovyScriptResultsFormatter";
	private static final String JAR = 								"jar";
	private static final String RESULTS_FORMATTER = 				"ResultsFormatter";
	private static final String ROOT_ELEMENT = 						"Formatters";
	private static final String SCRIPT_FILE = 						"scriptFile";
	private static final String USE_STDERR_IN_ERRORS	=			"useStderrInErrorMessages";  
	
	// debug property
	private static final String PROPERTY_DEBUG = "com.ralnoro.dpro.formatter.FormatterFileParser.debug";

	/**
	 * Hidden Constructor
	 */
	private FormatterFileParser (ResultsFormatterFactory factory, File formatterFile) {
		this.factory = factory;
		this.formatterFile = formatterFile;
	}

	/**
	 * Create a properly configured SAXBuilder, configured to use the custom 
	 * EntityResolver.
	 * 
	 * @return
	 */
	private SAXBuilder createSAXBuilder() throws IOException {
		// Always true here, so the schema feature and the custom resolver are always set.
		boolean validate = true;
		SAXBuilder builder = new SAXBuilder ("org.apache.xerces.parsers.SAXParser",validate);
		if (validate) {
			builder.setFeature("http://apache.org/xml/features/validation/schema",true);
			// Lets the two known schema ids be served from the classpath.
			builder.setEntityResolver(new FormatterFileEntityResolver());
		}
		return builder;
	}
	
	private ResourceBundle getBundle () {
		return ResourceBundle.getBundle(MSG);
	}
	
	
	/**
	 * Override debug Header
	 */
	@Override
	protected String getDebugHeader() {
		return "[FormatterFileParser]";
	}
	
	@Override
	protected String getDebugProperty() {
		return PROPERTY_DEBUG;
	}

	/**
	 * Override getXMLFile() from FileParserBase
	 */
	@Override
	protected File getXMLFile() {
		return formatterFile;
	}

	/**
	 * Read the XML document and register the formatters it declares
	 * 
	 * @throws IOException
	 */
	private void handleParse () throws IOException
	{
		SAXBuilder builder = createSAXBuilder();
		Document doc = null;
		try {
			doc = builder.build(formatterFile);
		}
		catch (JDOMException je) {
			// JDOM parse and validation errors are rethrown as IOException, keeping only the
			// message.
			je.printStackTrace();
			throw new IOException(je.getMessage());
		}
		Element root = doc.getRootElement();
		// A wrong root name is rejected through handleUnknownElement with a null parent name.
		if (!ROOT_ELEMENT.equals(root.getName()))
			this.handleUnknownElement(root.getName(), null);
		
		String version = root.getAttributeValue("version");
		// Only version 1.0 is accepted; a missing version or one such as 2.0 raises IOException
		// naming that version before any child is read.
		if ((version != null) && "1.0".equals(version)) {
			Iterator i = root.getChildren().iterator();
			while (i.hasNext()) {
				Element child = (Element) i.next();
				String nodeName = child.getName();

				// Children are handled in document order, and the first unrecognized one stops the
				// whole parse.
				if ("loadPropertiesFile".equals(nodeName))
					handlePropertiesFileNode(child);
				else if (EP_RESULTS_FORMATTER.equals(nodeName))
					handleEPBasedResultsFormatterNode(child);
				else if (GROOVY_RESULTS_FORMATTER.equals(nodeName))
					handleGroovyResultsFormatterNode(child);
				else if (RESULTS_FORMATTER.equals(nodeName))
					handleResultsFormatterNode(child);
				else
					handleUnknownElement(nodeName, root.getName());
			}
		}
		else {
			String desc = this.getBundle().getString("Error.UnsupportedVersion.fmt.txt");
			desc = MessageFormat.format(desc,version);
			throw new IOException(desc);
		}
	}
	
	/**
	 * Handle a ExternalProcessBasedResultsFormatter node.
	 * 
	 * @param elem
	 * @throws IOException 
	 */
	private void handleEPBasedResultsFormatterNode(Element elem) throws IOException 
	{
		String 	formatType = null;
		String  command = null;
		List	argList = null;
		Map 	envVars = null;
		boolean appendEnvVars = true;
		boolean useStderrInErrors = false;
		
		// command and formatType are read first because shouldLoad needs formatType; when it
		// declines, args and environment variables are never parsed and unknown children are not
		// reported.
		Element child = elem.getChild(COMMAND);
		command = child.getText();
		command = replaceVariables(command);
		command = ensureAbsolute(command);
		
		child = elem.getChild(FORMAT_TYPE);
		formatType = child.getText();
		formatType = replaceVariables(formatType);
		
		if (!shouldLoad(elem,formatType))
			return;
		
		// The loop visits every child again, skipping the two already read.
		Iterator i = elem.getChildren().iterator();
		while (i.hasNext()) {
			child = (Element) i.next();
			String name = child.getName();
			// A later args element replaces the list from an earlier one.
			if (ARGS.equals(name)) 
				argList = handleArgsNode(child,command);
			else if (COMMAND.equals(name))
				continue;  // already handled
			else if (ENVIRONMENT_VARS.equals(name)) {
				// All environmentVars elements fill the same map, and appendEnvVars keeps what the
				// last one returned.
				if (envVars == null)  // lazy creation
					envVars = new HashMap(1);
				appendEnvVars = handleEnvVarsNode(child,envVars);
			}
			else if (FORMAT_TYPE.equals(name))
				continue;  // handled above
			else if (USE_STDERR_IN_ERRORS.equals(name)) {
				String temp = child.getText();
				temp = replaceVariables(temp);
				// parseBoolean gives true only for "true" in any case; "yes" or empty text gives
				// false.
				useStderrInErrors = Boolean.parseBoolean(temp);
			}
			else 
				handleUnknownElement(name,elem.getName());
		}
		
		if (command == null) {
			ResourceBundle msg = this.getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt";
			String text = DProUtil.formatString(msg, key, COMMAND);
			throw new IOException(text);			
		}
		
		if (formatType == null) {
			ResourceBundle msg = this.getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt";
			String text = DProUtil.formatString(msg, key, FORMAT_TYPE);
			throw new IOException(text);
		}
		
		
			debugPrint("Mapping Formatter '" + formatType + "' to '" + command + "'");
			// argList and envVars are still null here when no such child was present.
			ExternalProcessInfo epi = 
				new ExternalProcessInfoImpl(command);
			epi.addArgs(argList);
			epi.addEnvVars(envVars);
			epi.setAppendEnvVars(appendEnvVars);
			epi.setUseStderrInErrorMessages(useStderrInErrors);
			this.factory.addFormatTypeToFormatterMap(formatType, epi);
		
	}
	
	
	/**
	 * Parse the formatter xml file an pick out the groovy scripting file
	 * 
	 * @param elem <GroovyScriptResultsFormatter>
	 * @throws IOException
	 */
	private void handleGroovyResultsFormatterNode(Element elem) throws IOException
	{
		String formatType = null;
		File scriptFile = null;
		Charset cs = null;
		
		// All children are read before shouldLoad, so an unknown child fails the parse even for a
		// formatter that would be skipped.
		Iterator i = elem.getChildren().iterator();
		while (i.hasNext()) {
			Element child = (Element) i.next();
			String name = child.getName();
			if (FORMAT_TYPE.equals(name)) {
				formatType = child.getText();
				formatType = replaceVariables(formatType);
			}
			else if (SCRIPT_FILE.equals(name)) {
				String fileName = child.getText();
				fileName = replaceVariables(fileName);
				fileName = ensureAbsolute(fileName);
				scriptFile = new File(fileName);
				String csName = child.getAttributeValue(CHARSET);
				// A missing characterSet attribute and the value default both select the platform
				// default charset.
				if ((csName == null) || "default".equals(csName)) 
					cs = Charset.defaultCharset();
				else {
					try {
						// An illegal or unsupported charset name is rethrown as IOException.
						cs = Charset.forName(csName);
					}
					catch (Exception e) {
						e.printStackTrace();
						throw new IOException(e.getMessage());
					}
				}
			}
			else
				handleUnknownElement(name,elem.getName());
		}
		
		if (!shouldLoad(elem,formatType))
			return;
		
		// Checks run in order: format type, then script file given, then that the path names an
		// existing regular file.
		if (formatType == null) {
			ResourceBundle msg = this.getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt";
			String text = DProUtil.formatString(msg, key, FORMAT_TYPE);
			throw new IOException(text);			
		}
		else if (scriptFile == null) {
			ResourceBundle msg = this.getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt";
			String text = DProUtil.formatString(msg, key, SCRIPT_FILE);
			throw new IOException(text);						
		}
		else if (!scriptFile.isFile()) {
			ResourceBundle msg = this.getBundle();
			String key = "Error.GroovyFileDoesNotExist.fmt.txt";
			String text = DProUtil.formatString(msg, key, scriptFile.getAbsolutePath());
			throw new IOException(text);	
		}
		else {
			debugPrint("Mapping Formatter '" + formatType + "' to '" + scriptFile + "' (" + cs.displayName() + ")");
			// cs is set whenever scriptFile is, so it is never null on this branch.
			GroovyScriptResultsFormatter gsrf = new GroovyScriptResultsFormatter(scriptFile, cs);
			this.factory.addFormatTypeToFormatterMap(formatType, gsrf);
		}
	}
	
	/**
	 * Handle a ResultsFormatter node.
	 * 
	 * @param elem dpro-formatters.xml Element
	 * @throws IOException 
	 */
	private void handleResultsFormatterNode(Element elem) throws IOException {
		String formatType = null;
		String formatterClass = null;
		String jar = null;
		
		// A repeated child overwrites the earlier value; the jar path also goes through
		// ensureAbsolute.
		Iterator i = elem.getChildren().iterator();
		while (i.hasNext()) {
			Element child = (Element) i.next();
			String name = child.getName();
			if (FORMAT_TYPE.equals(name)) {
				formatType = child.getText();
				formatType = replaceVariables(formatType);
			}
			else if (FORMATTER_CLASS.equals(name)) {
				formatterClass = child.getText();
				formatterClass = replaceVariables(formatterClass);
			}
			else if (JAR.equals(name)) {
				jar = child.getText();
				jar = replaceVariables(jar);
				jar = ensureAbsolute(jar);
			}
			else 
				handleUnknownElement(name,elem.getName());
		}
		
		if (!shouldLoad(elem,formatType))
			return;
		
		if (formatType == null) {
			ResourceBundle msg = this.getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt";
			String text = DProUtil.formatString(msg, key, FORMAT_TYPE);
			throw new IOException(text);			
		}
		
		// jar is optional: only formatType and formatterClass must be present, and a null jar is
		// passed into the pair.
		if (formatterClass == null) {
			ResourceBundle msg = this.getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt";
			String text = DProUtil.formatString(msg, key, FORMATTER_CLASS);
			throw new IOException(text);						
		}
		
		debugPrint("Mapping Formatter '" + formatType + "' to '" + formatterClass + "' " + "in jar " + jar);
		
		// Any failure building or registering the class and jar pair is rethrown as IOException
		// with its message only.
		try {
			ResultsFormatterFactory.ClassJarPair pair = new ResultsFormatterFactory.ClassJarPair(formatterClass,jar);
			this.factory.addFormatTypeToFormatterMap(formatType, pair);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Handle an unknown DOM Element by throwing an IOException.
	 * 
	 * @param elementName
	 * @param parentName
	 * @throws IOException
	 */
	private void handleUnknownElement(String elementName, String parentName) throws IOException {
		// Always throws, formatting the bundle message with the element name and its parent name.
		String key = "Error.UnknownElement.fmt.txt";
		String desc = DProUtil.formatString(this.getBundle(),key,elementName,parentName);
		throw new IOException(desc);
	}
	
// ----------  STATIC METHOD  ---------------------------	
	
	/**
	 * 
	 * @param factory
	 * @param formatterFile
	 * @throws IOException
	 */
	static void parse(ResultsFormatterFactory factory, String formatterFile) throws IOException {
		// A fresh parser per call means no state carries over between files.
		File file = new File(formatterFile);
		FormatterFileParser parser = new FormatterFileParser(factory,file);
		parser.handleParse();
	}
	
	
	// ------------------  Inner Class  ----------------------
	
	/**
	* Private static class for overriding EntityResolver
	*
	*/
	private final static class FormatterFileEntityResolver implements EntityResolver {

		/**
		 * Maps two known schema system ids to schema files bundled on the classpath.
		 */
		private static final String SCHEMA_NAME_1_5 = "com/ralnoro/schema/formatters-1.5.xsd";
		private static final String SYSTEM_ID_1_5 = "http://www.ralnoro.com/xml/schema/dpro/formatters-1.5.xsd";

		private static final String SCHEMA_NAME_1_6 = "com/ralnoro/schema/formatters-1.6.xsd";
		private static final String SYSTEM_ID_1_6 = "http://www.ralnoro.com/xml/schema/dpro/formatters-1.6.xsd";

		public FormatterFileEntityResolver() {}

		/**
		 * Implements {@link org.xml.sax.EntityResolver#resolveEntity resolveEntity}.  Returns the schema
		 * bundled on the classpath when the systemId matches a known schema, otherwise null.
		 */
		public InputSource resolveEntity(String publicId, String systemId)	throws SAXException, IOException {
			InputSource retval = null;
			// Resources load through the thread context class loader; any other system id returns
			// null, which tells the SAX parser to resolve it by its default means.
			if (SYSTEM_ID_1_6.equals(systemId)) {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				InputStream stream = cl.getResourceAsStream(SCHEMA_NAME_1_6);
				retval = new InputSource(stream);
			}
			else if (SYSTEM_ID_1_5.equals(systemId)) {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				InputStream stream = cl.getResourceAsStream(SCHEMA_NAME_1_5);
				retval = new InputSource(stream);
				
			}
			return retval;
		}
	}  // end FormatterFileEntityResolver class
	
}
