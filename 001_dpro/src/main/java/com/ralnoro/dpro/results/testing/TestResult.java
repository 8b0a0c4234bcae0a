/*
 * Holds the outcome of one test run and converts it to and from a DOM element. The outcome covers
 * a result code, return codes, descriptions, output, associated files and per-command results.
 * write builds a testResult element with rc, files, testDesc, errorDesc, stdout, stderr and
 * commands children, and read walks such an element's children to refill the same fields, so the
 * element names used by both must stay in step. The result is kept as an int that also indexes
 * RESULT_STRINGS for its attribute text. Text values are written as CDATA sections and read back
 * through TestSuiteResult.getAllChildText, which joins an element's direct text children.
 */
package com.ralnoro.dpro.results.testing;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.formatter.FormatterWritable;
import com.ralnoro.dpro.results.CommandResults;
import com.ralnoro.dpro.results.CommandResultsImpl;
import com.ralnoro.dpro.results.InvalidResultFileException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that represents the results of running an individual dproc test. Each
 * test result object tracks the time of the test, the result of the test, and
 * any commands that were run in this test.
 *
 */
public class TestResult extends ResultBase implements FormatterWritable {
	/**
	 * Indexed by the RESULT_ constants, so the order must match them: RESULT_FAIL is 1, so its
	 * text is fail at index 1.
	 */
	private static final String[] RESULT_STRINGS = {
		"pass",
		"fail",
		"error",
		"timeout",
	};
	private static final String MSG = "com.ralnoro.dpro.results.testing.TestResult";
	private static final String COMMANDS = "commands";
	private static final String COMMAND = "command";
	private static final String DESC = "desc";
	private static final String ERROR_DESC = "errorDesc";
	private static final String EXPECTED = "expected";
	private static final String FILE = "file";
	private static final String FILES = "files";
	private static final String ITEM = "item";
	private static final String NAME = "name";
	private static final String RC = "rc";
	private static final String RESULT = "result";
	private static final String STDERR = "stderr";
	private static final String STDOUT = "stdout";
	private static final String TEST_DESC = "testDesc";
	private static final String TEST_RESULT = "testResult";
	private static final String TIME = "time";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	/** Serial version of this class, used for serialization */
	private static final long serialVersionUID = 1L;
	/** If test passed */
	public static final int RESULT_PASS = 0;
	/** If test failed */
	public static final int RESULT_FAIL = 1;
	/** If test had an error */
	public static final int RESULT_ERROR = 2;
	/** If test timed out */
	public static final int RESULT_TIMEOUT = 3;
	/**
	 * Expected to hold one of RESULT_PASS to RESULT_TIMEOUT, because getResultString uses it
	 * directly as an array index.
	 */
	private int result;
	private List commands; // <CommandResults>
	private String rc;
	private String expectedRC;
	private String errorDesc;
	private List associatedFiles; // <AssociatedFile>
	public TestResult(String name) {
		setName(name);
		// Until read or setExpectedRC replaces it, a test reports "-" as its expected return code.
		setExpectedRC("-");
		commands = new ArrayList(1);
		associatedFiles = new ArrayList();
	}
	/**
	 * Adds an associated file to the inderlying file structure.  This may be a
	 * log file, or perhaps something else, depending on the commands that were
	 * executed when running this test.  The type parameter should be the type
	 * of report that "owned" this file in some capacity (log, print, ...) or
	 * perhaps it should simply be data this file contains (csv, xml, ...).
	 *
	 * @param type Associated file's type
	 * @param desc Description of the file
	 * @param name Name of the file
	 */
	public void addAssociatedFile(String type, String desc, String name) {
		associatedFiles.add(new AssociatedFile(type, desc, name));
	}
	/** Adds a command result to this test result object */
	public void addCommand(CommandResults cr) {
		commands.add(cr);
	}
	/**
	 * Creates an element named name under parent. A null value gives an empty element, which
	 * getAllChildText reads back as null, so a null property survives a write followed by a read.
	 */
	private static final void appendProperty(
		Document doc, Element parent, String name, String value
	) {
		Element elem = doc.createElement(name);

		if(value != null)
			elem.appendChild(doc.createCDATASection(value));

		parent.appendChild(elem);
	}
	public CommandResults getCommand(int index) {
		return (CommandResults )commands.get(index);
	}
	public int getAssociatedFileCount() {
		return associatedFiles.size();
	}
	public AssociatedFile getAssociatedFile(int index) {
		return (AssociatedFile )associatedFiles.get(index);
	}
	public int getCommandCount() {
		return commands.size();
	}
	public String getErrorDescription() {
		return errorDesc;
	}
	public String getExpectedRC() {
		return expectedRC;
	}
	public String getRC() {
		return rc;
	}
	/**
	 * Returns the result of the test. Possible values are {@link
	 * #RESULT_PASS}, {@link #RESULT_FAIL}, {@link #RESULT_ERROR}, and {@link
	 * #RESULT_TIMEOUT}.
	 */
	public int getResult() {
		return result;
	}
	public String getResultString() {
		// A result outside 0 to 3, stored through setResult, makes this lookup throw
		// ArrayIndexOutOfBoundsException.
		return RESULT_STRINGS[getResult()];
	}
	public void read(Document doc, Element elem) throws
		InvalidResultFileException
	{
		setName(elem.getAttribute(NAME));

		String res = elem.getAttribute(RESULT);
		// Only these four exact strings are accepted. Any other value fails the whole read,
		// including a missing attribute, which getAttribute returns as an empty string.
		if(RESULT_STRINGS[RESULT_PASS].equals(res)) {
			setResult(RESULT_PASS);
		} else if(RESULT_STRINGS[RESULT_FAIL].equals(res)) {
			setResult(RESULT_FAIL);
		} else if(RESULT_STRINGS[RESULT_ERROR].equals(res)) {
			setResult(RESULT_ERROR);
		} else if(RESULT_STRINGS[RESULT_TIMEOUT].equals(res)) {
			setResult(RESULT_TIMEOUT);
		} else {
			ResourceBundle msg = ResourceBundle.getBundle(MSG);
			String desc = msg.getString("Error.InvalidResult.fmt.txt");
			desc = MessageFormat.format(desc, res);
			throw new InvalidResultFileException(desc);
		}

		try {
			// A missing or non-numeric time is ignored, leaving the time the object already held;
			// Long.parseLong of an absent attribute's empty string lands here.
			setTime(Long.parseLong(elem.getAttribute(TIME)));
		} catch(NumberFormatException nfe) {
			// No time, or it wasn't a valid number
		}

		NodeList childNodes = elem.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);

			if(child instanceof Element) {
				// Reusing elem does not disturb the loop, because childNodes was taken from the
				// original element before the loop began.
				elem = (Element )child;
				String elemName = elem.getNodeName();

				if(RC.equals(elemName)) {
					setRC(elem.getAttribute(VALUE));
					// getAttribute returns an empty string, not null, when rc has no expected
					// attribute, so the "-" default is overwritten with "" in that case.
					setExpectedRC(elem.getAttribute(EXPECTED));
				} else if(FILES.equals(elemName)) {
					// getElementsByTagName matches descendants at any depth in document order, not
					// only direct children.
					NodeList fileElemList = elem.getElementsByTagName(FILE);
					for(int j = 0; j < fileElemList.getLength(); j++) {
						elem = (Element )fileElemList.item(j);

						String type = elem.getAttribute(TYPE);

						String desc = null;
						NodeList temp = elem.getElementsByTagName(DESC);
						// Only the first desc found is used; a file without one gets a null
						// description.
						if(temp.getLength() > 0) {
							desc = TestSuiteResult.getAllChildText(
								(Element )temp.item(0)
							);
						}

						String name = null;
						temp = elem.getElementsByTagName(NAME);
						if(temp.getLength() > 0) {
							name = TestSuiteResult.getAllChildText(
								(Element )temp.item(0)
							);
						}

						addAssociatedFile(type, desc, name);
					}
				} else if(TEST_DESC.equals(elemName)) {
					// A testDesc element with no text yields null here.
					String testDesc = TestSuiteResult.getAllChildText(elem);
					setDescription(testDesc);
				} else if(COMMANDS.equals(elemName)) {
					NodeList cmdElemList = elem.getElementsByTagName(ITEM);

					for(int j = 0; j < cmdElemList.getLength(); j++) {
						elem = (Element )cmdElemList.item(j);

						NodeList temp = elem.getElementsByTagName(COMMAND);
						// Each item must hold exactly one command element. With zero or two, the
						// read fails and the message carries that count.
						if(temp.getLength() == 1) {
							Element cmdElem = (Element )temp.item(0);
							String cmd = TestSuiteResult.getAllChildText(cmdElem);
							CommandResultsImpl cr = new CommandResultsImpl(cmd);

							temp = elem.getElementsByTagName(RC);
							if(temp.getLength() > 0) {
								Element rcElem = (Element )temp.item(0);
								String rc = rcElem.getAttribute(VALUE);
								cr.setRC(rc);

								String expectedRC;
								// getAttributeNode lets an absent expected attribute stay null
								// here, unlike the test-level rc above, where absence gives an
								// empty string.
								Attr expectedAttr =
									rcElem.getAttributeNode(EXPECTED);
								if(expectedAttr == null) {
									expectedRC = null;
								} else {
									expectedRC = expectedAttr.getValue();
								}
								cr.setExpectedRC(expectedRC);
							}

							temp = elem.getElementsByTagName(TIME);
							if(temp.getLength() > 0) {
								Element timeElem = (Element )temp.item(0);
								String timeStr =
									TestSuiteResult.getAllChildText(timeElem);
								try {
									// Unlike the test's own time attribute, a non-numeric command
									// time aborts the whole read.
									long time = Long.parseLong(timeStr);
									cr.setTime(time);
								} catch(NumberFormatException nfe) {
									ResourceBundle msg =
										ResourceBundle.getBundle(MSG);
									String key = "Error.InvalidTime.fmt.txt";
									String desc = DProUtil.formatString(
										msg, key, timeStr
									);
									throw new InvalidResultFileException(desc);
								}
							}

							addCommand(cr);
						} else {
							ResourceBundle msg = ResourceBundle.getBundle(MSG);
							String key = "Error.CommandCount.fmt.txt";
							String desc = DProUtil.formatString(
								msg, key, temp.getLength() + ""
							);
							throw new InvalidResultFileException(desc);
						}
					}
				} else if(ERROR_DESC.equals(elemName)) {
					String errorDesc = TestSuiteResult.getAllChildText(elem);
					setErrorDescription(errorDesc);
				} else if(STDOUT.equals(elemName)) {
					String stdout = TestSuiteResult.getAllChildText(elem);
					setStdout(stdout);
				} else if(STDERR.equals(elemName)) {
					String stderr = TestSuiteResult.getAllChildText(elem);
					setStderr(stderr);
				}
			}
		}
	}
	public void setExpectedRC(String expectedRC) {
		this.expectedRC = expectedRC;
	}
	public void setErrorDescription(String errorDescription) {
		errorDesc = errorDescription;
	}
	public void setRC(String rc) {
		this.rc = rc;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public void write(Document doc, Element root) {
		Element elem = doc.createElement(TEST_RESULT);
		elem.setAttribute(NAME, getName());
		// -1 marks an unset time, and the attribute is then left out; read copes with this through
		// its NumberFormatException catch.
		if(getTime() != -1L) {
			elem.setAttribute(TIME, getTime() + "");
		}
		elem.setAttribute(RESULT, getResultString());

		Element rcElem = doc.createElement(RC);
		// Concatenating with an empty string turns a null rc into the text null, which read then
		// returns as the string "null".
		rcElem.setAttribute(VALUE, getRC() + "");
		rcElem.setAttribute(EXPECTED, getExpectedRC());
		elem.appendChild(rcElem);

		// The files element is appended even when there are no files, so read still finds it and
		// simply adds nothing.
		Element filesElem = doc.createElement(FILES);
		if(getAssociatedFileCount() > 0) {
			int count = getAssociatedFileCount();
			for(int i = 0; i < count; i++) {
				AssociatedFile file = getAssociatedFile(i);

				Element temp = doc.createElement(FILE);
				// A null type leaves out the attribute, and read then gets an empty string as the
				// type.
				if(file.getType() != null)
					temp.setAttribute(TYPE, file.getType());

				// desc and name elements are always written, empty when the value is null, so read
				// maps them back to null.
				Element childNode = doc.createElement(DESC);
				if(file.getDescription() != null)
					childNode.appendChild(
						doc.createCDATASection(file.getDescription())
					);
				temp.appendChild(childNode);

				childNode = doc.createElement(NAME);
				if(file.getName() != null)
					childNode.appendChild(
						doc.createCDATASection(file.getName())
					);
				temp.appendChild(childNode);

				filesElem.appendChild(temp);
			}
		}
		elem.appendChild(filesElem);

		// These four children are always written, empty when their value is null, which keeps the
		// element layout fixed for read.
		appendProperty(doc, elem, TEST_DESC, getDescription());
		appendProperty(doc, elem, ERROR_DESC, getErrorDescription());
		appendProperty(doc, elem, STDOUT, getStdout());
		appendProperty(doc, elem, STDERR, getStderr());

		Element commandsElem = doc.createElement(COMMANDS);
		for(int i = 0; i < getCommandCount(); i++) {
			CommandResults cr = getCommand(i);

			Element itemElem = doc.createElement(ITEM);
			appendProperty(doc, itemElem, COMMAND, cr.getCommand());

			rcElem = doc.createElement(RC);
			rcElem.setAttribute(VALUE, cr.getRC());
			rcElem.setAttribute(EXPECTED, cr.getExpectedRC());
			itemElem.appendChild(rcElem);
			// The command time is written as element text rather than an attribute, matching how
			// read finds it with getElementsByTagName and parses it.
			appendProperty(doc, itemElem, TIME, cr.getTime() + "");

			commandsElem.appendChild(itemElem);
		}
		elem.appendChild(commandsElem);


		// Each call appends a new testResult element to root, so writing the same object twice
		// gives two copies.
		root.appendChild(elem);
	}
	/**
	 * Holds one file's type, description and name, any of which may be null; write then omits the
	 * type attribute or leaves the desc or name element empty.
	 */
	public static class AssociatedFile {
		private String type;
		private String desc;
		private String name;
		public AssociatedFile(String type, String desc, String name) {
			this.type = type;
			this.desc = desc;
			this.name = name;
		}
		public String getDescription() {
			return desc;
		}
		public String getName() {
			return name;
		}
		public String getType() {
			return type;
		}
	}
	@Override
	public String getRootElementName() {
		// Same text as TEST_RESULT, the element name that write creates.
		return "testResult";
	}
}
