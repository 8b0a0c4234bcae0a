/*
 * Reads a createReport node into a CreateReportMessageImpl and puts it on the session's message
 * queue; the report itself is not produced here. The node's attributes supply the results id,
 * report id and encoding. Child elements then set the directory, clean flag, delete flag, output
 * and XML inclusion, and report type. The flags default to true, and the directory and report type
 * to null. A fromResults child's results attribute replaces the node's own.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.CreateReportMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Create a report from contract results.
 * <p>
 * Example: <createReport results="resID" reportID="reportID" fileEncoding="Cp1252">
 * <dir clean="true">reportOutput</dir> <includeResultsOutput includeResultsXML="true">true</includeResultsOutput>
 * <reportType>JHTML</reportType> <fromResults results="resID" delete="true"/> </createReport>
 */
public class CreateReportNodeHandler extends AbstractActionNodeHandler
{
   public static final String HANDLED_NODE_TYPE = "createReport";
   private static final String ELEM_DIR = "dir";
   private static final String ELEM_FROM_RESULTS = "fromResults";
   private static final String ELEM_REPORT_TYPE = "reportType";
   private static final String PARAM_CLEAN = "clean";
   private static final String PARAM_DELETE_RESULTS = "delete";
   private static final String PARAM_INCLUDE_RESULTS_OUTPUT = "includeResultsOutput";
   private static final String PARAM_INCLUDE_RESULTS_XML = "includeResultsXML";
   private static final String PARAM_RESULTS = "results";
   private static final String PARAM_REPORT_ENCODING = "fileEncoding";
   private static final String PARAM_REPORT_ID = "reportID";

   /**
    * Constructor
    */
   public CreateReportNodeHandler()
   {
      super(HANDLED_NODE_TYPE);
   }

   /**
    * Complete &lt;createReport> processing.
    * 
    * @param node
    *           The root &lt;createReport> node
    * @param runner
    *           ContractRunner controlling the processing
    * @param session
    *           ContractSession controlling the processing
    * @param contract
    *           The File containing the contract being run
    * @return NodeHandlerResults for the processing
    * @exception IOException
    *               On any i/o problems
    * @exception RemoteException
    *               on any RMI problem
    * @exception InvalidContractException
    *               If there is an error while processing the contract file
    * @exception NodeHandlerException
    *               If there was an error focused on this Node processing
    */
   public NodeHandlerResults handleNode(Element node, ContractRunner runner,
         ContractSession session, File contract) throws IOException, RemoteException,
         InvalidContractException, NodeHandlerException
   {
      // When checkIfAttribute is false, nothing is queued and empty results are returned.
      if (!checkIfAttribute(node, session, contract))
         return (new DefaultNodeHandlerResults());

      String orig = node.getAttributeValue(PARAM_RESULTS);
      String resultsID = session.replaceVariables(orig);

      // Only a delete attribute on a fromResults child can turn this off.
      boolean deleteResults = true;

      orig = node.getAttributeValue(PARAM_REPORT_ID);
      String reportID = session.replaceVariables(orig);

      orig = node.getAttributeValue(PARAM_REPORT_ENCODING);
      String reportEncoding = session.replaceVariables(orig);

      String dir = null;
      boolean clean = true;
      String reportType = null;

      boolean includeResultsOutput = true;
      boolean includeResultsXML = true;

      // Children with other names are ignored; a repeated child overwrites the values from the
      // earlier one.
      for (Iterator iterator = node.getChildren().iterator(); iterator.hasNext();)
      {
         Element child = (Element)iterator.next();
         String childName = child.getName();

         if (ELEM_FROM_RESULTS.equals(childName))
         {
            // Replaces the results id taken from the node attribute, whether or not the node had
            // one.
            orig = child.getAttributeValue(PARAM_RESULTS);
            resultsID = session.replaceVariables(orig);

            orig = child.getAttributeValue(PARAM_DELETE_RESULTS);

            if (orig != null)
            {
               String val = session.replaceVariables(orig);
               // ensureBoolean receives both the substituted and the raw text.
               deleteResults = runner.ensureBoolean(val, getHandledNodeType(),
                  PARAM_DELETE_RESULTS, orig);
            }
         }
         else
            if (ELEM_DIR.equals(childName))
            {
               // The directory comes from the element text, and clean is a separate attribute on
               // it.
               orig = child.getText();
               dir = session.replaceVariables(orig);

               orig = child.getAttributeValue(PARAM_CLEAN);

               if (orig != null)
               {
                  String value = session.replaceVariables(orig);
                  clean = runner.ensureBoolean(value, getHandledNodeType(), PARAM_CLEAN, orig);
               }
            }
            else
               if (PARAM_INCLUDE_RESULTS_OUTPUT.equals(childName))
               {
                  // Here the flag is the element text, while includeResultsXML is an attribute on
                  // the same element.
                  orig = child.getText();
                  String value = session.replaceVariables(orig);
                  includeResultsOutput = runner.ensureBoolean(value, getHandledNodeType(),
                     PARAM_INCLUDE_RESULTS_OUTPUT, orig);

                  orig = child.getAttributeValue(PARAM_INCLUDE_RESULTS_XML);

                  if (orig != null)
                  {
                     value = session.replaceVariables(orig);
                     includeResultsXML = runner.ensureBoolean(value, getHandledNodeType(),
                        PARAM_INCLUDE_RESULTS_XML, orig);
                  }
               }
               else
                  if (ELEM_REPORT_TYPE.equals(childName))
                  {
                     orig = child.getText();
                     reportType = session.replaceVariables(orig);
                  }
      }

      HonorContractContext hcc = session.getHonorContractContext();
      // The message is built only after every child is read, so the last child of each kind wins.
      CreateReportMessageImpl crm = new CreateReportMessageImpl(hcc, resultsID, reportID);
      crm.setReportDirectory(dir);
      crm.setCleanReportDirectory(clean);
      crm.setDeleteResults(deleteResults);
      crm.setIncludeResults(includeResultsOutput);
      crm.setIncludeResultsXML(includeResultsXML);
      crm.setReportFileEncoding(reportEncoding);
      crm.setReportType(reportType);

      // Queued for later handling rather than run now; the returned results hold no
      // ServiceResults.
      session.getMessageQueue().enqueue(crm);

      return (new DefaultNodeHandlerResults());
   }
}
