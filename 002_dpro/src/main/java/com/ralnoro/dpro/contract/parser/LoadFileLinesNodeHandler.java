package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Handles nodes of type {@code loadFileLines}.
 */
public class LoadFileLinesNodeHandler extends AbstractActionNodeHandler {

  /** Name of the node handled by this class. */
  public final static String HANDLED_NODE_TYPE = "loadFileLines";

  private final static String ATTR_COUNT_VAR = "countVar";
  private final static String ATTR_SKIP_EMPTY_LINES = "skipEmptyLines";
  private final static String ATTR_SKIP_PREFIX = "skipPrefix";
  private final static String ATTR_VAR_PREFIX = "varPrefix";
  private final static String ATTR_SKIP_WS_ONLY_LINES = "skipWhitespaceOnlyLines";
  private final static String ELEM_FILE = "file";

  /** Instantiate a new handler object. */
  public LoadFileLinesNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }

  /** {@inheritDoc} */
  public NodeHandlerResults handleNode(final Element node, ContractRunner runner,
      final ContractSession session, final File contract)
      throws IOException, RemoteException, InvalidContractException,
      NodeHandlerException {

    final DefaultNodeHandlerResults results = new DefaultNodeHandlerResults();

    if (!checkIfAttribute(node, session, contract)) {
      return results;
    }

    // Get the prefix for the variables to be created.
    String orig = node.getAttributeValue(ATTR_VAR_PREFIX);
    // Variable names are the prefix followed by a zero-based index. For example, prefix "line"
    // yields line0, line1 and so on.
    final String prefix = session.replaceVariables(orig);

    // Get the name of the variable that has the number of lines loaded from
    // the file provided.
    String countVar = null;
    orig = node.getAttributeValue(ATTR_COUNT_VAR);
    if (orig != null)
      countVar = getVariableNameChecked(orig, false, session, runner, contract);

    // Check whether whitespace-only lines should be skipped.
    boolean skipWhitespaceOnlyLines = false;
    orig = node.getAttributeValue(ATTR_SKIP_WS_ONLY_LINES);
    if (orig != null) {
      String value = session.replaceVariables(orig);
      skipWhitespaceOnlyLines = runner.ensureBoolean(value, getHandledNodeType(),
          ATTR_SKIP_WS_ONLY_LINES, orig);
    }

    // OK, now check to see if we should skip empty lines.
    boolean skipEmptyLines = false;
    orig = node.getAttributeValue(ATTR_SKIP_EMPTY_LINES);
    if (orig != null) {
      String value = session.replaceVariables(orig);
      skipEmptyLines = runner.ensureBoolean(value, getHandledNodeType(),
          ATTR_SKIP_EMPTY_LINES, orig);
    }

    // Now, check to see if there is a prefix that should be skipped in
    // the lines of text.
    String skipPrefix = null;
    orig = node.getAttributeValue(ATTR_SKIP_PREFIX);
    if (orig != null)
      skipPrefix = session.replaceVariables(orig);

    // Get the container to look in for the file, and get the text in the
    // file itself.
    ContainerContext cc = null;
    Charset cs = null;
    String fileName = null;
    for (final Iterator i = node.getChildren().iterator(); i.hasNext();) {
      final Element child = (Element) i.next();
      final String childName = child.getName();

      if (ELEM_FILE.equals(childName)) {
        cc = session.getDefaultContainer();
        orig = child.getAttributeValue("container");
        if (orig != null) {
          cc = getContainerContextChecked(orig, session, runner, contract);
        }
        orig = child.getAttributeValue("characterSet");
        cs = getCharsetChecked(orig, session, runner, contract);
        orig = child.getText();
        fileName = session.replaceVariables(orig);
      }
    }

    final InputStream in = DProUtil.getFileContents(cc, fileName);
    final BufferedReader r = new BufferedReader(new InputStreamReader(in, cs));

    // Read all lines of the file and create a variable for each line that
    // is not skipped. The count of lines loaded is maintained.
    int count = 0;
    try {
      String line = null;
      while ((line = r.readLine()) != null) {
        // The whitespace-only test also catches empty lines, so skipEmptyLines matters only when
        // this flag is off.
        if ((skipWhitespaceOnlyLines) && (line.trim().length() == 0))
          continue;
        if ((skipEmptyLines) && (line.length() == 0))
          continue;
        // The prefix is matched against the untrimmed line, so indented lines with the prefix are
        // kept.
        if ((skipPrefix != null) && (line.startsWith(skipPrefix)))
          continue;

        // If we get here, we are going to create a variable. Get the name,
        // first.
        String varName = prefix + count;

        // OK, create the variable.
        session.setVariableValue(varName, line);

        // Increment the count.
        count++;
      }
    } finally {
      // Closing the reader also closes the underlying file stream.
      r.close();
    }

    // The caller needs to know how many variables were loaded to dereference
    // them.
    if (countVar != null)
      session.setVariableValue(countVar, "" + count);

    return results;
  }

}
