/*
 * Builds HTML pages that describe a contract which failed or timed out, writing them into a
 * temporary container directory obtained from the "server-local" provider. formatError writes two
 * linked pages: Error.html holds a summary table and the error message, and ErrorDetails.html adds
 * the executed command, stdout, stderr and stack trace. formatTimeout writes a single
 * Timeout.html. Both methods create the container, write UTF-8 files whose head comes from the
 * content-type meta tag and printStyles, close the container in a finally block while ignoring
 * close failures, and return the File of the first page. printErrorInfoTable supplies the header
 * table that both error pages share.
 */
package com.ralnoro.dpro.smcclient;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ErrorInfo;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.provider.CreateContainerContextParmsImpl;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.workspace.WAdminResource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Used for creating HTML reports to be displayed in the JEditorPane for
 * error and timeout conditions.
 */
class ReportWriter {
  
  /** width of the content tables, in percent of the page width */
  private static final int CONTENT_WIDTH_PERCENT = 90;
  
    
  /**
   * Returns the File for Error.html; ErrorDetails.html is written beside it and is reached only
   * through the link at the bottom of each page. Exceptions from the provider or from opening the
   * files propagate to the caller after the container has been closed.
   */
  public static File formatError(ContractCompletedMessage ccm, ContractInfo ci) throws Exception {
    WAdminResource msg = SMCClient.bundle;
    String errorHeader = msg.getString("Plugin.GUI.Exceptions.HonorContract.txt");
    ErrorInfo ei = ccm.getErrorInfo();
    Provider p = null;
    ContainerContext cc = null;
    File reportFile = null;
    String serverMsg = msg.getString("Report.Label.FromDTServer.fmt.txt");
    
    // When the error wraps exactly one nested completion message, that message and its error info
    // replace the outer ones, so the nested error is what gets reported; with zero or several
    // nested messages the outer error is kept.
    ContractCompletedMessage[] ccms = ei.getContractCompletedMessages();
    if (ccms != null && ccms.length == 1) {
      ccm = ccms[0];
      ei = ccm.getErrorInfo();
    }
    
    // Fills argument 0 of the bundle pattern with the server name taken from the error info that
    // was finally chosen.
    serverMsg = MessageFormat.format(serverMsg, ei.getErrorDPROServer());
    
    // One charset serves both the writers and the meta tag, so the encoding each page declares
    // matches the bytes actually written.
    Charset cs = Charset.forName("UTF-8");
    
    try {
      p = ProviderFactory.getProvider("server-local");
      
      // The container exists only to hold the report files; it gets a fixed contract ID and
      // session ID on every call.
      CreateContainerContextParmsImpl parms = new CreateContainerContextParmsImpl();
      
      parms.setClientDPROVersion("1.5.00");
      parms.setContractID("_temp_error");
      parms.setContractSessionID(99999L);
      parms.setDirectory(null);
      parms.setIsRootDir(false);
      parms.setLifespan(2);
      
      cc = p.createContainerContext(parms);
      String message = ei.getErrorMessage();
      // to prevent any HTML from interfering with the display
      message = DProUtil.getHTMLSafeVersion(message, false);

      // Both pages go into the same container directory, because the relative links between
      // Error.html and ErrorDetails.html only resolve when the two files sit side by side.
      reportFile = new File(cc.getDirectory(), "Error.html");
      PrintWriter w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFile), cs)));
      
      // The finally block closes the writer even if building the page throws. PrintWriter records
      // write errors instead of throwing them, so a failed write is not reported here.
      try {
        w.print("<html><head>");
        w.println(DProUtil.getHTMLContentTypeMetaTag(cs));
        printStyles(w);
        w.print("<title>");
        w.print(msg.getString("Report.ErrorDescPageTitle.txt")); // different title from error details page below
        w.println("</title></head><body>");
        
        w.print("<h2>");
        w.print(errorHeader);
        w.println("</h2>");
        w.println("<hr>");
        // The same header table is printed on both pages, so switching between them keeps the
        // context visible.
        printErrorInfoTable(w, ei, ci, msg);
        
        w.print("<center><table width=\"");
        w.print(CONTENT_WIDTH_PERCENT);
        w.print("%\"><tr><td>");
        w.print(serverMsg);
        w.print("</td></tr><tr><td class=\"error\">");
        w.print(message);
        w.println("</td></tr></table></center><br><br><hr>");
        
        w.print("<a href=\"ErrorDetails.html\">");
        w.print(msg.getString("Report.Label.ShowErrorDetails.txt"));
        w.println("</a>");
        
        w.println("</body></html>");
      }
      finally {
        w.close();
      }
      
      // The details page repeats the summary content of Error.html and then appends the optional
      // diagnostic sections.
      File detailsFile = new File(cc.getDirectory(), "ErrorDetails.html");
      w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(detailsFile), cs)));
      
      try {
        w.print("<html><head>");
        w.println(DProUtil.getHTMLContentTypeMetaTag(cs));
        printStyles(w);
        w.print("<title>");
        w.print(msg.getString("Report.ErrorDetailsPageTitle.txt"));
        w.println("</title></head><body>");
        
        w.print("<h2>");
        w.print(errorHeader);
        w.println("</h2>");
        w.println("<hr>");
        printErrorInfoTable(w, ei, ci, msg);
        
        w.print("<center><table width=\"");
        w.print(CONTENT_WIDTH_PERCENT);
        w.print("%\"><tr><td>");
        w.print(serverMsg);
        w.print("</td></tr><tr><td class=\"error\">");
        w.print(message);
        w.println("</td></tr></table></center>");
        
        // The command section appears only when the error info recorded the command that was
        // executed.
        if (ei.getCommandExecuted() != null) {
          String cmd = ei.getCommandExecuted();
          
          w.print("<br><br><h2>");
          w.print(msg.getString("Report.Label.Command.txt"));
          w.println("</h2>");
          
          w.print("<center><table width=\"");
          w.print(CONTENT_WIDTH_PERCENT);
          w.print("%\"><tr><td class=\"error\">");
          w.print(DProUtil.getHTMLSafeVersion(cmd, false));
          w.println("</td></tr></table></center>");
        }
        
        // Stdout and stderr each get their own section. A null or empty stream produces no heading
        // at all, so a run that produced no output adds nothing to the page.
        if (ei.getServiceResults() != null) {
          ServiceResults sr = ei.getServiceResults();
          
          String temp = sr.getStdout();
          if (temp != null && temp.length() > 0) {
            // skip this section if no output
            w.print("<br><br><h2>");
            w.print(msg.getString("Report.Label.Stdout.txt"));
            w.println("</h2>");
            
            w.print("<center><table width=\"");
            w.print(CONTENT_WIDTH_PERCENT);
            w.print("%\"><tr><td class=\"error\">");
            w.print(DProUtil.getHTMLSafeVersion(temp, false));
            w.println("</td></tr></table></center>");
          }
          
          temp = sr.getStderr();
          if (temp != null && temp.length() > 0) {
            // skip this section if no output
            w.print("<br><br><h2>");
            w.print(msg.getString("Report.Label.Stderr.txt"));
            w.println("</h2>");
            
            w.print("<center><table width=\"");
            w.print(CONTENT_WIDTH_PERCENT);
            w.print("%\"><tr><td class=\"error\">");
            w.print(DProUtil.getHTMLSafeVersion(temp, false));
            w.println("</td></tr></table></center>");
          }
        }
        
        w.print("<br><br><h2>");
        w.print(msg.getString("Report.Label.ErrorDetails.txt"));
        w.println("</h2>");
        
        w.print("<center><table width=\"");
        w.print(CONTENT_WIDTH_PERCENT);
        w.print("%\"><tr><td><pre>");
        // The pre element keeps the line breaks and indentation of the escaped stack trace.
        w.print(DProUtil.getHTMLSafeVersion(ei.getErrorStackTrace()));
        w.println("</pre></td></tr></table></center>");
        w.println("<br><hr>");
        
        // Links back to the summary page, mirroring the ErrorDetails.html link on that page.
        w.print("<a href=\"Error.html\">");
        w.print(msg.getString("Report.Label.HideErrorDetails.txt"));
        w.println("</a>");
        
        w.println("</body></html>");
      }
      finally {
        w.close();
      }
    }
    finally {
      // close the temporary container
      if (p != null && cc != null) {
        try {
          p.closeContainer(cc);
        }
        catch (Exception e) {
          //ignore
        }
      }
    }
    
    return reportFile;
  }
  
  /**
   * Creates a timeout report in a new temp dir.
   */
  public static File formatTimeout(ContractCompletedMessage ccm) throws Exception {
    // Follows the same container setup as formatError, using its own contract ID, and writes one
    // page. The description pattern's argument 0 is filled with the contract from the message.
    WAdminResource msg = SMCClient.bundle;
    Provider p = null;
    ContainerContext cc = null;
    File reportFile = null;
    
    Charset cs = Charset.forName("UTF-8");
    
    try {
      p = ProviderFactory.getProvider("server-local");
      
      CreateContainerContextParmsImpl parms = new CreateContainerContextParmsImpl();
      
      parms.setClientDPROVersion("1.5.00");
      parms.setContractID("_temp_timeout");
      parms.setContractSessionID(99999L);
      parms.setDirectory(null);
      parms.setIsRootDir(false);
      parms.setLifespan(2);
      
      cc = p.createContainerContext(parms);
      
      reportFile = new File(cc.getDirectory(), "Timeout.html");
      PrintWriter w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFile), cs)));
      
      w.print("<html><head>");      
      w.println(DProUtil.getHTMLContentTypeMetaTag(cs));
      printStyles(w);
      w.print("<title>");
      w.print(msg.getString("Report.TimeoutPageTitle.txt"));
      w.println("</title></head><body>");
      
      String text = msg.getString("Report.TimeoutDescription.fmt.txt");
      // The formatted text is printed without escaping, so any markup it contains is rendered as
      // HTML.
      text = MessageFormat.format(text, ccm.getContract());
      w.print(text);
      
      w.println("</body></html>");
      
      w.close();
    }
    finally {
      // close the temporary container
      if (p != null && cc != null) {
        try {
          p.closeContainer(cc);
        }
        catch (Exception e) {
          //ignore
        }
      }
    }
    return reportFile;
  }
  
  
  /**
   * Writes four label/value rows: the server from the error info, the test suite display name, the
   * full path of the input file, and a date. Label cells use the td.left style defined in
   * printStyles.
   */
  private static void printErrorInfoTable(PrintWriter w, ErrorInfo ei, ContractInfo ci, WAdminResource msg) {    
    w.println("<table width=\"" + CONTENT_WIDTH_PERCENT + "%\">");
    
    w.println("<tr>");
    w.print("<td class=\"left\">");
    w.print(msg.getString("Report.Server.txt"));
    w.println("</td>");
    w.print("<td>");
    w.print(ei.getErrorDPROServer());
    w.println("</td>");
    w.println("</tr>");

    
    w.println("<tr>");
    w.print("<td class=\"left\">");
    w.print(msg.getString("Report.TestSuite.txt"));
    w.println("</td>");
    w.print("<td>");
    w.print(ci.getDisplayName());
    w.println("</td>");
    w.println("</tr>");
    
   
    w.println("<tr>");
    w.print("<td class=\"left\">");
    w.print(msg.getString("Report.InputFile.txt"));
    w.println("</td>");
    w.print("<td>");
    w.print(ci.getFileFullPath());
    w.println("</td>");
    w.println("</tr>");
    
    w.println("<tr>");
    w.print("<td class=\"left\">");
    w.print(msg.getString("Report.Date.txt"));
    w.println("</td>");
    w.print("<td>");
    // The date is the moment the report is written, not the moment the error happened, and it uses
    // the default pattern and locale of SimpleDateFormat.
    w.print(new SimpleDateFormat().format(new Date()));
    w.println("</td>");
    w.println("</tr>");
    
    w.println("</table><br>");
  }
  
  
  /**
   * Must be called while the head is still open, because the td.error and td.left classes it
   * defines are used by every table written afterwards.
   */
  private static void printStyles(PrintWriter w) {
    w.println("<!-- Note that JEditorPane does not support vertical-align -->");
    w.println("<style type=\"text/css\">");
    // Error cells get a solid black border, a gray background and a monospace font, which sets off
    // messages, commands and process output from the surrounding text.
    w.println("td.error { border-width: 1px; border-style: solid; border-color: #000000; background: #EEEEEE; font-family: monospace; }");
    w.println("td.left {");
    w.println("  background-color: #CCCCFF;");
    w.println("  font-weight: bold;");
    w.println("  text-align: right;");
    w.println("  vertical-align: top;");
    w.println("  white-space: nowrap;");
    w.println("}");
    w.println("</style>");
  }

}
