package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

public class SetNodeHandler extends AbstractActionNodeHandler
{
	public static final String HANDLED_NODE_TYPE = "set";

	private static final String ATTR_EVAL = "eval";
	private static final String ATTR_IF_NULL = "ifNull";
	private static final String ATTR_VALUE = "value";

	public SetNodeHandler()
	{
		super(HANDLED_NODE_TYPE);        
	}
    
	/**
	 * Rejects a node that has both 'value' and 'eval'. Having neither is allowed, and then the
	 * element text is used.
	 */
	private void ensureBothDontHaveValues(ContractRunner runner, File contract,
		String valueAttr, String evalAttr) throws InvalidContractException
	{
		if ((valueAttr != null) && (evalAttr != null))
		{
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.SpecifyOnlyOne.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), "value/eval");
			throw new InvalidContractException(desc, contract);        
		}
	}
    
	/**
	 * Causes the following XML in the contract to be interpreted:
	 * 
	 * 	<set name="variableToSet"
	 * 	  value="theNewValue"
	 *    /> <!-- Notice that there is no separate terminating tag - it's the terminator
	 *            tag in the line above. //-->
	 *            
	 *   and
	 *   
	 *  <set name="variableToSet" ifNull="true">
	 *    theNewValue
	 *  </set>
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session,     
		File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException
	{
		String orig;
		orig = node.getAttributeValue("name");
    
		if (orig == null)
		{
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.AttributeMissing.fmt.txt");
			desc = MessageFormat.format(desc, "name", getHandledNodeType());       
			throw new ContractSyntaxException(desc, contract);
		}


		// Validity is checked after substitution, so the error message reports both the raw and
		// the substituted name.
		String varName = session.replaceVariables(orig);

		// An exception is thrown if varName is not a valid writable variable name.
    	if (!DProUtil.isValidWritableVariableName(varName))
    	{
    		ResourceBundle msg = runner.getErrorBundle();
    		String desc = msg.getString("Error.InvalidWritableVarName.fmt.txt");
    		desc = MessageFormat.format(desc, getHandledNodeType(), orig, varName);
    		throw new InvalidContractException(desc, contract);
    	}
      
		String origValueValue = node.getAttributeValue(ATTR_VALUE);
		String origEvalValue = node.getAttributeValue(ATTR_EVAL);
		ensureBothDontHaveValues(runner, contract, origValueValue, origEvalValue);
		String varValue = null;
		if (origValueValue != null)
			varValue = session.replaceVariables(origValueValue);
		else if (origEvalValue != null)
		{
			String test = origEvalValue;
			// 'eval' is parsed as an integer expression and stored as its decimal string, for
			// example 7 becomes "7". The raw attribute is handed to the parser together with the
			// session.
			varValue = ""+ExpressionParser.getInstance().parseIntegerExpression(test,
				getHandledNodeType(), session);
		}
		else
		{
			// With neither 'value' nor 'eval', the body text is substituted and used as the value.
			String origTextValue = node.getText();
			varValue = session.replaceVariables(origTextValue);
		}
    		
		// The setting of the variable defaults to go forward...
		boolean doSet = true;

		// ... if the node has a true 'ifNull' attribute, only when that variable is null...
		orig = node.getAttributeValue(ATTR_IF_NULL);
		if (orig != null)
		{
			String ifNull = session.replaceVariables(orig);
			// 'ifNull' must be a boolean. An 'ifNull' of false behaves the same as leaving the
			// attribute out.
			boolean temp = runner.ensureBoolean(ifNull, getHandledNodeType(), ATTR_IF_NULL, orig);
			if (temp)
			{
				// The value has already been computed at this point, so a bad 'eval' fails even
				// when the set would have been skipped.
				temp = ((session.getVariableValue(varName) == null));

				// Note that if 'ifNull' exists and the variable isn't null, then there will
				// be no further checks for the 'if' attribute.
				doSet = temp;
			}
		}

		// ... and if the node has the 'if' attribute and that condition evaluates to true.
		if (doSet)
		{
			orig = node.getAttributeValue("if");
			if (orig != null)
			{
				String condition = orig;
				// The 'if' condition is passed raw to the expression parser, not through
				// replaceVariables first.
				doSet = ExpressionParser.getInstance().parseBooleanExpression(condition, getHandledNodeType(), session);
			}
		}
    
		// Now do the setting, if everything has been properly cleared.
		if (doSet)
		{
			try
			{
				session.setVariableValue(varName, varValue);
			}
			catch (UnsupportedOperationException uoe)
			{
				// A refusal from the session to set the variable surfaces as a
				// NodeHandlerException.
				throw new NodeHandlerException(uoe);
			}
		}
   
		return new DefaultNodeHandlerResults();
	}
}
