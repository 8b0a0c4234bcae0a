/*
 * Builds a lookup table from contract node type strings to handler objects and answers lookups by
 * that string. The constructor fills one map with the internal service handlers and then the
 * action handlers, and getContractNodeHandler only reads it afterwards. Each handler is created
 * once and shared by every lookup for its type. The map is raw, so values go in as Object and are
 * cast back to ContractNodeHandler on the way out.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.service.standard.StandardServiceNames;

import java.util.HashMap;
import java.util.Map;

/**
 * This class maps node names and node handlers.
 */
class NodeHandlerManagerImpl implements NodeHandlerManager, StandardServiceNames {

    // this maps node names and the appropriate node handler
    private Map nodeHandlers = new HashMap();

    /**
     * Constructs a new NodeHandlerManagerImpl.
     */
    public NodeHandlerManagerImpl() {
        // Keys are case-sensitive, so "Groovy" from this set and "groovy" from the action set are
        // two separate entries. If both methods ever put the same key, the action handler,
        // registered second, would replace the service one.
        installServiceNodeHandlers();
        // Must run in the constructor before any lookup, because getContractNodeHandler reads the
        // map and never fills it.
        installActionNodeHandlers();
    }

    /**
     * Get the node handler for the specified node type.
     * 
     * @param nodeType The node type handled by a ContractNodeHandler.
     * @return The corresponding ContractNodeHandler instance that is used
     * to process the specified function, or null if none is registered.
     */
    public ContractNodeHandler getContractNodeHandler(String nodeType) {
    	// The key must match exactly, case included, so "If" finds nothing while "if" finds
    	// IfNodeHandler. An unregistered or null type gives null, because HashMap accepts a null
    	// key and returns null when a key is absent. The cast holds only because every put in this
    	// class stores a handler.
    	ContractNodeHandler handler =
    			(ContractNodeHandler)nodeHandlers.get(nodeType);
        // The same instance is returned on every call for a type, so any state a handler keeps is
        // shared by all nodes of that type.
        return handler;
    }

    /*
     * Installs appropriate handlers in nodeHandlers variable.
     */
    private void installActionNodeHandlers() {
        // Action keys are plain literals, and each must match the type string a contract node
        // carries or the handler is never found.
        nodeHandlers.put("addToResults",  // addToResults
                         new AddToResultsNodeHandler());

        // baseName and dirName (below) are separate entries with separate handler classes.
        nodeHandlers.put("baseName",  // baseName
                         new BaseNameNodeHandler());

        // callMacro is registered apart from macro, further down, so each of the two node types
        // gets its own handler.
        nodeHandlers.put("callMacro", // callMacro
                         new CallMacroNodeHandler());

        // choose is registered here, and its when and otherwise children get their own entries
        // further down, so the handlers for the children are looked up by their own type strings.
        nodeHandlers.put("changeCase", new ChangeCaseNodeHandler());
        // choose
        nodeHandlers.put("choose", new ChooseNodeHandler());
        // closeContainer
        nodeHandlers.put("closeContainer",
                         new CloseContainerNodeHandler());

        // createReport, loadReport, mailReport and showReport each have their own key, so a report
        // node type with no entry here gets no handler.
        nodeHandlers.put("createReport",// createReport
                         new CreateReportNodeHandler());

        // defaultContainer is registered alongside openContainer and closeContainer, and each of
        // the three maps to a different handler class.
        nodeHandlers.put("defaultContainer",
                         new DefaultContainerNodeHandler());  // defaultContainer

        // dirList, dirSet, fileList, fileSet and fileIter are five distinct keys, and none of them
        // falls back to another.
        nodeHandlers.put("dirList",  // dirList
                         new DirListNodeHandler());

        // dirName is spelled with a capital N, and a contract that writes "dirname" gets null from
        // the lookup.
        nodeHandlers.put("dirName",  // dirName
                         new DirNameNodeHandler());
        // dirSet
        nodeHandlers.put("dirSet", new DirSetNodeHandler());
        
        // endResults
        nodeHandlers.put("endResults", new EndResultsNodeHandler());

        // existenceCheck is registered among the action handlers, not with the capitalised
        // internal service names.
        nodeHandlers.put("existenceCheck",
                         new ExistenceCheckNodeHandler());  // existenceCheck

        // exit maps to its own handler, and this class does nothing special for it.
        nodeHandlers.put("exit",  // exit
                         new ExitNodeHandler());

        // Unlike the other action keys, this one starts with a capital letter, so only "Service"
        // reaches ExternalServiceNodeHandler.
        nodeHandlers.put("Service",  // Service
                         new ExternalServiceNodeHandler());

        // fileList is a separate key from fileIter, so the two node types are handled by different
        // classes.
        nodeHandlers.put("fileList",  // fileList
                         new FileListNodeHandler());
        // fileIter
		nodeHandlers.put("fileIter", new FileIterNodeHandler());

        // fileSet and filterSet differ by a few letters but are separate keys with separate
        // handlers.
        nodeHandlers.put("fileSet", new FileSetNodeHandler());
        
        // filterSet has its own key and maps to FilterSetNodeHandler.
        nodeHandlers.put("filterSet", new FilterSetNodeHandler());
        
        // getContainerInfo
        nodeHandlers.put("getContainerInfo",
                         new GetContainerInfoNodeHandler());
        // getContractSessionInfo
        nodeHandlers.put("getContractSessionInfo",
                         new GetContractSessionInfoNodeHandler());
        // getEnvironmentVar
        nodeHandlers.put("getEnvironmentVar",
                         new GetEnvironmentVarNodeHandler());
        // getFileCollectionInfo
        nodeHandlers.put("getFileCollectionInfo",
                         new GetFileCollectionInfoNodeHandler());
        // getFileInfo
        nodeHandlers.put("getFileInfo",
                         new GetFileInfoNodeHandler());
        // getServerInfo
        nodeHandlers.put("getServerInfo",
                         new GetServerInfoNodeHandler());
        // getServiceInfo
        nodeHandlers.put("getServiceInfo",
                new GetServiceInfoNodeHandler());
        // getServiceResultsInfo
        nodeHandlers.put("getServiceResultsInfo",
                         new GetServiceResultsInfoNodeHandler());
        // groovy
        nodeHandlers.put("groovy",
                         new GroovyActionNodeHandler());
        // if
        nodeHandlers.put("if", new IfNodeHandler());

        // info
        nodeHandlers.put("info", new InfoNodeHandler());
        // input
        nodeHandlers.put("input", new InputNodeHandler());

        // isInteger
        nodeHandlers.put("isInteger", new IsIntegerNodeHandler());
        
        // isMacroDefined
        nodeHandlers.put("isMacroDefined",
                         new IsMacroDefinedNodeHandler());
        
        // isServiceAvailable
        nodeHandlers.put("isServiceAvailable",
                         new IsServiceAvailableNodeHandler());

        // The key is the full camel-case name, and a shorter form of it finds nothing.
        nodeHandlers.put("loadContractVariableFile",
                         new LoadContractVariableFileNodeHandler());  // loadContractVariableFile

        // loadFileLines is registered next to loadContractVariableFile and loadReport, and all
        // three are independent entries.
        nodeHandlers.put("loadFileLines",  // loadFileLines
                         new LoadFileLinesNodeHandler());

        // loadReport is a separate entry from createReport and showReport.
        nodeHandlers.put("loadReport",  // loadReport
                         new LoadReportNodeHandler());

        // macro is a separate entry from callMacro and isMacroDefined, and each maps to its own
        // class.
        nodeHandlers.put("macro", new MacroNodeHandler());  // macro

        // mailReport is an action key and is distinct from the "Mail" internal service key in
        // installServiceNodeHandlers.
        nodeHandlers.put("mailReport",// mailReport
                         new MailReportNodeHandler());

        // The key comes from the handler's own constant ("openContainer"), so the registered name
        // and the name the handler reports through its superclass cannot drift apart.
        nodeHandlers.put(OpenContainerNodeHandler.HANDLED_NODE_TYPE,
                         new OpenContainerNodeHandler());  // openContainer

        // The key comes from OtherwiseNodeHandler's constant ("otherwise"), which its results use
        // to run the children of the node once.
        nodeHandlers.put(OtherwiseNodeHandler.HANDLED_NODE_TYPE, // otherwise
                         new OtherwiseNodeHandler());
        
        // run
        nodeHandlers.put("run", new RunNodeHandler());

        // set
        nodeHandlers.put(SetNodeHandler.HANDLED_NODE_TYPE, new SetNodeHandler());

        // showReport
        nodeHandlers.put(ShowReportNodeHandler.HANDLED_NODE_TYPE, new ShowReportNodeHandler());
         // startResults
        nodeHandlers.put(StartResultsNodeHandler.HANDLED_NODE_TYPE, new StartResultsNodeHandler());
        // tokenIter
        nodeHandlers.put("tokenIter", new TokenIterNodeHandler());
        // tokenize
        nodeHandlers.put("tokenize", new TokenizeNodeHandler());
        // trimWhitespace
        nodeHandlers.put("trimWhitespace",
                         new TrimWhitespaceNodeHandler());

        // unless
        nodeHandlers.put("unless", new UnlessNodeHandler());
        
        // unset
        nodeHandlers.put("unset", new UnsetNodeHandler());

        // until
        nodeHandlers.put("until", new UntilNodeHandler());

        // varCopy
        nodeHandlers.put("varCopy", new VarCopyNodeHandler());
        
        // varIter
        nodeHandlers.put("varIter", new VarIterNodeHandler());
        
        // varMatch
        nodeHandlers.put("varMatch", new VarMatchNodeHandler());

        // varSubstitute
        nodeHandlers.put("varSubstitute", new VarSubstituteNodeHandler());

        // when
        nodeHandlers.put("when", new WhenNodeHandler());
        // while
        nodeHandlers.put("while", new WhileNodeHandler());
        // workUnit
        nodeHandlers.put("workUnit", new WorkUnitNodeHandler());
     }

    /*
     * Installs appropriate handlers in nodeHandlers variable.
     */
    private void installServiceNodeHandlers() {
        // ChangeEncoding
        nodeHandlers.put("ChangeEncoding", new ChangeEncodingNodeHandler());
        // Checksum
        nodeHandlers.put("Checksum", new ChecksumNodeHandler());
        // Chmod
        nodeHandlers.put("Chmod", new ChmodNodeHandler());
        // Copy
        nodeHandlers.put("Copy", new CopyNodeHandler());
        // Delete
        nodeHandlers.put("Delete", new DeleteNodeHandler());
        // Echo
        nodeHandlers.put("Echo", new EchoNodeHandler());
        // Format
        nodeHandlers.put("Format", new FormatNodeHandler());
        // Groovy
        nodeHandlers.put("Groovy", new GroovyNodeHandler());
        // Mail
        nodeHandlers.put("Mail", new MailNodeHandler());
        // MakeDir
        nodeHandlers.put("MakeDir", new MakeDirNodeHandler());
        // PingDProServer
        nodeHandlers.put("PingDProServer",
                         new DefaultInternalServiceNodeHandler("PingDProServer"));
        // Sleep
        nodeHandlers.put("Sleep",
                        new DefaultInternalServiceNodeHandler("Sleep"));
        // TempFile
        nodeHandlers.put("TempFile", new TempFileNodeHandler());
        // Unzip
        nodeHandlers.put("Unzip", new UnzipNodeHandler());
        // Update
        nodeHandlers.put("Update", new UpdateNodeHandler());
        // WorkspaceJob
        nodeHandlers.put("WorkspaceJob", new WorkspaceJobNodeHandler());
        // Xslt
        nodeHandlers.put("Xslt", new XsltNodeHandler());
        // Zip
        nodeHandlers.put("Zip", new ZipNodeHandler());
    }
}
