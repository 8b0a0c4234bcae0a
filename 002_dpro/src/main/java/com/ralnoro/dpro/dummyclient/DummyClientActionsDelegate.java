/*
 * Callback contract a DummyClient forwards to: one dpro* method per message kind it handles, a
 * hook on each side of formatted results, and the settings, prompting, reporting and error
 * handling the client asks for.
 */
package com.ralnoro.dpro.dummyclient;

import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.DPROSystemMessage;
import com.ralnoro.dpro.contract.messages.InfoMessage;
import com.ralnoro.dpro.contract.messages.ResultsMessage;
import com.ralnoro.dpro.contract.messages.RunActionCompletedMessage;
import com.ralnoro.dpro.contract.messages.RunActionStartedMessage;
import com.ralnoro.dpro.contract.messages.RunContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.RunContractMessage;
import com.ralnoro.dpro.contract.messages.ServiceCompletedMessage;
import com.ralnoro.dpro.contract.messages.ShowReportMessage;
import com.ralnoro.dpro.contract.messages.WorkUnitCompletedMessage;
import com.ralnoro.dpro.contract.messages.WorkUnitStartedMessage;
import com.ralnoro.dpro.reporting.ReportInfo;
import com.ralnoro.dpro.results.FormattedResults;

import java.io.IOException;

public interface DummyClientActionsDelegate {
	
	void dproContractCompleted(ContractCompletedMessage ccm);

	void dproInfo(InfoMessage message);

	/**
	 * Called after the client's inherited end step, with its result and the message that produced
	 * it.
	 */
	void dproPostEndFormattedResults(FormattedResults endFormattedResults, ResultsMessage rm);

	/**
	 * Called before the client's inherited start step.
	 */
	void dproPreStartFormattedResults(ResultsMessage rm);

	void dproRunActionCompleted(RunActionCompletedMessage message);

	void dproRunActionStarted(RunActionStartedMessage message);

	void dproRunContractCompleted(RunContractCompletedMessage message);

	void dproRunContractStarted(RunContractMessage message);

	void dproServiceCompleted(ServiceCompletedMessage message);
	
	void dproSystemMessage(DPROSystemMessage message);

	void dproWorkUnitCompleted(WorkUnitCompletedMessage message);

	/**
	 * Gets only WorkUnitStartedMessage instances; other work-unit messages go to
	 * dproWorkUnitCompleted.
	 */
	void dproWorkUnitStarted(WorkUnitStartedMessage message);

	String getDefaultReportType();

	String getDPROClientTypeString();

	String getLoggerFileName();

	/**
	 * Receives errors the client hits while handling a message, with a description.
	 */
	void handleHandleMessageError(String desc, Exception e);

	String promptForInput(InputPromptInfo info) throws IOException;

	void showReport(ShowReportMessage srm, ReportInfo ri) throws IOException, UnsupportedOperationException;

}
