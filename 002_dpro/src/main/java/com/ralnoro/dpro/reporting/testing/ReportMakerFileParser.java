package com.ralnoro.dpro.reporting.testing;

import com.ralnoro.dpro.common.DProEnvironment;
import com.ralnoro.dpro.common.FileParserBase;
import com.ralnoro.dpro.reporting.ReportMakerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * The ReportMakerFileParser is responsible for parsing custom ReportMaker plugin files
 * such as
 * 	<pre>
 * 		&lt;GroovyScriptReportMaker name="One Code Report Maker"&gt;
 *     		&lt;scriptFile characterSet="UTF-8"&gt;/path/to/report/script&lt;/scriptFile&gt;
 *     		&lt;resultsType&gt;_testResults&lt;/resultsType&gt;
 *     		&lt;reportType&gt;_oneCodeReport&lt;/reportType&gt;
 *  	&lt;/GroovyScriptReportMaker&gt;
 * 	</pre>
 */
public class ReportMakerFileParser extends FileParserBase {

	private File rmFile;


	private static final String CHARSET = "characterSet";

	private static final String REPORT_TYPE = "reportType";
	private static final String RESULTS_TYPE = "resultsType";

	private static final String ROOT_ELEMENT = "ReportMakers";

	private static final String SCRIPT_FILE = "scriptFile";

	private static final String GROOVY_RM = "GroovyScriptReportMaker";

	private static final String VAR_INSTALL_DIR = "${_installDir}";

	private static final String MSG = "com.ralnoro.dpro.service.ServiceFileParser";

	private static final String PROPERTY_DEBUG = "com.ralnoro.dpro.reporting.testing.ReportMakerFileParser.debug";

	/**
	 * Private constructor of the new parser instance
	 * @param reportMakerFile The report maker file to be parsed
	 */
	private ReportMakerFileParser(File reportMakerFile) {
		rmFile = reportMakerFile;
	}

	/**
	 * Create and return a new SAXBuilder instance
	 * @return The new builder instance
	 * @throws IOException
	 */
	private SAXBuilder createSAXBuilder() throws IOException {
		// Validation is on, with XML Schema checking; the entity resolver maps the 1.6
		// report-makers schema ID to a copy on the classpath.
		boolean validate = true;
		SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", validate);

		// Do not resolve external entities from the parsed file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		if (validate) {
			builder.setFeature("http://apache.org/xml/features/validation/schema", true);

			builder.setEntityResolver(new ReportMakerFileEntityResolver());
		}
		return builder;
	}

	/**
	 * Get the service file parser resource bundle
	 * @return The report maker file parser resource bundle
	 */
	private static ResourceBundle getBundle() {
		return ResourceBundle.getBundle(MSG);
	}

	/**
	 * {@inheritDoc}
	 * @see com.ralnoro.dpro.common.FileParserBase#getDebugHeader()
	 */
	@Override
	protected String getDebugHeader() {
		return "[ReportMakerFileParser]";
	}

	/**
	 * {@inheritDoc}
	 * @see com.ralnoro.dpro.common.FileParserBase#getDebugProperty()
	 */
	@Override
	protected String getDebugProperty() {
		return PROPERTY_DEBUG;
	}

	/**
	 * {@inheritDoc}
	 * @see com.ralnoro.dpro.common.FileParserBase#getXMLFile()
	 */
	@Override
	protected File getXMLFile() {
		return rmFile;
	}

	/**
	 * The entry point for this class when being used as service file parser
	 * @param rmFile The report maker file to be parsed.
	 * @throws IOException
	 */
	public static void parse(String rmFile) throws IOException {
		File file = new File(rmFile);
		ReportMakerFileParser parser = new ReportMakerFileParser(file);
		parser.handleParse();
	}

	/**
	 * Handle processing the GroovyScriptReportMaker node
	 * @param elem The GroovyScriptReportMaker element
	 * @throws IOException
	 */
	private void handleGroovyReportMakerNode(Element elem) throws IOException {
		String name = elem.getAttributeValue("name");
		name = replaceVariables(name);
		if (!shouldLoad(elem, name)) {
			return;
		}

		String scriptFile = null;
		String resultsType = null;
		String reportType = null;

		Element child = null;
		child = elem.getChild(SCRIPT_FILE);
		scriptFile = child.getText();
		// An empty path, or one starting with an unconfigured_ marker, means the maker was not set
		// up, so it is skipped without error.
		if (scriptFile == null || scriptFile.length() == 0 ||
				scriptFile.startsWith("!unconfigured_") || scriptFile.startsWith("@unconfigured_")) {
			debugPrint("Skipping load of unconfigured report maker '" + name + "'");
			return;
		}
		// The install directory token is expanded first, then other variables, and only then is
		// the path made absolute, so a relative path is resolved after all substitution.
		scriptFile = varSubstitute(scriptFile);
		scriptFile = replaceVariables(scriptFile);
		scriptFile = ensureAbsolute(scriptFile);

		String csName = child.getAttributeValue(CHARSET);
		Charset cs = null;
		// No attribute, or "default", means the platform charset; an unknown or illegal name ends
		// the whole parse with an IOException.
		if (csName == null || "default".equals(csName)) {
			cs = Charset.defaultCharset();
		} else {
			try {
				cs = Charset.forName(csName);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
		}

		// A missing resultsType or reportType stays null and is passed on as null; if one repeats,
		// the last one wins. Other child names are ignored here.
		Iterator i = elem.getChildren().iterator();
		while (i.hasNext()) {
			child = (Element) i.next();
			String childName = child.getName();
			if (SCRIPT_FILE.equals(childName)) {
				continue;
			} else if (RESULTS_TYPE.equals(childName)) {
				resultsType = replaceVariables(child.getText());
			} else if (REPORT_TYPE.equals(childName)) {
				reportType = replaceVariables(child.getText());
			}
		}

		debugPrint("Mapping Report Maker '" + resultsType + "/" + reportType + "' to '" + 
				scriptFile + "' (" + cs.displayName() + ")");
		ReportMakerFactory.getInstance().addGroovyBasedReportMaker(resultsType, reportType,
				new File(scriptFile), cs);
	}

	/**
	 * Handle processing the report maker file
	 * @throws IOException
	 */
	private void handleParse() throws IOException {
		SAXBuilder builder = createSAXBuilder();

		Document doc = null;
		try {
			doc = builder.build(rmFile);
		} catch (JDOMException je) {
			je.printStackTrace();
			throw new IOException(je.getMessage());
		}
		Element root = doc.getRootElement();		
		// The root must be ReportMakers with version exactly "1.0"; anything else is rejected
		// before any maker is registered.
		if (!ROOT_ELEMENT.equals(root.getName())) {
			String desc = getBundle().getString("Error.UnknownElement.fmt.txt");
			desc = MessageFormat.format(desc, root.getName());
			throw new IOException(desc);
		}

		String version = root.getAttributeValue("version");
		if (version == null || !"1.0".equals(version)) {
			String desc = getBundle().getString("Error.UnsupportedVersion.fmt.txt");
			desc = MessageFormat.format(desc, version);
			throw new IOException(desc);
		}

		Iterator i = root.getChildren().iterator();
		while (i.hasNext()) {
			Element child = (Element) i.next();
			String nodeName = child.getName();

			if ("loadPropertiesFile".equals(nodeName)) {
				handlePropertiesFileNode(child);
			} else if (GROOVY_RM.equals(nodeName)) {
				handleGroovyReportMakerNode(child);
			} else {
				// An unknown child aborts the parse, but makers already registered from earlier
				// children stay registered in the factory.
				String desc = getBundle().getString("Error.UnknownElement.fmt.txt");
				desc = MessageFormat.format(desc, nodeName);
				throw new IOException(desc);
			}
		}
	}

	/**
	 * Replace each install directory variable in the text with the install directory
	 * @param text The text to be substituted
	 * @return The substituted text
	 */
	private static final String varSubstitute(String text) {
		// Every occurrence of ${_installDir} becomes the install directory plus a separator, e.g.
		// "${_installDir}scripts/a.groovy" with install directory /opt/dpro gives
		// /opt/dpro/scripts/a.groovy on a Unix system.
		int i = 0;
		while ((i = text.indexOf(VAR_INSTALL_DIR)) > -1) {
			text = text.substring(0, i) + DProEnvironment.getInstallDirectory() +
			File.separator + text.substring(i + VAR_INSTALL_DIR.length());

			i += DProEnvironment.getInstallDirectory().length();
		}
		return text;
	}

	private static final class ReportMakerFileEntityResolver implements EntityResolver {

		private static final String SCHEMA_NAME_1_6 = "com/ralnoro/schema/report-makers-1.6.xsd";
		private static final String SYSTEM_ID_1_6 = "http://www.ralnoro.com/xml/schema/dpro/report-makers-1.6.xsd";

		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			InputSource retval = null;
			// For any other system ID this returns null, which tells the SAX parser to open that
			// ID itself.
			if (SYSTEM_ID_1_6.equals(systemId)) {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				InputStream stream = cl.getResourceAsStream(SCHEMA_NAME_1_6);
				retval = new InputSource(stream);
			}
			return retval;
		}

	}

}
