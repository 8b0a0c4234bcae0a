package com.ralnoro.dpro.contract.parser;

/**
 * Dispatcher that knows how to manage particular NodeHandler instances. When a
 * new task or node type is added to the workflow, a new handler must be
 * subclassed and returned from this object to support the new node name. 
 * 
 */
public interface NodeHandlerManager {  
	
	/**
	 * Version keys understood by getContractNodeHandler. The implementation registers handler maps
	 * under exactly these strings.
	 */
	public static final String SCHEMA_1_5 = "1.5";
	public static final String SCHEMA_1_6 = "1.6";
	
	/**
	 * Returns the handler registered for a node type under 
	 * the given schema version.
	 * 
	 * @param schemaVersion "1.5", "1.6", etc.
	 * @param requestedAction the node type, ex. &quot;Copy&quot; or &quot;macro&quot;
	 * @return the handler for the node type 
	 */
	public abstract ContractNodeHandler getContractNodeHandler(String schemaVersion, String requestedAction);
}
