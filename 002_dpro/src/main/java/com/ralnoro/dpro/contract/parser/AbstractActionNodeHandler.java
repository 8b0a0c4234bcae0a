package com.ralnoro.dpro.contract.parser;

/**
 * Abstract base class for handling actions represented by action nodes embedded in a contract.
 * 
 */
abstract class AbstractActionNodeHandler extends AbstractContractNodeHandler {

	/**
	 * Constructs a <code>AbstractActionNodeHandler</code> instance that handles nodes whose name equals
	 * <code>handledNodeType</code>.
	 * 
	 * @param handledNodeType the name of the node types to be handled by this <code>AbstractActionNodeHandler</code> instance.
	 */
	public AbstractActionNodeHandler(String handledNodeType) {
		// The node name is passed up unchanged; matching nodes against it is left to
		// AbstractContractNodeHandler.
		super(handledNodeType);
	}
}
