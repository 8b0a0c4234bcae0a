package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.LoadReportMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Element;

/**
 * {@code <loadReport>} is handled by this class.
 */
public class LoadReportNodeHandler extends AbstractActionNodeHandler {

  /** The string used to identify the type of node handled by this class. */
  public final static String HANDLED_NODE_TYPE = "loadReport";

  private final static String PARAM_FROM_DIR = "fromDir";
  private final static String PARAM_REPORT_ID = "reportID";
  private final static String PARAM_REPORT_TYPE = "reportType";

  /** Instantiate a new handler object. */
  public LoadReportNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }

  /** {@inheritDoc} */
  public NodeHandlerResults handleNode(Element node, ContractRunner runner,
      ContractSession session, File contract) throws IOException,
      RemoteException, InvalidContractException, NodeHandlerException {

    if (!checkIfAttribute(node, session, contract)) {
      return new DefaultNodeHandlerResults();
    }

    // Get the report ID and type. Variables are substituted.
    String orig = node.getAttributeValue(PARAM_REPORT_ID);
    final String reportID = session.replaceVariables(orig);

    orig = node.getAttributeValue(PARAM_REPORT_TYPE);
    final String reportType = session.replaceVariables(orig);

    // Get the name of the directory to search for the report, if any.
    String fromDir = null;
    // Only the last <fromDir> child counts; with none, fromDir stays null.
    for (final Iterator i = node.getChildren().iterator(); i.hasNext();) {
      final Element child = (Element) i.next();
      final String childName = child.getName();

      if (PARAM_FROM_DIR.equals(childName)) {
        orig = child.getText();
        fromDir = session.replaceVariables(orig);
      }
    }

    // Add a load report message to the queue, which contains the parameters
    // required for pulling in the assigned report.
    final HonorContractContext hcc = session.getHonorContractContext();
    final LoadReportMessageImpl lrm = new LoadReportMessageImpl(hcc, fromDir,
        reportID, reportType);
    // The report is not loaded here; the queued message carries the parameters, and the handler
    // returns without waiting for it.
    session.getMessageQueue().enqueue(lrm);

    return new DefaultNodeHandlerResults();
  }

}
