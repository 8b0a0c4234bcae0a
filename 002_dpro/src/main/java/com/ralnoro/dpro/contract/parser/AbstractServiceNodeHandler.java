package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.RCRules;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.util.ResourceBundle;

/**
 * Base class for node handlers that run a service and check its return code.
 */
abstract class AbstractServiceNodeHandler extends AbstractContractNodeHandler {

	protected static final String ATTR_COMMON_FAIL_IF_FAILURE = "failIfFailure";
	protected static final String ATTR_COMMON_FAIL_IF_TIMEOUT = "failIfTimeOut";
	protected static final String ATTR_COMMON_MACRO_ID = "macroID";
	protected static final String ATTR_COMMON_RC = "rc";
	protected static final String ATTR_COMMON_RC_VAR = "rcVar";

	public AbstractServiceNodeHandler(String handledNodeType) {
		super(handledNodeType);
	}

	/**
	 * Checks the return code of a successfully run service against the given rcRules.
	 */
	protected String checkReturnCode(String serviceName, ContractRunner runner, File contract, ServiceResults results, String rcRulesStr) throws InvalidContractException, ServiceFailedException {
		// The status string is returned whether or not the return code gets checked. A nonzero
		// status skips the rcRules entirely, so provider failure is left for the caller to act on.
		String toReturn = results.getStatusString();
		int status = results.getStatus();

		// no need to process below if the status returend by the service provider indicated failure
		if (status == 0) {
			// determine if the rc returned is an unexpected one according to the rcRules
			int rc = results.getReturnCode();
			// The rules are built from the attribute string on every call, and the contract is
			// passed so a malformed string can be reported against it.
			RCRules rcRules = createRCRules(rcRulesStr, contract);
			if (rcRules.isUnexpectedRC(rc)) {
				ResourceBundle msg = runner.getErrorBundle();
				String key = "Error.UnexpectedReturnCode.fmt.txt";
				String desc = DProUtil.formatString(msg, key, serviceName, new Integer(rc));
				ServiceFailedException sfe = new ServiceFailedException(desc);
				// The results and the command run travel with the exception so whoever catches it
				// can report the failed service's output.
				sfe.setServiceResults(results);
				sfe.setCommandExecuted(results.getCommandExecuted());
				throw sfe;
			}
		}

		return toReturn;
	}

}
