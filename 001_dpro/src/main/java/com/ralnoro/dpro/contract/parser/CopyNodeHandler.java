package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FilterSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Mapper;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Handles the Copy service node. Child nodes name the source and destination, which end up in the
 * parameter map before the inherited handleNode runs the service. The container attribute on
 * fromFile, toDir or toFile names the container that holds the files. The node's own container
 * attribute chooses where the service runs.
 */
public class CopyNodeHandler extends DefaultInternalServiceNodeHandler
{
	//=============================================================================
	//  STATIC FINAL DEFINITIONS
	//=============================================================================
	/**
	 * constant for natural filtering parameter name
	 */
	private static final String PARAM_FILTER_SET_REF = "filterSetRef";

	/**
	 * Message file to use for resource bundle
	 */
	private static final String MSG = "com.ralnoro.dpro.contract.parser.CopyNodeHandler";

	
	
	//=============================================================================
	//  CONSTRUCTORS
	//=============================================================================
	/**
	 * constructor
	 */
	public CopyNodeHandler()
	{
		// This is the handled node type, which is also used as {0} in this class's error messages.
		super("Copy");
	}
	
	//=============================================================================
	//  METHODS
	//=============================================================================
	/**
	 * check the container validity
	 * 
	 * @param session current contract session
	 * @param id container id
	 * @param params the parameter map
	 * @param errorMsg key of the error message to emit when a local container is used while the service runs remotely
	 * @return the container associated with the id
	 * @throws InvalidContractException thrown if the container does not exist or a local container is used with a remote provider
	 */
	private ContainerContext checkContainerValidity(ContractSession session, String id, SerializableMap params, String errorMsg) throws InvalidContractException {
		// ensure the container ID is valid
		ContainerContext container = session.getContainerContext(id);
		// An unknown id is reported from the inherited error bundle. The local-container errors
		// below come from this class's own bundle, MSG.
		if (container == null) {
			ResourceBundle msg = getErrorBundle();
			String desc = msg.getString("Error.NoSuchContainer.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), id);
			throw new InvalidContractException(desc);
		}
		
		//
		// registered containers may be created with a provider, which if not a local container,
		// cannot use some copy functions locally, such as literal files
		//

		// check whether the Copy service will run remotely or locally
		boolean willRunRemotely = false;
		// The node's own container attribute is still in params here, because runService removes
		// it only after handleChildNodes returns. If the node has no such attribute,
		// willRunRemotely stays false and any file container is accepted.
		String temp = (String)params.get("container");
		if (temp != null) {
			ContainerContext runInCont = session.getContainerContext(temp);
			String runInProvider = runInCont.getProviderName();
			willRunRemotely = !ProviderFactory.isLocalProvider(runInProvider);
		}

		// if the local container is to be used with a remote provider, emit message and throw an exception
		if (willRunRemotely && ProviderFactory.isLocalProvider(container.getProviderName())) {
			ResourceBundle msg = ResourceBundle.getBundle(MSG);
			String desc = msg.getString(errorMsg);
			desc = MessageFormat.format(desc, getHandledNodeType(), container.getContractID());
			throw new InvalidContractException(desc);				
		}
		
		return container;
	}
	
	/**
	 * handle contract child nodes
	 * @param childNodeList child nodes below this node
	 * @param runner current contract runner
	 * @param session current contract session
	 * @param contract to be run
	 * @param params map to receive parms for supporting service node
	 * @throws InvalidContractException if unable to handle the node
	 * @throws IOException if unable to handle the node
	 */
	protected void handleChildNodes(List childNodeList, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {
		// source and destination container ids
		String fromContainerID = null;
		String toContainerID = null;

		// Inline filterSet and filterSetRef children are added to the same list in document order.
		// The list is later passed to the service as one array.
		List filterSetList = new ArrayList(0);		// filter set or ref
		List mapperList = null;						// parsed mappers
		boolean isToFile = false;					// report if copying to a file dest

		// If a destination element is repeated, the last one wins for both its parameter and its
		// container id.
		for (Iterator i = childNodeList.iterator(); i.hasNext(); ) {
			Element elem = (Element)i.next();
			String elemName = elem.getName();
			String value = session.replaceVariables(elem.getText());
			// Source ids are stored as raw strings under their element names, and handleExtra
			// later swaps them for objects. Only fromFile may carry a container attribute.
			if (elemName.equals("fromFile")) {
				params.put(elemName, value);
				fromContainerID = elem.getAttributeValue("container");
				fromContainerID = session.replaceVariables(fromContainerID);
			} else if (elemName.equals("fromFileSet")) {
				params.put(elemName, value);
			} else if (elemName.equals("fromFileList")) {
				params.put(elemName, value);
			} else if (elemName.equals("fromResults")) {
				params.put(elemName, value);
			}

			// This chain is separate from the source chain, so source and destination elements are
			// checked independently for each child.
			if (elemName.equals("toDir")) {
				params.put(elemName, value);
				toContainerID = elem.getAttributeValue("container");
				toContainerID = session.replaceVariables(toContainerID);
			} else if (elemName.equals("toFile")) {
				// remember the file destination; it may not be combined with mappers
				isToFile = true;
				params.put(elemName, value);
				toContainerID = elem.getAttributeValue("container");
				toContainerID = session.replaceVariables(toContainerID);
			}

			// natural filtering
			if (elemName.equals("filterSet")) {
				FilterSet fs = FilterSetNodeHandler.getFilterSet(elem, session);
				filterSetList.add(fs);
			} else if (elemName.equals(PARAM_FILTER_SET_REF)) {
				String refid = elem.getAttributeValue("refId");
				String refid2 = session.replaceVariables(refid);
				FilterSet fs = session.getFilterSet(refid2);
				// The message shows both the substituted id and the raw refId attribute, so the
				// user can see what variable replacement produced.
				if (fs == null) {
					ResourceBundle msg = runner.getErrorBundle();
					String desc = msg.getString("Error.NoSuchFilterSet.fmt.txt");
					desc = MessageFormat.format(desc, "Copy", refid2, refid);
					throw new InvalidContractException(desc, contract);
				}
				filterSetList.add(fs);
			}
			
			// mappers
			if (elemName.equals("mappers")) {
				// mapperList stays null unless a mappers element appears. An empty mappers element
				// still makes it non-null, so the toFile conflict check below also fires for an
				// empty mappers element.
				if (mapperList == null) {
					mapperList = new ArrayList(1);
				}
				parseMappersNode(elem, runner, session, contract, mapperList);
			}
			
		}
		
		// ensure from and to containers aren't specified simultaneously
		if (fromContainerID != null && toContainerID != null) {
			ResourceBundle msg = ResourceBundle.getBundle(MSG);
			String desc = msg.getString("Error.FromAndToContainersNotAllowed.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType());
			throw new InvalidContractException(desc, contract);
		}
		
		//
		// registered containers may be created with a provider, which if not a local container,
		// cannot use some copy functions locally, such as literal files
		//
		
		if (fromContainerID != null) {
			ContainerContext ses = checkContainerValidity(session, fromContainerID, params, "Error.LocalFromContainerNotAllowed.fmt.txt");
			params.put("fromContainer", ses);
		}
		if (toContainerID != null) {
			ContainerContext ses = checkContainerValidity(session, toContainerID, params, "Error.LocalToContainerNotAllowed.fmt.txt");
			params.put("toContainer", ses);
		}
		
		// update parm list
		if (filterSetList.size() > 0) {
			// Passed as a typed array. The filterSet key is only set when at least one filter set
			// was given.
			FilterSet[] fsArray = new FilterSet[filterSetList.size()];
			fsArray = (FilterSet[]) (FilterSet[]) filterSetList.toArray(fsArray);
			params.put("filterSet", fsArray);
		}
		
		// ensure only mappers or tofile is present, but not both
		if (mapperList != null) {
			// A toFile destination names a single file, and mappers may not be combined with it.
			if (isToFile) {
				ResourceBundle msg = ResourceBundle.getBundle(MSG);
				String desc = msg.getString("Error.MappersAndToFile.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType());
				throw new InvalidContractException(desc);
			}
			
			// set it in the map
			if (mapperList.size() > 0) {
				Mapper[] array = new Mapper[mapperList.size()];
				array = (Mapper[]) (Mapper[]) mapperList.toArray(array);
				params.put("mappers", array);
			}
		}
		
	}
	
	/**
	 * handle the fromResults, fromFileList, and fromFileSet nodes
	 * @param node contract node
	 * @param runner current contract runner
	 * @param session current contract session
	 * @param contract to be run
	 * @param params map to receive parms for supporting service node
	 * @throws InvalidContractException if unable to handle the node
	 * @throws IOException if unable to handle the node
	 */
	protected void handleExtra(Element node, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {
		// This runs after handleChildNodes, so these keys hold variable-substituted ids. Only the
		// first non-null one, checked in the order results, file list, file set, is replaced by an
		// object. Any others stay as plain id strings in params.
		String resultsID = (String)params.get("fromResults");
		String fileListID = (String)params.get("fromFileList");
		String fileSetID = (String)params.get("fromFileSet");
		
		if (resultsID != null) {
			ServiceResults results = session.getServiceResultsByID(resultsID);
			FileList fileList = results.getOutputFiles();
			// store the output files of those results as the source list
			params.put("fromFileList", fileList);
		} else if (fileListID != null) {
			FileList fl = getFileListChecked(fileListID, session, runner, contract, false);
			params.put("fromFileList", fl);
		} else if (fileSetID != null) {
			FileSet fs = getFileSetChecked(fileSetID, session, runner, contract, false);
			params.put("fromFileSet", fs);
		}
	}
	
}
