package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.RCRules;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.util.ResourceBundle;

/**
 * Superclass for <code>ContractNodeHandler</code> objects that handle nodes
 * that invoke services (e.g., "ddl" and "rdp"). Provides functionality whereby
 * services can report their status, possibly with an optional return code.
 */

abstract class AbstractServiceNodeHandler extends AbstractContractNodeHandler {

	protected static final String ATTR_COMMON_FAIL_IF_FAILURE = "failIfFailure";

	protected static final String ATTR_COMMON_FAIL_IF_TIMEOUT = "failIfTimeOut";

	protected static final String ATTR_COMMON_RC = "rc";
	
	protected static final String ATTR_COMMON_RC_VAR = "rcVar";

	/**
	 * Creates an AbstractServiceNodeHandler instance.
	 * 
	 * @param handledNodeType The name of the contract node type this handler is
	 *            designed to handle (e.g., "ddl" or "rdp").
	 */
	public AbstractServiceNodeHandler(String handledNodeType) {
		super(handledNodeType);
	}

	/**
	 * Checks a return-code passed back from a service and determines whether it
	 * is allowed under the current rules (e.g., the value contained in an
	 * attribute of a service's node). The return code is only checked when the
	 * service's status is 0.
	 * 
	 * @param serviceName A description of the service being invoked, such as the
	 *            name of the XML node being processed, "ddl" or "rdp/select".
	 * @param runner The contract's <code>ContractRunner</code>.
	 * @param contract A File instance pointing to the contract file.
	 * @param results The <code>ServiceResults</code> object reported back from
	 *            the service.
	 * @param rcRulesStr A string defining the return-code rules: For example, "1"
	 *            means a return-code of 1 should pass, but anything else should
	 *            fail; "0-2" means 0, 1, and 2 should pass, but anything else
	 *            should fail.
	 * @return The string summary of the status contained in the
	 *         <code>ServiceResults</code> object, e.g., "SUCCESS" or
	 *         "FAILURE".
	 * @throws InvalidContractException If the return-code ranges are invalid.
	 * @throws ServiceFailedException If the service's return-code is not within
	 *             the allowed ranges.
	 */
	protected String checkReturnCode(String serviceName, ContractRunner runner,
			File contract, ServiceResults results, String rcRulesStr)
			throws InvalidContractException, ServiceFailedException {

		String toReturn = results.getStatusString();
		int status = results.getStatus();

		// Only status 0 leads to the return-code check. Any other status returns its summary
		// string without an exception.
		if (status == 0) {
			// Check the return code.
			int rc = results.getReturnCode();
			// Because the rules are parsed only inside this branch, a malformed rule string raises
			// InvalidContractException only for a status-0 result.
			RCRules rcRules = createRCRules(rcRulesStr, contract);
			if (rcRules.isUnexpectedRC(rc)) {
				ResourceBundle msg = runner.getErrorBundle();
				String key = "Error.UnexpectedReturnCode.fmt.txt";
				String desc = DProUtil.formatString(msg, key, serviceName, new Integer(
						rc));
				// The exception carries the results and the executed command so callers can report
				// what ran.
				ServiceFailedException sfe = new ServiceFailedException(desc);
				sfe.setServiceResults(results);
				sfe.setCommandExecuted(results.getCommandExecuted());
				throw sfe;
			}
		}

		return toReturn;
	}
}
