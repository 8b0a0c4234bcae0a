/*
 * Maps a schema version and a node name to the handler object that processes that node. The
 * constructor fills one name-to-handler map for schema 1.5 from the service and action installers.
 * It then copies that map for schema 1.6 and replaces only the Delete entry. Lookups go through
 * getContractNodeHandler, which walks the two-level map. Handlers are created once per manager, so
 * each node type reuses one instance for every node it handles, and apart from Delete the same
 * instances serve both versions.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.service.standard.StandardServiceNames;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatcher that knows how to manage particular NodeHandler instances. When a
 * new task or node type is added to the workflow, a new handler must be
 * subclassed and returned from this object to support the new node name. 
 * 
 */
class NodeHandlerManagerImpl implements NodeHandlerManager, 
										StandardServiceNames {
	/**
	 * Outer keys are SCHEMA_1_5 and SCHEMA_1_6; each value is a HashMap from node name to
	 * ContractNodeHandler.
	 */
	private Map handlerMap = new HashMap();  // schema version -> (node type -> handler)
	
	/**
	 * Constructor.
	 */
	public NodeHandlerManagerImpl() {
		Map temp = new HashMap();
		// Both installers write into one map with case-sensitive keys, so Groovy (service) and
		// groovy (action) are separate entries; a name present in both would keep the action
		// handler installed second.
		installServiceNodeHandlers(temp);
		installActionNodeHandlers(temp);	
		handlerMap.put(SCHEMA_1_5, temp);
		
		// for 1.6, replace the handlers with new semantics.
		Map temp2 = new HashMap();
		// The copy must follow installation. putAll copies entries, so replacing Delete in temp2
		// leaves DeleteNodeHandler in the 1.5 map while every other entry points to the same
		// handler objects.
		temp2.putAll(temp);
		temp2.put("Delete", 						new DeleteNodeHandler_16());
		handlerMap.put(SCHEMA_1_6, temp2);
	}
	
	/** {@inheritDoc} */
	public ContractNodeHandler getContractNodeHandler(String strVersion, String requestedAction) {
		// strVersion must be one of the two keys set in the constructor; for such a version an
		// unregistered node name yields null. For example, ("1.6", "Delete") gives
		// DeleteNodeHandler_16 and ("1.5", "Delete") gives DeleteNodeHandler.
		Map handlers = (Map)handlerMap.get(strVersion);
		return (ContractNodeHandler)handlers.get(requestedAction);
	}
	
	private void installActionNodeHandlers(Map map) {
		// Keys must equal the node type names the handlers report; for example, macro matches
		// MacroNodeHandler.HANDLED_NODE_TYPE and mailReport matches MailReportNodeHandler's.
		map.put("addToResults", 					new AddToResultsNodeHandler());
		map.put("baseName", 						new BaseNameNodeHandler());
		map.put("callMacro", 						new CallMacroNodeHandler());
		map.put("changeCase", 						new ChangeCaseNodeHandler());
		map.put("choose", 							new ChooseNodeHandler());
		map.put("closeContainer", 					new CloseContainerNodeHandler());
		map.put("createFileList", 					new CreateFileListNodeHandler());
		map.put("createReport", 					new CreateReportNodeHandler());
		map.put("defaultContainer", 				new DefaultContainerNodeHandler());
		map.put("dirList", 							new DirListNodeHandler());
		map.put("dirName", 							new DirNameNodeHandler());
		map.put("dirSet", 							new DirSetNodeHandler());
		map.put("else", 							new ElseNodeHandler());
		map.put("endResults", 						new EndResultsNodeHandler());
		map.put("existenceCheck", 					new ExistenceCheckNodeHandler());
		map.put("exit", 							new ExitNodeHandler());
		// The generic Service element is registered among the action handlers, while named
		// services are installed separately under their own element names.
		map.put("Service", 							new ExternalServiceNodeHandler());
		map.put("fileList", 						new FileListNodeHandler());
		map.put("fileIter", 						new FileIterNodeHandler());
		map.put("fileSet", 							new FileSetNodeHandler());
		map.put("filterSet", 						new FilterSetNodeHandler());
		map.put("getContainerInfo", 				new GetContainerInfoNodeHandler());
		map.put("getContractSessionInfo", 			new GetContractSessionInfoNodeHandler());
		map.put("getEnvironmentVar",				new GetEnvironmentVarNodeHandler());
		map.put("getFileCollectionInfo", 			new GetFileCollectionInfoNodeHandler());
		map.put("getFileInfo", 						new GetFileInfoNodeHandler());
		map.put("getServerInfo", 					new GetServerInfoNodeHandler());
		map.put("getServiceInfo", 					new GetServiceInfoNodeHandler());
		map.put("getServiceResultsInfo", 			new GetServiceResultsInfoNodeHandler());
		map.put("getTimeSpanString", 				new GetTimeSpanStringNodeHandler());
		map.put("groovy", 							new GroovyActionNodeHandler());
		map.put("if", 								new IfNodeHandler());
		map.put("info", 							new InfoNodeHandler());
		map.put("input", 							new InputNodeHandler());
		map.put("isInteger", 						new IsIntegerNodeHandler());
		map.put("isMacroDefined", 					new IsMacroDefinedNodeHandler());
		map.put("isServiceAvailable", 				new IsServiceAvailableNodeHandler());
		map.put("loadContractVariableFile",			new LoadContractVariableFileNodeHandler());
		map.put("loadFileLines",					new LoadFileLinesNodeHandler());
		map.put("loadReport", 						new LoadReportNodeHandler());
		map.put("macro", 							new MacroNodeHandler());
		map.put("mailReport", 						new MailReportNodeHandler());
		map.put("openContainer", 					new OpenContainerNodeHandler());
		map.put("otherwise", 						new OtherwiseNodeHandler());
		map.put("run", 								new RunNodeHandler());
		map.put("set", 								new SetNodeHandler());
		map.put("showReport", 						new ShowReportNodeHandler());
		map.put("startResults", 					new StartResultsNodeHandler());
		map.put("then", 							new ThenNodeHandler());
		map.put("tokenIter", 						new TokenIterNodeHandler());
		map.put("tokenize", 						new TokenizeNodeHandler());
		map.put("trimWhitespace", 					new TrimWhitespaceNodeHandler());
		map.put("unless", 							new UnlessNodeHandler());
		map.put("unset", 							new UnsetNodeHandler());
		map.put("until", 							new UntilNodeHandler());
		map.put("varCopy", 							new VarCopyNodeHandler());
		map.put("varIter", 							new VarIterNodeHandler());
		map.put("varMatch", 						new VarMatchNodeHandler());
		map.put("varSubstitute", 					new VarSubstituteNodeHandler());
		map.put("when", 							new WhenNodeHandler());
		map.put("while", 							new WhileNodeHandler());
		map.put("workUnit", 						new WorkUnitNodeHandler());
	}
	
	private void installServiceNodeHandlers(Map map) {
		// Service nodes use capitalised names; MailNodeHandler and MakeDirNodeHandler pass the
		// same name to their superclass as their key here.
		map.put("ChangeEncoding", 					new ChangeEncodingNodeHandler());
		map.put("Checksum", 						new ChecksumNodeHandler());
		map.put("Chmod", 							new ChmodNodeHandler());
		map.put("Copy", 							new CopyNodeHandler());
		map.put("Delete", 							new DeleteNodeHandler());
		map.put("Echo", 							new EchoNodeHandler());
		map.put("Ftp", 								new FtpNodeHandler());
		map.put("Format", 							new FormatNodeHandler());
		map.put("Groovy", 							new GroovyNodeHandler());
		map.put("Mail", 							new MailNodeHandler());
		map.put("MakeDir", 							new MakeDirNodeHandler());
		// PingDProServer and Sleep get the generic DefaultInternalServiceNodeHandler built with
		// their node name instead of a dedicated subclass.
		map.put("PingDProServer",					new DefaultInternalServiceNodeHandler("PingDProServer")); 
		map.put("Sleep", 							new DefaultInternalServiceNodeHandler("Sleep"));
		map.put("TempFile", 						new TempFileNodeHandler());
		map.put("Unzip",							new UnzipNodeHandler());
		map.put("Update", 							new UpdateNodeHandler());
		map.put("WorkspaceJob",						new WorkspaceJobNodeHandler());
		map.put("Xslt", 							new XsltNodeHandler());
		map.put("Zip", 								new ZipNodeHandler());
	}
}
