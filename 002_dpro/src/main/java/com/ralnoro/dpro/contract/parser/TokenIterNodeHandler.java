package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Splits the 'toSplit' value at the given delimiter (plain text or regex) and
 * parses the node's children once per token, setting 'variable' to the current
 * token and, if given, 'indexVar' to its zero-based index. If 'countVar' is given,
 * it is set to the number of tokens.
 */

public class TokenIterNodeHandler extends TokenizeNodeHandler
{
	public static final String HANDLED_NODE_TYPE = "tokenIter";

	private static final String ATTR_VARIABLE = "variable";
	private static final String ATTR_INDEX_VAR = "indexVar";
      
	public TokenIterNodeHandler()
	{
		super(HANDLED_NODE_TYPE);        
	}

	/**
	 * Hook that supplies results which iterate over the tokens rather than parsing the children
	 * once.
	 */
	protected NodeHandlerResults createNodeHandlerResults(
		String variable, String indexVar, String[] tokens)
	{
		return new TokenIterNodeHandlerResults(variable, indexVar, tokens);
	}    
    
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session,     
		File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException
	{ 
		String orig;
		String variable = node.getAttributeValue(ATTR_VARIABLE);
		// 'variable' is only substituted and never checked, unlike 'countVar' and 'indexVar',
		// which must be valid writable names.
		variable = session.replaceVariables(variable);
    
		orig = node.getAttributeValue("toSplit");
		String toSplit = session.replaceVariables(orig);

		String countVar = null;
		orig = node.getAttributeValue("countVar");
		if (orig != null)
			countVar = getVariableNameChecked(orig, false, session, runner, contract);

		String indexVar = null;
		orig = node.getAttributeValue(ATTR_INDEX_VAR);
		if (orig != null)
			indexVar = getVariableNameChecked(orig, false, session, runner, contract);

		// The default delimiter type is plain text.
		String type = "text";
		orig = node.getAttributeValue("delimType");
		if (orig != null)
		{
			type = session.replaceVariables(orig);
			if (!isValidDelimType(type))
			{
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.InvalidAttribute.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), "delimType",
					type, orig);                
				throw new ContractSyntaxException(desc, contract);
			}
		}

		// Compute the final delimiter value, replacing any embedded variables.
		String origDelim = node.getAttributeValue("delimiter");    
		String delim = session.replaceVariables(origDelim);

		// Get the value of the 'ignoreCase' attribute if it exists, and its default value if it doesn't
		// exist.
		boolean ignoreCase = false;
		orig = node.getAttributeValue("ignoreCase");    
		if (orig != null)
		{
			String value = session.replaceVariables(orig);
			ignoreCase = runner.ensureBoolean(value, getHandledNodeType(), "ignoreCase", orig);
		}

		// If the type is neither "regex" nor "text", tokens stays null. That counts as zero tokens
		// here and in the results.
		String[] tokens = null;
		if ("regex".equals(type))
		{
			Pattern p = runner.getPattern(getHandledNodeType(), delim, origDelim,
				"delimiter", ignoreCase, contract);
			// Pattern.split drops trailing empty strings but keeps leading ones. For example,
			// "a,b,," splits on "," to ["a","b"], while ",a" gives ["","a"]. An empty input gives
			// [""], a count of 1.
			tokens = p.split(toSplit);
		}
		else if ("text".equals(type))
		{
			// Quoting makes regex metacharacters match literally, so a delimiter of "." splits on
			// dots rather than on every character.
			String quoteDelim = Pattern.quote(delim);
			Pattern p = runner.getPattern(getHandledNodeType(), quoteDelim, origDelim,
				"delimiter", ignoreCase, contract);
			tokens = p.split(toSplit);
		}
    
		// Maybe create and set the variable associated with the count of the created
		// tokens...
		if (countVar != null)
		{
			int count = (tokens == null) ? 0 : tokens.length;
			session.setVariableValue(countVar, ""+count);
		}
    
		NodeHandlerResults res = createNodeHandlerResults(variable, indexVar, tokens);
		return res;
	}
    
   /**
    * Called once per iteration before the children are parsed. Each call loads the next token into
    * the variables and stops once the tokens run out.
    */
   static class TokenIterNodeHandlerResults extends DefaultNodeHandlerResults
   {
      private String variable;
      private String indexVar;
      private String[] tokens;
        
      public TokenIterNodeHandlerResults(String variable, String indexVar, String[] tokens)
      {
         this.variable = variable;
         this.indexVar = indexVar;
         this.tokens = tokens;
      }
        
      public boolean getShouldParseChildren(ContractSession s, int i)
      	throws InvalidContractException
      {
      	/*
         * 'i' is the 1-based iteration number; convert it to a token index.
         */
      	final boolean shouldParse;
         // For example, with 3 tokens, iterations 1 to 3 map to tokens[0] to tokens[2], and
         // iteration 4 ends the loop.
         i--;

         /* 
         * The number of tokens dictates whether or not we still have work to do.
         */
         int count = (tokens == null) ? 0 : tokens.length;
        
         if (i < count)
         {
          	// The variable is not cleared when iteration ends, so it keeps the last token
          	// afterwards.
          	s.setVariableValue(variable, tokens[i]);
          	if (indexVar != null)
          		s.setVariableValue(indexVar, ""+i); 
          	shouldParse = true;
         }
         else
         {
         		// Done...
         		shouldParse = false;          	
         }
         return shouldParse;         
      }                
   }  
}
