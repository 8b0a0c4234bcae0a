package com.ralnoro.dpro.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;

/**
 * Enables parsing of DPRO XML inputs (build files and defines files) to access file system paths, common system
 * properties, and other generic file parsing tasks.
 */
public abstract class FileParserBase
{

	/**
	 * Variables defined in a properties file, loaded through {@link #handlePropertiesFileNode(Element)}
	 */
	private Properties variables;

	// Common XML element names
	// The "append" flag for the "envVar" and "envVars" elements.
	private static final String APPEND = "append";
	// The "arg" element.
	private static final String ARG = "arg";
	// The "name" attribute.
	protected static final String NAME = "name";
	// The "loadPropertiesFile" element.
	protected static final String PROPERTIES_FILE = "loadPropertiesFile";
	// The "relativePath" attribute.
	protected static final String RELATIVE_PATH = "relativePath";
	// The "var" element.
	private static final String VAR = "var";
	// A scripting engine's "version" attribute.
	protected static final String VERSION = "version";

	// Attributes of "arg" elements, which can represent file paths.
	protected static final String TYPE = "type";
	protected static final String TYPE_TEXT = "text";
	protected static final String TYPE_LOCATION = "location";
	protected static final String RELATIVE_TO = "relativeTo";
	protected static final String RELATIVE_TO_THIS_FILE = "this";
	protected static final String RELATIVE_TO_COMMAND = "command";

	// Attributes for controlling whether elements are loaded
	private static final String LOAD = "load";
	private static final String LOAD_ON_UNIX = "loadOnUnix";
	private static final String LOAD_ON_WINDOWS = "loadOnWindows";
	private static final String LOAD_ON_ZOS = "loadOnZOS";

	// Prefixes that mark unconfigured parameter values.
	protected static final String UNCONFIGURED_PARAM_PREFIX_1 = "!unconfigured_";
	protected static final String UNCONFIGURED_PARAM_PREFIX_2 = "@unconfigured_";

	/**
	 * Prints a message to the command line, if the appropriate debug property is enabled.
	 * 
	 * @param text the message to print
	 * 
	 * @see #getDebugProperty()
	 * @see #getDebugHeader()
	 */
	protected void debugPrint(String text)
	{
		// Boolean.getBoolean is true only when the named system property equals "true", ignoring
		// case; an unset property or any other value keeps output off.
		if (Boolean.getBoolean(getDebugProperty()))
		{
			System.out.println(getDebugHeader() + ": " + text);
		}
	}

	/**
	 * Returns a "ensured absolute path", given a "command" string specified in a text-based DPRO file.
	 * <p>
	 * This method takes a path, which can be a relative path like "foo/bar.exe", or an absolute path like
	 * "c:/temp/abc.bat". If the path is not absolute, it is considered relative to the folder of the current XML file,
	 * and is made absolute.
	 * 
	 * @param command a possibly relative command like "script.bat"
	 * 
	 * @return an absolute file path like "c:/foo/bin/script.bat"
	 */
	protected String ensureAbsolute(String command)
	{
		// Is the command relative to the XML file?
		File temp = new File(command);
		// An absolute command is only slash-normalized; it is not canonicalized, so "..", if
		// present, stays in it.
		if (!temp.isAbsolute())
		{
			// Then it is relative to the parent of the XML file. Make it absolute.
			temp = new File(getXMLFile().getParentFile(), command);
			try
			{
				// The canonical path removes "." and ".." parts, e.g. "bin/../x.bat" next to
				// "c:/app/build.xml" becomes "c:/app/x.bat".
				command = temp.getCanonicalPath();
			}
			catch (IOException ioe)
			{
				// If canonicalization fails, the absolute path may still contain "." or "..".
				command = temp.getAbsolutePath();
			}
		}

		return DProUtil.fixSlashes(command);
	}

	/**
	 * The text to print at the beginning of each System.out debug output line.
	 * 
	 * @return the text to print at the beginning of all debug lines
	 */
	protected abstract String getDebugHeader();

	/**
	 * The name of the system property that, if defined, will enable debug output from this class.
	 * 
	 * @return name of the system property to read
	 */
	protected abstract String getDebugProperty();

	/**
	 * Retrieves the value of the variable, using the properties that are loaded through the "loadPropertiesFile"
	 * element.
	 * 
	 * @param varName the name of the variable to replace
	 * 
	 * @return the value of the variable, or the original text if it wasn't found
	 */
	private String getVariableValue(String varName)
	{
		// An unknown variable returns its own "${name}" text, so "${foo}" with no foo defined
		// stays "${foo}" in the output.
		String value = "${" + varName + "}";

		if (variables != null && variables.get(varName) != null)
		{
			value = (String) variables.get(varName);
		}

		return value;
	}

	/**
	 * Gets the DPRO core or defines XML file that is currently being parsed.
	 * 
	 * @return the current DPRO XML file's absolute path.
	 */
	protected abstract File getXMLFile();

	/**
	 * Handles a DPRO build file's "args" element, which is a set of arguments passed into a command. Any variable
	 * replacement is handled automatically. Each argument can be of "type='text'", which is the default, or of
	 * "type='location'", where the arg value is treated as a location, and turned into an absolute path.
	 * <p>
	 * Variables can also exist inside of the "type" attribute. This allows "type" to be defined through a system
	 * property. The only valid values for "type" are "text" and "location".
	 * 
	 * @param elem the "args" element
	 * @param command the current value of the "command" attribute. Location arguments that are relative to the
	 * command are resolved against its folder.
	 * 
	 * @return a List of Strings representing the command-line arguments. If no args are found, null is returned.
	 * 
	 * @throws IOException if an invalid "type" or "relativeTo" value is used for an "arg" element
	 */
	protected List handleArgsNode(Element elem, String command) throws IOException
	{
		// Stays null when the element has no "arg" child, so callers get null rather than an empty
		// list.
		List argList = null;
		List children = elem.getChildren();
		Iterator i = children.iterator();
		while (i.hasNext())
		{
			Element child = (Element) i.next();
			String childName = child.getName();
			if (ARG.equals(childName))
			{
				String arg = child.getText();

				arg = replaceVariables(arg);

				String type = child.getAttributeValue(TYPE);
				if (type == null)
				{
					type = TYPE_TEXT;
				}
				// Replaced before the check, so type="${argType}" can come from a loaded
				// properties file; the result must then be exactly "text" or "location".
				type = replaceVariables(type);
				if (TYPE_LOCATION.equals(type))
				{
					String origArg = arg;

					// This argument represents a location of something on the file system.
					// If it is relative, it can be relative to either the command, or to the build file.
					// Either way, we want to always return a fully qualified, absolute path.
					String relativeTo = child.getAttributeValue(RELATIVE_TO);
					// Unlike "type", this attribute is compared as written, with no ${...}
					// replacement.
					if (relativeTo == null)
					{
						// The default
						relativeTo = RELATIVE_TO_THIS_FILE;
					}

					File newArgFile = null;
					if (RELATIVE_TO_THIS_FILE.equals(relativeTo))
					{
						File parentDir = getXMLFile().getParentFile();
						newArgFile = new File(parentDir, arg);
					}
					else if (RELATIVE_TO_COMMAND.equals(relativeTo))
					{
						// If the command has no folder part, commandDir is null and the arg
						// resolves against the process working directory.
						File commandDir = new File(command).getParentFile();
						newArgFile = new File(commandDir, arg);
					}
					else
					{
						throw new IOException("Invalid 'relativeTo' for 'arg': " + relativeTo);
					}

					try
					{
						arg = newArgFile.getCanonicalPath();
					}
					catch (IOException ioe)
					{
						arg = newArgFile.getAbsolutePath();

						// The absolute path may still contain mixed slashes
						arg = DProUtil.fixSlashes(arg);
					}

					debugPrint("... arg (relative to: " + relativeTo + "): \"" + origArg + "\" => \"" + arg + "\"");
				}
				else if (TYPE_TEXT.equals(type))
				{
					debugPrint("... arg: \"" + arg + "\"");
				}
				else
				{
					throw new IOException("Invalid 'type' for 'arg': " + type);
				}

				if (argList == null)
				{
					argList = new ArrayList(1);
				}

				argList.add(arg);
			}
		}

		return argList;
	}

	/**
	 * Handle a declaration of environment variables.
	 * 
	 * @param elem the "envVars" element
	 * @param envVars a Map that the environment variables declared in the element are put into
	 * 
	 * @return true if the current environment variables should merely be appended to by this Map; false if the current
	 * environment variables should be completely replaced by this Map.
	 */
	protected boolean handleEnvVarsNode(Element elem, Map envVars)
	{
		// With no "append" attribute, temp stays null and parseBoolean(null) is false, so the
		// default is to replace the environment.
		String temp = elem.getAttributeValue(APPEND);
		// Replace ${foo} vars in the flag
		temp = replaceVariables(temp);
		boolean append = Boolean.parseBoolean(temp);

		Iterator i2 = elem.getChildren().iterator();

		while (i2.hasNext())
		{
			Element child = (org.jdom.Element) i2.next();
			String childName = child.getName();
			if (VAR.equals(childName))
			{
				String name = child.getAttributeValue(NAME);
				// Replace ${foo} vars in the envVar
				name = replaceVariables(name);

				String value = child.getText();
				// Replace ${foo} vars in the envVar
				value = replaceVariables(value);
				// A later var with the same name overwrites an earlier one in the map.
				envVars.put(name, value);
			}
		}

		return append;
	}

	/**
	 * Loads a properties file (a Java .properties file). Variables are added to internal properties, so other elements
	 * can use those values as names in dynamic replacement expressions.
	 * 
	 * @param elem the "loadPropertiesFile" element
	 * 
	 * @throws IOException if file doesn't exist, or can't be read, or isn't a properties file
	 */
	protected void handlePropertiesFileNode(Element elem) throws IOException
	{
		// The load attributes are checked first, so a skipped element's file is never resolved or
		// opened.
		if (!shouldLoad(elem, PROPERTIES_FILE))
		{
			return;
		}

		String fileName = elem.getText();

		// Replace ${foo} vars in the file name
		fileName = replaceVariables(fileName);

		// A relative file name is resolved against the folder of the current XML file.
		fileName = ensureAbsolute(fileName);

		debugPrint("Loading properties file: " + fileName);

		// Properties accumulate across all loaded files; a key in a later file overrides the same
		// key from an earlier one.
		if (variables == null)
		{
			variables = new Properties();
		}

		// Opened before the try: if opening fails it throws FileNotFoundException and there is
		// nothing to close.
		InputStream in = new BufferedInputStream(new FileInputStream(fileName));
		try
		{
			variables.load(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Replaces all variables like ${foo} in the given text with their associated value. Variables without a value are
	 * left as they are.
	 * 
	 * @param text any text that may contain variables, or null
	 * 
	 * @return null if text is null. Otherwise, either the passed-in text, or the variable replaced text.
	 */
	protected String replaceVariables(String text)
	{
		if (text == null)
		{
			return null;
		}
		else if (variables == null || variables.size() == 0)
		{
			// With no variables loaded, the text is returned unchanged, including any "${...}" in
			// it.
			return text;
		}

		char[] chars = text.toCharArray();
		int charCount = chars.length;
		StringBuilder buffer = new StringBuilder();
		int pos = 0;
		// Stops one short of the end because a '$' needs a following character; a trailing '$' is
		// copied by the tail append below.
		for (int i = 0; i < charCount - 1; i++)
		{
			if (chars[i] == '$')
			{
				char nextChar = chars[++i];
				switch (nextChar)
				{
				case '{':
					// It's the start of a new variable: ${abc}
					buffer.append(chars, pos, i - pos - 1);
					pos = i - 1; // saves "${"
					// Without a closing '}', pos stays at "${" and the rest is copied verbatim:
					// "a${b" stays "a${b".
					while (++i < charCount)
					{
						if (chars[i] == '}')
						{
							// For "x${ab}y": '$' at 1, '{' at 2, pos=1, '}' at 5, so the name
							// starts at 3 with length 2, giving "ab"; pos then becomes 6.
							String var = new String(chars, pos + 2, i - (pos + 2)); // get "abc"
							String replacement = getVariableValue(var);
							// Replacement values are appended and never rescanned, so a value
							// containing "${x}" is not expanded further.
							buffer.append(replacement);
							pos = i + 1;

							break;
						}
					}
					break;
				}
			}
		}

		if (pos < charCount)
		{
			buffer.append(chars, pos, charCount - pos);
		}

		return buffer.toString();
	}

	/**
	 * Determines whether an element with "load attributes" (ie, "load", "loadOnUnix", etc) should be loaded, based on
	 * the current OS.
	 * 
	 * @param elem the XML element with optional "load", "loadOnUnix", etc attributes
	 * @param name the name of the XML element, used for debug output
	 * 
	 * @return true if the item should be loaded
	 */
	protected boolean shouldLoad(Element elem, String name)
	{
		boolean load = true;

		// First see if we should be loaded or not
		String loadStr = elem.getAttributeValue(LOAD);
		if (loadStr != null)
		{
			// Replace ${} in case "load" is defined as a param so we can set it externally.
			loadStr = replaceVariables(loadStr);
			// A false "load" wins: the OS-specific attribute is then never read. A true "load" can
			// still be turned off by it.
			load = Boolean.parseBoolean(loadStr);
		}

		// If we're set to be loaded, then look closer to see what operating systems the configuration wants to be loaded
		if (load)
		{
			// If the configuration has a loadOn<os> attribute for the current OS, use it.
			loadStr = (DProUtil.osIsWindows() ? LOAD_ON_WINDOWS : DProUtil.osIsZOS() ? LOAD_ON_ZOS : LOAD_ON_UNIX);
			// Only one OS attribute is read: Windows is tested first, then z/OS, and every other
			// OS uses "loadOnUnix".
			loadStr = elem.getAttributeValue(loadStr);
			if (loadStr != null)
			{
				// Replace ${} in case "loadOnXXX" is defined as a param so we can set it externally.
				loadStr = replaceVariables(loadStr);
				load = Boolean.parseBoolean(loadStr);
			}
		}

		debugPrint("Loading '" + name + "'?: " + load);

		return load;
	}
}
