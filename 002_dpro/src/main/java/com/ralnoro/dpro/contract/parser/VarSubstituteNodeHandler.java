/*
 * Applies a text or regex substitution to one session variable and writes the new value back only
 * when at least one match was found. Every attribute is run through session variable replacement
 * before use, and the type must resolve to "regex" or "text" or the contract is rejected. For
 * regex, captureGroup children map a group index to a variable name, and the matcher is handed to
 * the inherited handleMatchFound before each replacement. For text, captureGroup children are an
 * error. An optional result variable receives "true" or "false" to report whether anything
 * matched.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class VarSubstituteNodeHandler extends VarMatchNodeHandler {
    public static final String HANDLED_NODE_TYPE = "varSubstitute";

    public static final String TYPE_REGEX = "regex";
    public static final String TYPE_TEXT = "text";

    private static final String ATTR_VARIABLE = "variable";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_SEARCH_FOR = "searchFor";
    private static final String ATTR_REPLACE_WITH = "replaceWith";
    private static final String ATTR_GLOBAL = "global";
    private static final String ATTR_IGNORE_CASE = "ignoreCase";
    private static final String ATTR_RESULT = "result";

    private static final String PARAM_GROUP = "captureGroup";
    private static final String ATTR_GROUP_INDEX = "group";
    private static final String ATTR_GROUP_VARIABLE = "variable";

    public VarSubstituteNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * Perform the substitution operation.
     */
    @SuppressWarnings("unchecked")
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
            ContractSession session, File contract) throws IOException,
            RemoteException, InvalidContractException, NodeHandlerException {
        String orig = node.getAttributeValue(ATTR_TYPE);
        String type = session.replaceVariables(orig);

        // The type is checked after substitution, so a variable may supply it; the error message
        // reports both the resolved value and the raw attribute text.
        if (!TYPE_REGEX.equals(type) && !TYPE_TEXT.equals(type)) {
            ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.InvalidAttribute.fmt.txt");
            desc = MessageFormat.format(desc, getHandledNodeType(),
                    ATTR_TYPE, type, orig);

            throw new InvalidContractException(desc, contract);
        }

        String origVarName = node.getAttributeValue(ATTR_VARIABLE);
        String varName = null;

        String origSearchFor = node.getAttributeValue(ATTR_SEARCH_FOR);
        String searchFor = session.replaceVariables(origSearchFor);

        String replaceWith = node.getAttributeValue(ATTR_REPLACE_WITH);
        replaceWith = session.replaceVariables(replaceWith);

        String strGlobal = node.getAttributeValue(ATTR_GLOBAL);
        strGlobal = session.replaceVariables(strGlobal);
        // ensureBoolean gets the substituted string together with the raw attribute text.
        boolean global = runner.ensureBoolean(strGlobal,
                getHandledNodeType(), ATTR_GLOBAL, node
                        .getAttributeValue(ATTR_GLOBAL));

        String strIgnoreCase = node.getAttributeValue(ATTR_IGNORE_CASE);
        strIgnoreCase = session.replaceVariables(strIgnoreCase);
        boolean ignoreCase = runner.ensureBoolean(strIgnoreCase,
                getHandledNodeType(), ATTR_IGNORE_CASE, node
                        .getAttributeValue(ATTR_IGNORE_CASE));

        String resVar = node.getAttributeValue(ATTR_RESULT);
        // The result variable is resolved only when the attribute is present; a null resVar later
        // skips writing the match flag.
        if (resVar != null) {
            resVar = getVariableNameChecked(resVar, false, session, runner,
                    contract);
        }

        List<Element> children = node.getChildren(PARAM_GROUP);
        Map<String, String> regexCapturedGroups = null;

        // Group mappings are only gathered for regex, where they are passed to handleMatchFound
        // for each match.
        if (TYPE_REGEX.equals(type)) {
            regexCapturedGroups = new HashMap<String, String>();

            for (Iterator i = children.iterator(); i.hasNext();) {
                Element elem = (Element) i.next();
                String strIndex = elem.getAttributeValue(ATTR_GROUP_INDEX);
                strIndex = session.replaceVariables(strIndex);
                String var = elem.getAttributeValue(ATTR_GROUP_VARIABLE);
                var = session.replaceVariables(var);
                // Keys are the substituted index strings, so two captureGroup children with the
                // same index leave only the later variable in the map.
                regexCapturedGroups.put(strIndex, var);
            }
        } else {
            // Capture groups have no meaning for plain text, so any captureGroup child under type
            // "text" fails the contract instead of being ignored.
            if (!children.isEmpty()) {
                ResourceBundle msg = runner.getErrorBundle();
                String desc = msg.getString("Error.InvalidTagAttributePair.fmt.txt");
                desc = MessageFormat.format(desc, getHandledNodeType(),
                        PARAM_GROUP, ATTR_TYPE, type);

                throw new InvalidContractException(desc, contract);
            }
        }

        // Unlike the result variable, the target variable is checked with the flag set to true and
        // is always required.
        varName = getVariableNameChecked(origVarName, true, session, runner,
                contract);
        String varValue = session.getVariableValue(varName);
        boolean matchFound = false;

        if (TYPE_TEXT.equals(type)) {
            String _searchIn = varValue;
            String _searchFor = searchFor;

            // Only the search copies are lowercased; positions found in them are used to cut the
            // original varValue, so the unmatched text keeps its case.
            if (ignoreCase) {
                _searchIn = _searchIn.toLowerCase();
                _searchFor = _searchFor.toLowerCase();
            }

            int pos = _searchIn.indexOf(_searchFor);

            // Example with value "aXbXc", searchFor "X", replaceWith "-" and global: the first hit
            // at 1 gives "a-" and lastPos 2, the loop finds 3 and appends "b-" with lastPos 4, and
            // the tail appends "c" for "a-b-c".
            if (pos > -1) {
                matchFound = true;
                StringBuilder sb = new StringBuilder(varValue.substring(0, pos));
                sb.append(replaceWith);
                pos += searchFor.length();
                int lastPos = pos;

                // An empty search string matches at 0 and is inserted once at the front; the
                // length guard stops the loop, which would otherwise find the empty string at the
                // same position forever.
                if (global && _searchFor.length() > 0) {
                    while ((pos = _searchIn.indexOf(_searchFor, pos)) > -1) {
                        sb.append(varValue.substring(lastPos, pos));
                        sb.append(replaceWith);
                        pos += searchFor.length();
                        lastPos = pos;
                    }
                }

                // When the last match ends exactly at the end of the value there is no tail to
                // copy.
                if (lastPos != _searchIn.length()) {
                    sb.append(varValue.substring(lastPos));
                }

                varValue = sb.toString();
            }
        } else {
            StringBuffer sb = new StringBuffer();

            try {
                Pattern p = runner.getPattern(getHandledNodeType(), searchFor,
                        origSearchFor, ATTR_SEARCH_FOR, ignoreCase, contract);
                Matcher m = p.matcher(varValue);

                if (global) {
                    while (m.find()) {
                        handleMatchFound(runner, session, m,
                                regexCapturedGroups, contract);

                        // appendReplacement treats $n and backslashes in replaceWith as group
                        // references and escapes, unlike the text branch, which inserts
                        // replaceWith literally.
                        m.appendReplacement(sb, replaceWith);
                        matchFound = true;
                    }

                    // With no match at all, appendTail copies the whole input, so sb equals the
                    // original value.
                    m.appendTail(sb);
                } else {
                    // In non-global mode sb stays empty when nothing matches; the matchFound check
                    // below stops that empty string from overwriting the variable.
                    if (m.find()) {
                        handleMatchFound(runner, session, m,
                                regexCapturedGroups, contract);

                        m.appendReplacement(sb, replaceWith);
                        m.appendTail(sb);
                        matchFound = true;
                    }
                }
            } catch (InvalidContractException ice) {
                // Rethrown as is so that contract errors raised by getPattern or handleMatchFound
                // are not wrapped again by the generic handler below.
                throw ice;
            } catch (Exception e) {
                ResourceBundle msg = getErrorBundle();
                String desc = msg.getString("Error.ApplyingRegEx.fmt.txt");
                String text = e.getMessage();
                // Some exceptions carry no message, so toString supplies at least the exception
                // class name for the error text.
                if (text == null) {
                    text = e.toString();
                }
                desc = MessageFormat.format(desc, getHandledNodeType(), text);
                throw new InvalidContractException(desc, contract, e);
            }

            varValue = sb.toString();
        }

        if (matchFound) {
            session.setVariableValue(varName, varValue);
        }

        if (resVar != null) {
            // Concatenating with "" turns the flag into the string "true" or "false".
            session.setVariableValue(resVar, "" + matchFound);
        }

        DefaultNodeHandlerResults res = new DefaultNodeHandlerResults();
        return res;
    }
}
