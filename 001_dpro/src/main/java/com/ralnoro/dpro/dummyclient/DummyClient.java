/*
 * Adapts AbstractClient to a pluggable DummyClientActionsDelegate. Each message-handling override
 * here passes its message unchanged to the delegate, as do the client type string, logger file
 * name, default report type, input prompts and report display. Outside code pushes messages in
 * through delegateMessage, which hands them to the inherited handleMessage dispatch. The
 * formatted-results hooks wrap the base behaviour: the delegate is called before the base
 * startFormattedResults and after the base endFormattedResults. The delegate is fixed at
 * construction and cannot be null.
 */
package com.ralnoro.dpro.dummyclient;

import com.ralnoro.dpro.client.AbstractClient;
import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.DPROSystemMessage;
import com.ralnoro.dpro.contract.messages.InfoMessage;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.ResultsMessage;
import com.ralnoro.dpro.contract.messages.RunActionCompletedMessage;
import com.ralnoro.dpro.contract.messages.RunActionStartedMessage;
import com.ralnoro.dpro.contract.messages.RunContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.RunContractMessage;
import com.ralnoro.dpro.contract.messages.ServiceCompletedMessage;
import com.ralnoro.dpro.contract.messages.ShowReportMessage;
import com.ralnoro.dpro.contract.messages.WorkUnitCompletedMessage;
import com.ralnoro.dpro.contract.messages.WorkUnitMessage;
import com.ralnoro.dpro.contract.messages.WorkUnitStartedMessage;
import com.ralnoro.dpro.controller.Controller;
import com.ralnoro.dpro.reporting.ReportInfo;
import com.ralnoro.dpro.results.FormattedResults;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class DummyClient extends AbstractClient
{

  /**
   * Receives every callback; it is set once in the constructor, and there is no setter to change
   * it later.
   */
  private DummyClientActionsDelegate delegate;

  private static final String BUNDLE_NAME = "com.ralnoro.dpro.dummyclient.DummyClient"; //$NON-NLS-1$

/**
 * A null delegate is rejected with a NullPointerException whose text comes from this class's
 * resource bundle; the base constructor has already run by then, because Java requires the super
 * call first.
 */
public DummyClient(DummyClientActionsDelegate delegate, Logger logger, String appDataSubdir, String dproClientInstallDir)
  {
    super(logger, appDataSubdir, dproClientInstallDir);
    if(delegate == null)
    {
      ResourceBundle msg = ResourceBundle.getBundle(BUNDLE_NAME);
      throw new NullPointerException(msg.getString("Exceptions.NullDummyClient.txt")); //$NON-NLS-1$
    }
    // Assigned before configureLogger and initialize run, because the overridden getLoggerFileName
    // and getDPROClientTypeString read the delegate and would fail on null if those calls reached
    // them.
    this.delegate = delegate;
    configureLogger();
    initialize();
  }

  /**
   * Public entry point so callers outside the class hierarchy can inject a message into the
   * protected handleMessage dispatch inherited from AbstractClient.
   */
  public void delegateMessage(Message message)
  {
    handleMessage(message);
  }

/**
 * Lets the base class build the formatted results first, then gives the delegate the finished
 * object together with the originating message; the same object is returned to the caller.
 */
public FormattedResults endFormattedResults(ResultsMessage rm) throws IOException, IllegalArgumentException
{
	FormattedResults fr = super.endFormattedResults(rm);
    delegate.dproPostEndFormattedResults(fr, rm);
	return fr;
}

/**
 * Exposes the protected controller field inherited from AbstractClient.
 */
public Controller getController()
{
  return this.controller;
}

public String getDefaultReportType()
{
  return delegate.getDefaultReportType();
}

@Override
protected String getDPROClientTypeString()
{
	return delegate.getDPROClientTypeString();
}
public Logger getLogger()
{
	return this.logger;
}

@Override
protected String getLoggerFileName()
{
	return delegate.getLoggerFileName();
}

/**
 * Errors raised while handling a message are reported to the delegate; nothing else is done with
 * them here.
 */
protected void handleHandleMessageError(String desc, Exception e)
{
  delegate.handleHandleMessageError(desc, e);
}

    protected void handleMessageContractCompleted(ContractCompletedMessage ccm) {
        delegate.dproContractCompleted(ccm);
    }

    protected void handleMessageInfo(InfoMessage message) {
        delegate.dproInfo(message);
    }

protected void handleMessageRunActionCompleted(RunActionCompletedMessage message)
{
  delegate.dproRunActionCompleted(message);
}

protected void handleMessageRunActionStarted(RunActionStartedMessage message)
{
  delegate.dproRunActionStarted(message);
}

    protected void handleMessageRunContractCompleted(RunContractCompletedMessage message) {
        delegate.dproRunContractCompleted(message);
    }

    protected void handleMessageRunContractStarted(RunContractMessage message) {
        delegate.dproRunContractStarted(message);
    }

    protected void handleMessageServiceCompleted(ServiceCompletedMessage message) {
        delegate.dproServiceCompleted(message);
    }

    protected void handleMessageDPROSystem(DPROSystemMessage message) {
        delegate.dproSystemMessage(message);
    }

    /**
     * Treats a work unit message as either a start or a completion: anything that is not a
     * WorkUnitStartedMessage is cast to WorkUnitCompletedMessage, so any other subtype ends in a
     * ClassCastException.
     */
    protected void handleMessageWorkUnit(WorkUnitMessage message)
    {
      if(message instanceof WorkUnitStartedMessage)
        delegate.dproWorkUnitStarted((WorkUnitStartedMessage)message);
      else
        delegate.dproWorkUnitCompleted((WorkUnitCompletedMessage)message);
    }

public String promptForInput(InputPromptInfo info) throws IOException
{
  return delegate.promptForInput(info);
}

    public void showReport(ShowReportMessage srm, ReportInfo ri) throws IOException, UnsupportedOperationException
    {
      delegate.showReport(srm, ri);
    }
    
/**
 * Mirror of endFormattedResults: the delegate's pre hook runs before the base class starts the
 * results, and an exception from it stops the base call.
 */
public void startFormattedResults(ResultsMessage rm) throws IOException, IllegalArgumentException
{
  delegate.dproPreStartFormattedResults(rm);
  super.startFormattedResults(rm);
}

}
