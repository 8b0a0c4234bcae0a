package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Contract node handler that inserts a macro into a contract.  
 */
public class CallMacroNodeHandler extends AbstractActionNodeHandler {

	/** Constant indicating which type of contract node this handler will handle */
	public static final String HANDLED_NODE_TYPE = "callMacro";
	
	/*****************************************************************************************
	 * Constants for element & attribute names
	 *****************************************************************************************/
    /** Attribute that stores the macro's ID from the macro library */
    private static final String ATTR_MACRO = "macro";

	/** Location of the error messages for this handler */
	private static final String MSG = "com.ralnoro.dpro.contract.parser.CallMacroNodeHandler";
	
	public CallMacroNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}
	
	/**
	 * Creates the SAXBuilder that will be used to turn the macro 
	 * into a bunch of XML nodes.
	 * 
	 * @return A SAXBuilder
	 */
	private SAXBuilder createSAXBuilder()
	throws IOException {
		boolean validate = false;
		// Validation is off, so the macro text only has to be well-formed XML.
		SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", validate);
		// do not resolve external entities or load external DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}


    /* (non-Javadoc)
     * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element, com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File)
     */
    public NodeHandlerResults handleNode(Element elem, ContractRunner runner, ContractSession session,
	    File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException {

        String orig = elem.getAttributeValue(ATTR_MACRO);
        
        // get macro
        Macro m = getMacroChecked(orig, session, runner, contract, true);

        // Verify that we support this DPRO XML version
        String dproVersion = m.getDPROVersion();
        // The version is checked before any parsing, so a macro with an unsupported version never
        // adds children.
        boolean isSupported = runner.getSupportsDPROVersion(dproVersion);
        if (!isSupported) {
            ResourceBundle msg = ResourceBundle.getBundle(MSG);
            String desc = msg.getString("Error.UnsupportedMacroVersion.fmt.txt");
            desc = MessageFormat.format(desc, getHandledNodeType(), m.getID(), dproVersion);
            throw new InvalidContractException(desc, contract);
        }

        // Macros APPEND their children to the current node (the one that 
        // appeared in the contract). We must get that macro (which is saved as an XML doc)
        // turned into a Document, and then strip off its children to add here.
        
        String xml = m.getMacro();
        // A macro with no XML adds nothing, but the returned results still let existing children
        // be parsed once.
        if (xml != null) {
            // make a Reader to get the macro as XML
            SAXBuilder builder = createSAXBuilder();
            StringReader reader = new StringReader(xml);
            Document doc = null;
            try {
                doc = builder.build(reader);
            } catch (JDOMException jde) {
                // Only the message is carried over; the JDOMException is not attached as the
                // cause.
                throw new IOException( jde.getMessage());
            }
            reader.close();

            // Macro has a root element that must be stripped 
            // Get its children & attribs
            Element root = doc.getRootElement();
            // Get content whose parent is root
            List content = root.getContent();
            // Adjust the children
            for (Iterator i = content.iterator(); i.hasNext();) {
                // Comments stay behind in the parsed macro document; all other content, including
                // text and whitespace, is moved.
                Content c = (Content) i.next();
                // don't worry about Comments; ignore them
                if (!(c instanceof Comment)) {
                    // Removing through the iterator keeps the loop valid while the live content
                    // list shrinks, and addContent only accepts content that has no parent.
                    i.remove();
                    c.detach();
                    // bring this child into the current node
                    elem.addContent(c);
                }
            }
        }
        
        return new CallMacroNodeHandlerResults();
    }
	

    // Results that let the children inserted from the macro be parsed once
    private static class CallMacroNodeHandlerResults extends DefaultNodeHandlerResults {
        /**
         * Children are always reported as parseable, including those just inserted from the macro.
         */
        @Override
        public boolean getCouldParseChildren(ContractSession session) {
            return true;
        }
        @Override
        public boolean getShouldParseChildren(ContractSession session, int iter)
        throws InvalidContractException {
            // Children are parsed on the first iteration only, so the inserted macro content runs
            // once per call.
            return (iter == 1);
        }
    }
}
