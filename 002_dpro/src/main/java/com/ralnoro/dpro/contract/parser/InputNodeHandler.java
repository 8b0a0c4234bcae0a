package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InputPromptInfoImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jdom.Element;

/**
 * The {@code <input>} node is handled by this handler. See the DProgrammer
 * documentation for information about the purpose of this node.
 */
public class InputNodeHandler extends AbstractActionNodeHandler {

  /** The string representation of the node type that this handler handles. */
  public final static String HANDLED_NODE_TYPE = "input";
  private final static String ATTR_ALLOW_CANCEL = "allowCancel";
  private final static String ATTR_ALLOW_EMPTY_INPUT = "allowEmptyInput";
  private final static String ATTR_CHOICE_DESC = "description";
  private final static String ATTR_CHOICE_TEXT = "text";
  private final static String ATTR_DIR_LIST_REF = "dirListRef";
  private final static String ATTR_DIR_SET_REF = "dirSetRef";
  private final static String ATTR_FILE_LIST_REF = "fileListRef";
  private final static String ATTR_FILE_SET_REF = "fileSetRef";
  private final static String ATTR_IF_NULL = "ifNull";
  private final static String ATTR_IGNORE_CASE = "ignoreCase";
  private final static String ATTR_TRIM_WHITESPACE = "trimWhitespace";
  private final static String ATTR_VARIABLE = "variable";
  private final static String PARAM_CHOICE = "choice";
  private final static String PARAM_CHOICES = "choices";
  private final static String PARAM_DESCRIPTION = "description";
  private final static String PARAM_INPUT_ERROR_MESSAGE = "errorMessage";
  private final static String PARAM_INPUT_FORMAT = "inputFormat";
  private final static String PARAM_PROMPT = "prompt";
  private final static String PARAM_VALIDATION = "validation";
  private final static String ERROR_MSG = "com.ralnoro.dpro.contract.parser.InputNodeHandler"; //$NON-NLS-1$

  private static ResourceBundle errorMsg;

  
  /** Instantiate a new {@code <input>} node handler object. */
  public InputNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }

  /**
   * Return the ResourceBundle containing error messages for this class.
   * 
   * @return the ResourceBundle containing error messages for this class.
   */
  private synchronized static ResourceBundle getErrorBundle() {
    // The bundle is loaded on first use and kept for the class; synchronized so concurrent
    // handlers load it only once.
    if (errorMsg == null)
      errorMsg = ResourceBundle.getBundle(ERROR_MSG);
    return errorMsg;
  }

  /** {@inheritDoc} */
  public NodeHandlerResults handleNode(final Element node,
      final ContractRunner runner, final ContractSession session,
      final File contract) throws IOException, RemoteException,
      InvalidContractException, NodeHandlerException {

    // Remote sessions are rejected before any attribute is read, because the prompt needs a local
    // user to answer it.
    if (session.getStartedRemotely()) {
      final ResourceBundle msg = getErrorBundle();
      String desc = msg.getString("InputInRemoteContract.fmt.txt"); //$NON-NLS-1$
      desc = MessageFormat.format(desc, getHandledNodeType());
      throw new InvalidContractException(desc, contract);
    }

    if (!checkIfAttribute(node, session, contract)) {
      return new DefaultNodeHandlerResults();
    }

    // Get the name of the variable into which this node's input is placed.
    String orig = node.getAttributeValue(ATTR_VARIABLE);
    final String varName = getVariableNameChecked(orig, false, session,
        runner, contract);

    // If the ifNull attribute is present and true, don't do anything
    // if the variable is already non-null.
    orig = node.getAttributeValue(ATTR_IF_NULL);
    if (orig != null) {
      String ifNull = session.replaceVariables(orig);
      boolean temp = runner.ensureBoolean(ifNull, getHandledNodeType(),
          ATTR_IF_NULL, orig);
      // ifNull skips the prompt only when it is true and the variable already holds a value; an
      // unset variable is still prompted for.
      if ((temp) && (session.getVariableValue(varName) != null)) {
        return new DefaultNodeHandlerResults();
      }
    }

    // Should the input field support a method to cancel the input? The
    // default is true.
    boolean allowCancel = true;
    orig = node.getAttributeValue(ATTR_ALLOW_CANCEL);
    if (orig != null) {
      String temp = session.replaceVariables(orig);
      allowCancel = runner.ensureBoolean(temp, getHandledNodeType(),
          ATTR_ALLOW_CANCEL, orig);
    }

    // Should whitespace be trimmed? The default is false.
    boolean trim = false;
    orig = node.getAttributeValue(ATTR_TRIM_WHITESPACE);
    if (orig != null) {
      String temp = session.replaceVariables(orig);
      trim = runner.ensureBoolean(temp, getHandledNodeType(),
          ATTR_TRIM_WHITESPACE, orig);
    }

    // Is empty input accepted? The default is false.
    boolean allowEmpty = false;
    orig = node.getAttributeValue(ATTR_ALLOW_EMPTY_INPUT);
    if (orig != null) {
      String temp = session.replaceVariables(orig);
      allowEmpty = runner.ensureBoolean(temp, getHandledNodeType(),
          ATTR_ALLOW_EMPTY_INPUT, orig);
    }

    // Process all child elements of this element. Some are simple string-
    // valued parameters. If it's a list of choices, there is more
    // processing required.
    String prompt = null;
    String desc = null;
    Pattern fmtPattern = null;
    String inputErrorMsg = null;
    List choicesList = null;
    List choicesDescList = null;
    for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
      final Element child = (Element) i.next();
      String childName = child.getName();

      if (PARAM_DESCRIPTION.equals(childName)) {
        desc = child.getText();
        desc = session.replaceVariables(desc);
      } else if (PARAM_PROMPT.equals(childName)) {
        prompt = child.getText();
        prompt = session.replaceVariables(prompt);
      } else if (PARAM_CHOICES.equals(childName)) {
        if (!checkIfAttribute(child, session, contract)) {
          continue;
        }

        // Both lists are created together, on the first <choices> whose if-condition passes, so
        // they always have the same length.
        if (choicesList == null) {
          choicesList = new ArrayList(3);
          choicesDescList = new ArrayList(3);
        }

        // Process this set of choices. There can be as many choices
        // as desired.
        for (Iterator j = child.getChildren().iterator(); j.hasNext();) {
          final Element choiceChild = (Element) j.next();
          childName = choiceChild.getName();

          if (PARAM_CHOICE.equals(childName)) {
            if (!checkIfAttribute(choiceChild, session, contract)) {
              continue;
            }

            // Get the text of the choice and add it to the list.
            Element e = choiceChild.getChild(ATTR_CHOICE_TEXT);
            String choiceText = e.getText();
            choiceText = session.replaceVariables(choiceText);
            choicesList.add(choiceText);

            e = choiceChild.getChild(ATTR_CHOICE_DESC);
            if (e == null) {
              // A null placeholder keeps choicesDescList index-aligned with choicesList when a
              // choice has no description.
              choicesDescList.add(null);
            } else {
              String descText = e.getText();
              descText = session.replaceVariables(descText);
              choicesDescList.add(descText);
            }
          } else if (ATTR_DIR_LIST_REF.equals(childName)) {
            // The helper appends entries to choicesList and returns how many it added; the same
            // number of null descriptions keeps the two lists aligned.
            final int count = parseAddDirListContentsNode(choiceChild, 
              choicesList, session, runner, contract);
            for (int k = 0; k < count; k++) {
              choicesDescList.add(null);
            }
          } else if (ATTR_DIR_SET_REF.equals(childName)) {
            final int count = parseAddDirSetContentsNode(choiceChild, 
              choicesList, session, runner, contract);
            for (int k = 0; k < count; k++) {
              choicesDescList.add(null);
            }

          } else if (ATTR_FILE_LIST_REF.equals(childName)) {
            final int count = parseAddFileListContentsNode(choiceChild, 
              choicesList, session, runner, contract);
            for (int k = 0; k < count; k++) {
              choicesDescList.add(null);
            }

          } else if (ATTR_FILE_SET_REF.equals(childName)) {
            final int count = parseAddFileSetContentsNode(choiceChild, 
              choicesList, session, runner, contract);
            for (int k = 0; k < count; k++) {
              choicesDescList.add(null);
            }
          }
        }
      } else if (PARAM_VALIDATION.equals(childName)) {
        // <inputFormat> is a regex and <errorMessage> is text indicating why
        // the input was rejected.
        for (Iterator j = child.getChildren().iterator(); j.hasNext();) {
          final Element e = (Element) j.next();
          final String temp = e.getName();
          if (PARAM_INPUT_FORMAT.equals(temp)) {
            orig = e.getText();
            if (orig != null) {
              String fmtStr = session.replaceVariables(orig);
              int flags = 0;
              orig = e.getAttributeValue(ATTR_IGNORE_CASE);
              if (orig != null) {
                String ignore = session.replaceVariables(orig);
                boolean b = runner.ensureBoolean(ignore, getHandledNodeType(),
                    ATTR_IGNORE_CASE, orig);
                if (b) {
                  // UNICODE_CASE is added so case-insensitive matching also folds non-ASCII
                  // letters.
                  flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                }
              }

              try {
                // A later <inputFormat> replaces an earlier one; only the last compiled pattern is
                // used.
                fmtPattern = Pattern.compile(fmtStr, flags);
              } catch (PatternSyntaxException pse) {
                // A malformed regex is a contract error, reported with the pattern after variable
                // substitution.
                final ResourceBundle msg = getErrorBundle();
                String text = msg.getString("InvalidRegex.fmt.txt"); //$NON-NLS-1$
                text = MessageFormat.format(text, getHandledNodeType(),
                    fmtStr, orig, pse.getMessage());
                throw new InvalidContractException(text, contract);
              }
            }
          } else if (PARAM_INPUT_ERROR_MESSAGE.equals(temp)) {
            orig = e.getText();
            if (orig != null) {
              // As with the pattern, a later <errorMessage> replaces an earlier one.
              inputErrorMsg = session.replaceVariables(orig);
            }
          }
        }
      }
    }

    // If no list of choices is present, prompting for input text is
    // appropriate. Otherwise, prompt for selection of one choice in the
    // list.
    boolean areChoices = choicesList != null && choicesList.size() > 0;
    // The default prompt text differs for choice selection and free-text entry.
    if (prompt == null) {
      String key = areChoices ? "DefaultPrompt.Choices.txt"
          : "DefaultPrompt.NoChoices.txt"; //$NON-NLS-1$ //$NON-NLS-2$
      prompt = getErrorBundle().getString(key);
    }
    final InputPromptInfoImpl info = new InputPromptInfoImpl(desc, prompt);
    info.setAllowCancelInput(allowCancel);
    info.setAllowEmptyInput(allowEmpty);
    info.setInputErrorMessage(inputErrorMsg);
    info.setInputFormat(fmtPattern);
    info.setTrimWhitespace(trim);

    String[] choices = null;
    if (areChoices) {
      choices = new String[choicesList.size()];
      choices = (String[]) choicesList.toArray(choices);

      String[] descs = new String[choicesDescList.size()];
      descs = (String[]) choicesDescList.toArray(descs);

      // Descriptions are passed in the same order as choices; an entry is null where none was
      // given.
      info.setChoices(choices, descs);
    }

    final String input = session.promptForInput(info);

    // Put the user-entered string in the corresponding variable, assuming
    // the user didn't cancel the prompt. If whitespace is trimmed in text
    // entered, trim it here too, but only if choices were not present.
    if ((input != null) && (trim) && (choices == null)) {
      final String input2 = input.trim();
      session.setVariableValue(varName, input2);
    } else 
      session.setVariableValue(varName, input);

    return new DefaultNodeHandlerResults();
  }

}
