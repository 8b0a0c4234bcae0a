package com.ralnoro.dpro.results.testing;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.XmlUtil;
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
 * The class <code>TestResult</code> contains the information from the results of
 * a test testcase.
 */
public class TestResult extends ResultBase implements FormatterWritable
{

  /** The result from the test was pass */
  public static final int RESULT_PASS = 0;

  /** The result from the test was fail */
  public static final int RESULT_FAIL = 1;

  /** The test had an error running */
  public static final int RESULT_ERROR = 2;

  /** The test had a timeout error */
  public static final int RESULT_TIMEOUT = 3;

  /** The test had a warning error */
  public static final int RESULT_WARNING = 4;

  // The description of the expected RCs for the test
  private String expectedRCs;

  // The list of associated files for the test case
  private List associatedFiles;

  // The list of commands for running the test case
  private List commands;

  // The actual return code received from running the test
  private String rc;

  // All return code(s) that should generate warning status
  private String warningRCs;

  // The result of the test
  private int result;

  // A description of the result
  private String resultDesc;

  // Holds the actual Strings representing the testcase results
  private static final String[] RESULT_STRINGS = new String[]
  {
    "pass",
    "fail",
    "error",
    "timeout",
    "warning"
  };

  // The name of the resource bundle containing messages
  private static final String MSG =
    "com.ralnoro.dpro.results.testing.TestResult";

  // Used for serialization
  private static final long serialVersionUID = 1L;


  // The different names of the elements within the test result
  // xml files.

  private static final String COMMANDS = "commands";
  private static final String COMMAND = "command";
  private static final String ERROR_DESC = "errorDesc";
  private static final String EXPECTED = "expected";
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
  private static final String VALUE = "value";
  private static final String WARNING = "warning";


  /**
   * Creates a new <code>TestResult</code> object.
   *
   * @param name The name of the <code>TestResult</code>.
   */
  public TestResult(String name)
  {
    // result is not set here, so it starts at 0, which is RESULT_PASS, until setResult or read
    // changes it.
    super();
    setName(name);
    // "-" stands for expected RCs that are not set. Reading an rc element with no expected
    // attribute replaces it with "".
    setExpectedRCs("-"); // Not set yet
    // Initial capacity 1 sizes the list for the usual single command. It still grows as needed.
    commands = new ArrayList(1);
    associatedFiles = new ArrayList();
  } // constructor


  /**
   * Adds a <code>AssociatedFile</code> to the list associated with this test result.
   *
   * @param file The <code>AssociatedFile</code> to add.
   */
  public void addAssociatedFile(AssociatedFile file)
  {
    // Null entries are rejected so that getAssociatedFile and write can call methods on every
    // element without a check.
    if (file == null)
    {
      throw new NullPointerException("file cannot be null");
    } // if
    // Files keep insertion order, which write follows when emitting the files element.
    associatedFiles.add(file);
  } // addAssociatedFile()


  /**
   * Adds an AssociatedFile to the list.  All inputs to this method may be null
   * or empty.
   *
   * @param type Indicate the file type
   * @param desc Indicate a description of the associated file
   * @param name Indicate the name of the file
   */
  public void addAssociatedFile(String type, String desc, String name)
  {
    AssociatedFile file = new AssociatedFile(type, desc, name);
    addAssociatedFile(file);
  } // addAssociatedFile()


  /**
   * Adds a <code>CommandResults</code> to the list associated with this test case result.
   *
   * @param cr The <code>CommandResults</code> to add.
   */
  public void addCommand(CommandResults cr)
  {
    commands.add(cr);
  } // addCommand()


  /**
   * Gets the <code>CommandResults</code> at the specified index.
   *
   * @param index The index of the <code>CommandResults</code> to get.
   * @return The <code>CommandResults</code> at the specified index.
   */
  public CommandResults getCommand(int index)
  {
    // The cast assumes that only CommandResults were added. An index outside
    // 0..getCommandCount()-1 throws IndexOutOfBoundsException.
    return (CommandResults) commands.get(index);
  } // getCommand()


  /**
   * Gets the number of <code>AssociatedFile</code>s that are associated with this test result.
   *
   * @return The number of <code>AssociatedFile</code>s that are associated with this test result.
   */
  public int getAssociatedFileCount()
  {
    return associatedFiles.size();
  } // getAssociatedFileCount()


  /**
   * Gets the <code>AssociatedFile</code> at the specified index.
   *
   * @param index The index of the <code>AssociatedFile</code> to get.
   * @return The <code>AssociatedFile</code> at the specified index.
   */
  public AssociatedFile getAssociatedFile(int index)
  {
    return (AssociatedFile) associatedFiles.get(index);
  } // getAssociatedFile( int )


  /**
   * Gets the number of <code>CommandResults</code> associated with the test result.
   *
   * @return The number of <code>CommandResults</code> associated with the test result.
   */
  public int getCommandCount()
  {
    return commands.size();
  } // getCommandCount()


  /**
   * Gets the description of the expected RCs.
   *
   * @return The description of the expected RCs.
   */
  public String getExpectedRCs()
  {
    return expectedRCs;
  } // getExpectedRCs()


  /**
   * Gets the RC returned from running the test.
   *
   * @return The RC returned from running the test.
   */
  public String getRC()
  {
    return rc;
  } // getRC()


  /**
   * Gets the result of the test.
   *
   * @return The result of the test.
   */
  public int getResult()
  {
    return result;
  } // getResult()


  /**
   * Gets the description associated with the <code>result</code>.
   *
   * @return The description associated with the <code>result</code>.
   */
  public String getResultDescription()
  {
    return resultDesc;
  } // getResultDescription()


  /**
   * Gets the <code>String</code> specifying the results of the test.
   *
   * @return The <code>String</code> specifying the results of the test.
   */
  public String getResultString()
  {
    // result must be one of the RESULT_* constants (0 to 4). Any other value throws
    // ArrayIndexOutOfBoundsException here, and so in write.
    return RESULT_STRINGS[getResult()];
  } // getResultString()


  /**
   * Gets the RC or RCs which when returned from running the test cause the status
   * of the test to be reported as warning.
   *
   * @return the RC or RCs which when returned from running the test cause the status
   * of the test to be reported as warning.
   */
  public String getWarningRCs()
  {
    return warningRCs;
  } // getWarningRCs()


  /**
   * Gets the name of the root element for the <code>TestResult</code> object.
   *
   * @return The name of this root element.
   */
  public String getRootElementName()
  {
    return TEST_RESULT;
  } // getRootElementName()


  /**
   * @see com.ralnoro.dpro.formatter.FormatterWritable#read(org.w3c.dom.Document, org.w3c.dom.Element)
   */
  public void read(Document doc, Element elem)
  throws InvalidResultFileException
  {
    // Get the test name
    setName(elem.getAttribute(NAME));

    // Get the result
    String res = elem.getAttribute(RESULT);
    // Matching is exact and case-sensitive. A missing result attribute reads as "" and falls
    // through to the error below.
    if (RESULT_STRINGS[RESULT_PASS].equals(res)) {
      setResult(RESULT_PASS);
    }
    else if (RESULT_STRINGS[RESULT_FAIL].equals(res)) {
      setResult(RESULT_FAIL);
    }
    else if (RESULT_STRINGS[RESULT_ERROR].equals(res)) {
      setResult(RESULT_ERROR);
    }
    else if (RESULT_STRINGS[RESULT_TIMEOUT].equals(res)) {
      setResult(RESULT_TIMEOUT);
    }
    else if (RESULT_STRINGS[RESULT_WARNING].equals(res)) {
      setResult(RESULT_WARNING);
    }
    else
    {
      // The message names the offending result text. Reading stops before the time and child
      // elements are parsed.
      ResourceBundle msg = ResourceBundle.getBundle(MSG);
      String desc = msg.getString("Error.InvalidResult.fmt.txt");
      desc = MessageFormat.format(desc, res);
      throw new InvalidResultFileException(desc);
    } // else

    // Get the time that it took to run the test (may not be there
    // if the test case errors)
    try
    {
      // A missing time attribute gives "", which fails parseLong. The exception is swallowed, so
      // the time keeps its earlier value (-1 on a fresh object).
      setTime(Long.parseLong(elem.getAttribute(TIME)));
    }
    catch (NumberFormatException nfe) {
      // Do nothing
    } // catch

    // Get all the needed information from its children nodes
    NodeList childNodes = elem.getChildNodes();
    // Only direct children are walked, and element names not handled below are ignored. childNodes
    // was taken before the loop, so reassigning elem inside it does not change the iteration.
    for (int i = 0; i < childNodes.getLength(); i++)
    {
      Node child = childNodes.item(i);
      if (child instanceof Element)
      {
        elem = (Element) child;
        String elemName = elem.getNodeName();
        if (RC.equals(elemName))
        {
          // A missing value or expected attribute reads as "", not null.
          setRC(elem.getAttribute(VALUE));
          setExpectedRCs(elem.getAttribute(EXPECTED));
          String warning = elem.getAttribute(WARNING);
          // warningRCs is only set when the attribute is non-empty. write always emits the
          // attribute, so an unset value reads back as null.
          if (warning.length() > 0)
          {
            setWarningRCs( warning );
          } // if
        } // if
        else if (FILES.equals(elemName))
        {
          // Searches all descendants of files, so nested file elements are also read.
          NodeList fileElemList = elem.getElementsByTagName(AssociatedFile.ROOT_ELEM_NAME);
          for (int j = 0; j < fileElemList.getLength(); j++)
          {
            elem = (Element) fileElemList.item(j);
            AssociatedFile file = new AssociatedFile();
            file.read(doc, elem);
            // Files are appended to the existing list. Reading twice into the same object
            // duplicates them, and the same holds for commands.
            addAssociatedFile(file);
          } // for
        } // if
        else if (TEST_DESC.equals(elemName))
        {
          String testDesc = XmlUtil.getAllChildText(elem);
          setDescription(testDesc);
        } // if
        else if (COMMANDS.equals(elemName))
        {
          // Every item descendant of commands is taken as one command result.
          NodeList cmdElemList = elem.getElementsByTagName(ITEM);
          for (int j = 0; j < cmdElemList.getLength(); j++)
          {
            elem = (Element) cmdElemList.item(j);

            NodeList temp = elem.getElementsByTagName(COMMAND);
            // Each item must hold exactly one command element. Zero or several reject the whole
            // file.
            if (temp.getLength() != 1)
            {
              ResourceBundle msg = ResourceBundle.getBundle(MSG);
              String key = "Error.CommandCount.fmt.txt";
              String desc = DProUtil.formatString(msg, key, "" + temp.getLength());
              throw new InvalidResultFileException(desc);
            } // if
            Element cmdElem = (Element) temp.item(0);
            String cmd = XmlUtil.getAllChildText(cmdElem);

            CommandResultsImpl cr = new CommandResultsImpl(cmd);

            // rc is optional. When it is absent, the command's RC and expected RC stay as the
            // CommandResultsImpl constructor left them.
            temp = elem.getElementsByTagName(RC);
            if (temp.getLength() > 0)
            {
              Element rcElem = (Element) temp.item(0);
              String rc = rcElem.getAttribute(VALUE);
              cr.setRC(rc);
              String expectedRC = null;
              // getAttributeNode tells an absent attribute (null) from an empty one ("").
              // getAttribute for value above cannot, so a missing expected gives null but a
              // missing value gives "".
              Attr expectedAttr = rcElem.getAttributeNode(EXPECTED);
              if (expectedAttr != null) {
                expectedRC = expectedAttr.getValue();
              }
              cr.setExpectedRC(expectedRC);
            } // if

            // At this level time is element text rather than an attribute. Unlike the test-level
            // time, text that is not numeric rejects the file.
            temp = elem.getElementsByTagName(TIME);
            if (temp.getLength() > 0)
            {
              Element timeElem = (Element) temp.item(0);
              String timeStr = XmlUtil.getAllChildText(timeElem);
              try
              {
                long time = Long.parseLong(timeStr);
                cr.setTime(time);
              }
              catch (NumberFormatException nfe)
              {
                ResourceBundle msg = ResourceBundle.getBundle(MSG);
                String key = "Error.InvalidTime.fmt.txt";
                String desc = DProUtil.formatString(msg, key, timeStr);
                throw new InvalidResultFileException(desc);
              } // catch
            } // if

            // Commands are added in document order, which write preserves.
            addCommand(cr);
          } // for
        } // if
        else if (ERROR_DESC.equals(elemName))
        {
          String errorDesc = XmlUtil.getAllChildText(elem);
          setResultDescription(errorDesc);
        } // if
        else if (STDOUT.equals(elemName))
        {
          String stdout = XmlUtil.getAllChildText(elem);
          setStdout(stdout);
        } // if
        else if (STDERR.equals(elemName))
        {
          String stderr = XmlUtil.getAllChildText(elem);
          setStderr(stderr);
        } // if
      } // if
    } // for
  } // read( Document, Element )


  /**
   * Sets the expected RC.
   *
   * @param expected The expected RC.
   * @see #getExpectedRCs()
   */
  public void setExpectedRCs(String expected)
  {
    expectedRCs = expected;
  } // setExpectedRCs( String )


  /**
   * Sets the RC returned from running the test.
   *
   * @param rc The RC returned from running the test.
   * @see #getRC()
   */
  public void setRC(int rc)
  {
    setRC(Integer.toString(rc));
  } // setRC( int )


  /**
   * Sets the RC returned from running the test.
   *
   * @param rc The RC returned from running the test.
   * @see #getRC()
   */
  public void setRC(String rc)
  {
    this.rc = rc;
  } // setRC()


  /**
   * Sets the result of the test.
   *
   * @param result The result of the test.
   * @see #getResult()
   * @see #getResultDescription()
   * @see #getResultString()
   */
  public void setResult(int result)
  {
    this.result = result;
  } // setResult( int )


  /**
   * Sets the description of the result.
   *
   * @param resultDescription The description of the result.
   * @see #getResultDescription()
   */
  public void setResultDescription(String resultDescription)
  {
    this.resultDesc = resultDescription;
  } // setResultDescription( String )


  /**
   * Sets the RC or RCs for which execution will be considered as warning.
   *
   * @param warningRCs the RC or RCs for which execution will be considered as warning.
   * @see #getWarningRCs()
   */
  public void setWarningRCs(String warningRCs)
  {
    this.warningRCs = warningRCs;
  } // setWarningRCs( String )


  /**
   * @see com.ralnoro.dpro.formatter.FormatterWritable#write(org.w3c.dom.Document, org.w3c.dom.Element)
   */
  public void write(Document doc, Element root)
  {
    Element elem = doc.createElement(TEST_RESULT);
    elem.setAttribute(NAME, getName());
    // An unset time (-1) is left out, matching read(), which then keeps -1.
    if (getTime() != -1)
    {
      elem.setAttribute(TIME, "" + getTime());
    } // if
    // Throws if result is outside the RESULT_* range. See getResultString.
    elem.setAttribute(RESULT, getResultString());

    Element rcElem = doc.createElement(RC);
    rcElem.setAttribute(VALUE, getRC());
    rcElem.setAttribute(EXPECTED, getExpectedRCs());
    // The warning attribute is always written. read() only restores it when non-empty.
    rcElem.setAttribute(WARNING, getWarningRCs());
    elem.appendChild(rcElem);

    // The files element is written even when there are no associated files.
    Element filesElem = doc.createElement(FILES);
    int count = 0;
    if (getAssociatedFileCount() > 0)
    {
      count = getAssociatedFileCount();
      for (int i = 0; i < count; i++)
      {
        AssociatedFile file = getAssociatedFile(i);
        file.write(doc, filesElem);
      } // for
    } // if
    elem.appendChild(filesElem);

    // Write out the description of the test.
    XmlUtil.addTagWithTextContent(doc, elem, TEST_DESC, getDescription());

    // Write out the result description
    XmlUtil.addTagWithTextContent(doc, elem, ERROR_DESC, getResultDescription());

    // Write out the STDOUT and STDERR output
    XmlUtil.addTagWithTextContent(doc, elem, STDOUT, getStdout());
    XmlUtil.addTagWithTextContent(doc, elem, STDERR, getStderr());

    Element commandsElem = doc.createElement(COMMANDS);
    for (int i = 0; i < getCommandCount(); i++)
    {
      CommandResults cr = getCommand(i);
      Element itemElem = doc.createElement(ITEM);

      // One command element per item, which read() requires.
      XmlUtil.addTagWithTextContent(doc, itemElem, COMMAND, cr.getCommand());

      rcElem = doc.createElement(RC);
      rcElem.setAttribute(VALUE, cr.getRC());
      rcElem.setAttribute(EXPECTED, cr.getExpectedRC());
      itemElem.appendChild(rcElem);
      // Written as element text, which read() parses with Long.parseLong. For example, a time of
      // 1500 is written as "1500".
      XmlUtil.addTagWithTextContent(doc, itemElem, TIME, "" + cr.getTime());

      commandsElem.appendChild(itemElem);
    } // for
    elem.appendChild(commandsElem);

    // The element is attached to root only after it is fully built.
    root.appendChild(elem);
  } // write()


} // class TestResult
