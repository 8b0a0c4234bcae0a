/*
 * After the TempFile internal service runs, stores the first output file it reported in the
 * contract variable named by its "variable" parameter.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;

/**
 * This class handles the TempFile internal service.
 * 
 */
class TempFileNodeHandler extends DefaultInternalServiceNodeHandler {

    /**
     * Constructs a new TempFileNodeHandler
     */
    public TempFileNodeHandler() {
        super("TempFile");
    }

    protected void postProcessing(ContractRunner runner, ContractSession session, File contract,
            SerializableMap params, DefaultNodeHandlerResults results) throws ServiceFailedException, InvalidContractException {
        String varName = (String)params.get("variable");
        varName = session.replaceVariables(varName);
        String value = null;
        ServiceResults sr = results.getServiceResults();
        // When there are no service results, the variable is still set, with value null.
        if (sr != null) {
            value = (String)sr.getOutputFiles().get(0);
        }
        session.setVariableValue(varName, value);
    }
}
