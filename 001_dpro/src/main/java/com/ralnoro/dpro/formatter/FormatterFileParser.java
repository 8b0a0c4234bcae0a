/*
 * Reads an XML file that declares results formatters and registers each one with a
 * ResultsFormatterFactory. The static parse entry first validates the file against a schema
 * bundled on the classpath, which is compiled once and shared across calls. Only then does it
 * build a DOM and walk the children of the Formatters root. Each of the three recognised child
 * elements has its own handler: it collects the sub-elements, throws an IOException when a
 * required one is absent, and adds an external-process description, a Groovy script formatter or a
 * class/jar pair to the factory. Any unexpected element name stops the parse with a localized
 * IOException.
 */
package com.ralnoro.dpro.formatter;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ExternalProcessInfo;
import com.ralnoro.dpro.common.ExternalProcessInfoImpl;
import com.ralnoro.dpro.common.FileParserBase;
import com.ralnoro.dpro.formatter.standard.GroovyScriptResultsFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class FormatterFileParser extends FileParserBase
{
  /**
   * Target of every registration; held per parser instance, while the compiled schema is static
   * and shared.
   */
  private ResultsFormatterFactory factory;
  private File formatterFile;
  /**
   * Compiled lazily by getValidator and shared by all parsers; it is only touched inside that
   * synchronized static method, so the class lock guards it.
   */
  private static Schema schema;

	private static final String MSG = "com.ralnoro.dpro.formatter.FormatterFileParser";
	private static final String ARGS = "args";
	private static final String COMMAND = "command";
	private static final String ENVIRONMENT_VARS = "environmentVars";
	private static final String EP_RESULTS_FORMATTER = "ExternalProcessBasedResultsFormatter";
  private static final String FORMAT_TYPE = "formatType";
  private static final String FORMATTER_CLASS = "formatterClass";
  private static final String GROOVY_RESULTS_FORMATTER = "GroovyScriptResultsFormatter";
  private static final String JAR = "jar";
  private static final String RESULTS_FORMATTER = "ResultsFormatter";
	private static final String ROOT_ELEMENT = "Formatters";
  private static final String SCRIPT_FILE = "scriptFile";

	private static final String USE_STDERR_IN_ERRORS = "useStderrInErrorMessages";
	private static final String VERSION = "version";
  private static final String FORMATTERS_SCHEMA_1_5 =
  "com/ralnoro/schema/formatters-1.5.xsd";


  /**
   * Private: instances are created only inside parse, one per file.
   */
  private FormatterFileParser(ResultsFormatterFactory factory, File formatterFile)
	{
		super();
		this.factory = factory;
    this.formatterFile = formatterFile;
	}

	/**
	 * Looks up the localized message bundle on each call instead of caching it.
	 */
	private ResourceBundle getBundle()
	{
		return ResourceBundle.getBundle(MSG);
	}

	/**
	 * Compiles the schema on the first call only; later calls reuse it and just create a fresh
	 * Validator, because a Schema can be shared while a Validator is meant for one use at a time.
	 * A SAXException from compiling is rewrapped as an IOException that carries only its message.
	 */
	private static synchronized Validator getValidator() throws java.io.IOException 
	{
		if(schema == null)
		{
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            ClassLoader cl = FormatterFileParser.class.getClassLoader();
      URL schemaURL = cl.getResource(FORMATTERS_SCHEMA_1_5);
      try
			{
        schema = sf.newSchema(schemaURL);
			}
			catch(SAXException se)
			{
				throw new java.io.IOException(se.getMessage());
			}
		}

		Validator v = schema.newValidator();
		return v;
	}

	/**
	 * Registers formatters in document order. Each element updates the factory as soon as it is
	 * read, so an error in a later element leaves the earlier ones registered.
	 */
	private void handleParse() throws IOException
	{
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
    Document doc = null;

		try
    {
      // Do not resolve external entities from the formatter file.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
      InputSource is =
        new InputSource(new BufferedInputStream(new FileInputStream(formatterFile)));
			// Tells the parser to decode the file's bytes as UTF-8.
			is.setEncoding("UTF-8");
      doc = db.parse(is);
		}
    catch (FileNotFoundException fnfe)
    {
      fnfe.printStackTrace();
      throw fnfe;
    }
    catch (Exception e)
		{
			e.printStackTrace();
			String desc = getBundle().getString("Error.XMLParsing.fmt.txt"); //$NON-NLS-1$
      desc = MessageFormat.format(desc, formatterFile);
			throw new IOException(desc);
		}

    Element root = doc.getDocumentElement();

  	// A wrong root name is reported through handleUnknownElement with a null parent, which always
  	// throws.
  	if(! root.getNodeName().equals(ROOT_ELEMENT))
  		handleUnknownElement(root.getNodeName(), null);

  	String version = root.getAttribute(VERSION);
    // Only the exact version text 1.0 is accepted; a missing attribute is rejected the same way as
    // a wrong one.
    if((version == null) || !("1.0".equals(version)))
    {
      String desc = getBundle().getString("Error.UnsupportedVersion.fmt.txt"); //$NON-NLS-1$
      desc = MessageFormat.format(desc, version);
      throw new IOException(desc);
    }

  	NodeList children = root.getChildNodes();
  	// Guards against a null child list by treating it as zero children.
  	int childCount = children == null? 0 : children.getLength();
  	for(int i=0; i<childCount; i++)
  	{
  		Node child = children.item(i);
      // Only element nodes are dispatched; whitespace text, comments and other node types fall
      // through the switch and are skipped.
      switch(child.getNodeType())
      {
        case Node.ELEMENT_NODE:
        {
          String nodeName = child.getNodeName();
          if(EP_RESULTS_FORMATTER.equals(nodeName))
            handleEPBasedResultsFormatterNode(child);
          else if(GROOVY_RESULTS_FORMATTER.equals(nodeName))
            handleGroovyResultsFormatterNode(child);
          else if(RESULTS_FORMATTER.equals(nodeName))
            handleResultsFormatterNode(child);
          else
            handleUnknownElement(nodeName, root.getNodeName());
          break;
        }
      }
    }
  }

	/**
	 * Collects command, formatType, args, environment variables and the stderr flag, then stores
	 * an ExternalProcessInfo under the format type. Command and formatType are required; the
	 * others keep their defaults when absent: no args or env vars, appendEnvVars true and
	 * useStderrInErrors false.
	 */
	private void handleEPBasedResultsFormatterNode(Node node) throws IOException
	{
	    String formatType = null;
	    String command = null;
      List argList = null;
	    Map envVars = null;
      boolean appendEnvVars = true;
	    boolean useStderrInErrors = false;

		NodeList childNodes = node.getChildNodes();

		for(int i=0; i<childNodes.getLength(); i++)
		{
			Node child = childNodes.item(i);
			String name = child.getNodeName();
			switch(child.getNodeType())
			{
				case Node.ELEMENT_NODE:
				{
          // A repeated args, command or formatType element overwrites the earlier value, so the
          // last one wins.
          if(ARGS.equals(name))
            argList = handleArgsNode(child);
          else if(COMMAND.equals(name))
						command = getChildText(child);
					else if(ENVIRONMENT_VARS.equals(name))
					{
						// Several environmentVars elements accumulate into one map, but
						// appendEnvVars keeps only the flag returned for the last of them.
						if(envVars == null)
              envVars = new HashMap(1);
						appendEnvVars = handleEnvVarsNode(child, envVars);
					}
					else if(FORMAT_TYPE.equals(name))
						formatType = getChildText(child);
					else if(USE_STDERR_IN_ERRORS.equals(name))
					{
						String temp = getChildText(child);
						// Only a case-insensitive "true" yields true; any other text, including
						// null, gives false.
						useStderrInErrors = Boolean.parseBoolean(temp);
					}
					else
						handleUnknownElement(name, node.getNodeName());
					break;
				}
			}
		}

		// Check that required elements were provided...

		if(command == null)
		{
			ResourceBundle msg = getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt"; //$NON-NLS-1$
			String text = DProUtil.formatString(msg, key, COMMAND);
			throw new IOException(text);
		}

		if(formatType == null)
		{
			ResourceBundle msg = getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt"; //$NON-NLS-1$
      String text = DProUtil.formatString(msg, key, FORMAT_TYPE);
			throw new IOException(text);
		}

		// Now update the factory..

		// Create the ExternalProcessInfo object to hold
		// the info defining the call to the external process...

    ExternalProcessInfo epi = new ExternalProcessInfoImpl(command);
		// argList and envVars are still null here when their elements were absent.
		epi.addArgs(argList);
		epi.addEnvVars(envVars);
        epi.setAppendEnvVars(appendEnvVars);
    epi.setUseStderrInErrorMessages(useStderrInErrors);

		// A format type already in the factory is replaced by this entry.
		factory.addFormatTypeToFormatterMap(formatType, epi);
	}

  /**
   * Requires formatType and scriptFile, and checks that the script exists as a regular file before
   * building a GroovyScriptResultsFormatter for it.
   */
  private void handleGroovyResultsFormatterNode(Node node) throws IOException
	{
    String formatType = null;
    File scriptFile = null;

		NodeList childNodes = node.getChildNodes();

		for(int i=0; i<childNodes.getLength(); i++)
		{
			Node child = childNodes.item(i);
			String name = child.getNodeName();
			switch(child.getNodeType())
			{
				case Node.ELEMENT_NODE:
				{
          if(FORMAT_TYPE.equals(name))
            formatType = getChildText(child);
          else if(SCRIPT_FILE.equals(name))
            scriptFile = new File(getChildText(child));
					else
						handleUnknownElement(name, node.getNodeName());
					break;
				}
			}
		}

		// Check that required elements were provided...

    if(formatType == null)
    {
      ResourceBundle msg = getBundle();
      String key = "Error.UnspecifiedValue.fmt.txt"; //$NON-NLS-1$
      String text = DProUtil.formatString(msg, key, FORMAT_TYPE);
      throw new IOException(text);
    }

    if(scriptFile == null)
		{
			ResourceBundle msg = getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt"; //$NON-NLS-1$
      String text = DProUtil.formatString(msg, key, SCRIPT_FILE);
			throw new IOException(text);
		}

		// Make sure script file exists...

		if(!scriptFile.isFile())
		{
			ResourceBundle msg = getBundle();
			String key = "Error.GroovyFileDoesNotExist.fmt.txt"; //$NON-NLS-1$
			String text = DProUtil.formatString(msg, key, scriptFile.getAbsolutePath());
			throw new IOException(text);
		}

		// Now update the factory..

		GroovyScriptResultsFormatter gsrf = new GroovyScriptResultsFormatter(scriptFile);
    factory.addFormatTypeToFormatterMap(formatType, gsrf);
	}

	/**
	 * Requires formatType and formatterClass; jar is optional, and when it is absent the class is
	 * loaded through the system class loader.
	 */
	private void handleResultsFormatterNode(Node node) throws IOException
	{
		String formatType = null;
		String formatterClass = null;
		String jar = null;

		NodeList childNodes = node.getChildNodes();

		for(int i=0; i<childNodes.getLength(); i++)
		{
			Node child = childNodes.item(i);
			String name = child.getNodeName();
			switch(child.getNodeType())
			{
				case Node.ELEMENT_NODE:
				{
					if(FORMAT_TYPE.equals(name))
						formatType = getChildText(child);
					else if(FORMATTER_CLASS.equals(name))
						formatterClass = getChildText(child);
					else if(JAR.equals(name))
						jar = getChildText(child);
					else
						handleUnknownElement(name, node.getNodeName());
					break;
				}
			}
		}

		// Check that required elements were provided...

		if(formatType == null)
		{
			ResourceBundle msg = getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt"; //$NON-NLS-1$
      String text = DProUtil.formatString(msg, key, FORMAT_TYPE);
			throw new IOException(text);
		}

		if(formatterClass == null)
		{
			ResourceBundle msg = getBundle();
			String key = "Error.UnspecifiedValue.fmt.txt"; //$NON-NLS-1$
			String text = DProUtil.formatString(msg, key, FORMATTER_CLASS);
			throw new IOException(text);
		}

    // Now update the factory..

    try
    {
			ResultsFormatterFactory.ClassJarPair pair = new ResultsFormatterFactory.ClassJarPair(formatterClass, jar);
      factory.addFormatTypeToFormatterMap(formatType, pair);
    }
    catch(Exception e)
    {
			e.printStackTrace();
			throw new IOException(e.getMessage());
    }
  }

	/**
	 * Always throws. The parent is null when the unexpected element is the root itself, and
	 * MessageFormat renders that argument as the text null.
	 */
	private void handleUnknownElement(String elem, String parent) throws IOException
	{
		String desc = getBundle().getString("Error.UnknownElement.fmt.txt"); //$NON-NLS-1$
		desc = MessageFormat.format(desc, elem, parent);
		throw new IOException(desc);
	}

	/**
	 * Entry point used by ResultsFormatterFactory. It validates the whole file against the schema
	 * before any DOM work, so nothing reaches the factory from a file that fails validation.
	 */
	static void parse(ResultsFormatterFactory factory, String formatterFile)
	throws IOException
	{
    File file = new File(formatterFile);
    FormatterFileParser parser = new FormatterFileParser(factory, file);
		Validator v = getValidator();
    Source source = new StreamSource(file);
		try
		{
			v.validate(source);
		}
		catch(Exception e)
		{
      // Some validation exceptions carry no message; toString at least yields the exception class
      // name.
      String text = e.getMessage();
      if(text == null)
        text = e.toString();

			ResourceBundle msg = parser.getBundle();
			String desc = msg.getString("Error.Validating.fmt.txt");
      desc = MessageFormat.format(desc, formatterFile, text);
			throw new IOException(desc);
		}
		// Runs only after validation succeeded; the parser still applies its own checks, such as
		// the version attribute and the required elements.
		parser.handleParse();
	}


}
