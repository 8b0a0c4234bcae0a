/*
 * Shows the HTML report of a contract run inside a console plugin view and lets the user browse,
 * save or zip it. _runStoredContract disables navigation and saving, starts the animated progress
 * bar and asks the client to honor a contract. It keeps the returned context in hcc, so
 * getMessageIsFor accepts only messages from that session. The dpro* callbacks then track running
 * sub-contracts and show info text. On completion they load an error, timeout or report page into
 * htmlPane and re-enable the actions. reportInfo holds the directory of the page last loaded, and
 * the save and zip actions copy or archive that directory.
 */
package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractCustomView;
import com.ralnoro.console.plugins.NodeInterface;
import com.ralnoro.console.plugins.PluginChangeEvent;
import com.ralnoro.dpro.common.DProEnvironment;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.FileSetUtil;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.InfoMessage;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.RunContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.RunContractMessage;
import com.ralnoro.dpro.controller.Controller;
import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.controller.HonorContractParms;
import com.ralnoro.dpro.controller.HonorContractParmsImpl;
import com.ralnoro.dpro.reporting.ReportInfo;
import com.ralnoro.dpro.reporting.ReportInfoImpl;
import com.ralnoro.dpro.service.standard.Copy;
import com.ralnoro.dpro.service.standard.Zip;
import com.ralnoro.workspace.WAdminResource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;

/**
 * Back, forward, save and save-as-zip actions are shared between the toolbar, the save popup and
 * the node's context menu, so one setEnabled call updates every place they appear.
 */
public class ResultsNodeView extends AbstractCustomView
{
  private static final long serialVersionUID = 1L;
  private SMCClient client;
  private WAdminResource bundle;
  private ResultsNode node;
  /**
   * Context returned by the last _runStoredContract; while it is null, getMessageIsFor rejects
   * every message.
   */
  private HonorContractContext hcc;
  private Listener listener;
  private JPanel contentPanel;
  private BackAction backAction;
  private ForwardAction forwardAction;
  private SaveAction saveAction;
  private SaveAsZipAction saveAsZipAction;
  private JButton saveToolbarButton;
  private HTMLPane htmlPane;
  private JLabel progressLabel;
  private JProgressBar progressBar;
  private JLabel infoLabel;
  /**
   * Holds the RunContractMessages added by dproRunContract until a matching
   * dproRunContractCompleted removes them.
   */
  private List runningContractsList;
  /**
   * Describes the directory of the page currently shown; it is null until a page is loaded, and
   * the save actions do nothing while it is null.
   */
  private ReportInfo reportInfo;
  private List contextMenuActions;
  private List toolbarActions;
  /**
   * One chooser shared by every instance; getFileChooser resets its selection mode and title on
   * each call.
   */
  private static JFileChooser chooser;
  
  public ResultsNodeView(ResultsNode resultsNode)
  {
    this.node   = resultsNode;
    this.client = (SMCClient)resultsNode.getPlugin();
    this.bundle = SMCClient.bundle;
    
    listener = new Listener();
    runningContractsList = new ArrayList(1);
    backAction = new BackAction();
    forwardAction = new ForwardAction();
    saveAction = new SaveAction();
    saveAsZipAction = new SaveAsZipAction();
    toolbarActions = new ArrayList();
    toolbarActions.add(backAction);
    toolbarActions.add(forwardAction);
    toolbarActions.add(saveAction);
    toolbarActions.add(saveAsZipAction);
    
    // Build the contentPanel
    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    
    // Build the toolbar
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    // The toolbar buttons take their enabled state and tooltip from the actions but replace the
    // 16-pixel action icon with a 32-pixel one.
    JButton backButton = new JButton(backAction);
    backButton.setIcon(bundle.getImageIcon("Plugin.GUI.Icon.Back.32.image"));
    toolBar.add(backButton);
    JButton forwardButton = new JButton(forwardAction);
    forwardButton.setIcon(bundle.getImageIcon("Plugin.GUI.Icon.Forward.32.image"));
    toolBar.add(forwardButton);
    // Save is a plain button rather than an action button, so its enabled state is set by hand
    // alongside saveAction and saveAsZipAction.
    saveToolbarButton = createSaveToolbarButton();    
    toolBar.add(saveToolbarButton);
    
    // Add toolbar to main view
    contentPanel.add(toolBar, BorderLayout.NORTH);
    
    // Add EditorPane to main view
    JPanel outputPanel = new JPanel(new GridLayout(1,1));
    outputPanel.setBorder(BorderFactory.createEmptyBorder(10,0,10,0));
    htmlPane = new HTMLPane(this);
    htmlPane.addHyperlinkListener(listener);
    outputPanel.add(new JScrollPane(htmlPane));
    contentPanel.add(outputPanel);
    
    // Add progress tracker to main view
    JPanel progressPanel = new JPanel(new BorderLayout());
    progressLabel = new JLabel(bundle.getString("Plugin.GUI.Progress.txt"));
    progressPanel.add(progressLabel, BorderLayout.WEST);
    progressBar = new JProgressBar(0,100);
    JPanel temp = new JPanel(new BorderLayout());
    temp.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
    temp.add(progressBar);    
    progressPanel.add(temp);
    infoLabel = new JLabel();
    progressPanel.add(infoLabel, BorderLayout.SOUTH);
    // Starts disabled with the bar at its minimum; _runStoredContract turns it on.
    setProgressTrackerEnabled(false);
    contentPanel.add(progressPanel, BorderLayout.SOUTH);
  }
  
  /**
   * Adds the same action instances the toolbar uses, so the node's menu items enable and disable
   * together with them.
   */
  void addActionsForNodeContextMenu(List list)
  {
    list.add(saveAction);
    list.add(saveAsZipAction);
  }
  
  /**
   * Wraps a standalone report file so the save actions can work on it. The directory is the file's
   * parent, so saving copies or zips everything beside the file; the type is "_html" and no
   * encoding is set.
   */
  private ReportInfo createFakeReportInfoFrom(File reportFile) {
    File dir = reportFile.getParentFile();
    ReportInfoImpl ri = new ReportInfoImpl("fake",dir);
    ri.setReportType("_html");
    ri.setReportFileEncoding(null);
    return ri;
  }
  
  private JButton createSaveToolbarButton()
  {
    JButton b = new JButton();
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(new JMenuItem(saveAction));
        popup.add(new JMenuItem(saveAsZipAction));
        // popup.show takes coordinates relative to the button, so the offset is its y plus its
        // height; for a button at y 0 that is 40 pixels high, the menu opens 40 pixels down, just
        // under it.
        int y = saveToolbarButton.getY() + saveToolbarButton.getHeight();
        popup.show(saveToolbarButton, 0, y);
      }
    });
    b.setIcon(bundle.getImageIcon("Plugin.GUI.Icon.Save.32.image"));
    return b;
  }
  
  /**
   * Loads a page file and records its parent directory as the current report. A URL failure is
   * printed and the actions are still updated. Forward is cleared because a newly loaded page has
   * no forward history.
   */
  void displayHTMLResults(File mainHtml, Charset encoding)
  {
    if (encoding == null) {
      encoding = Charset.defaultCharset();
    }
    reportInfo = createFakeReportInfoFrom(mainHtml);
    try
    {
      htmlPane.setPage(mainHtml.toURI().toURL());
    }
    catch(MalformedURLException mue)
    {
      mue.printStackTrace();
    }
    backAction.setEnabled(htmlPane.getBackHistorySize() > 0);
    forwardAction.setEnabled(false);
    saveAction.setEnabled(true);
    saveAsZipAction.setEnabled(true);
    saveToolbarButton.setEnabled(true);
  }
  
  /**
   * Only "_html" reports can be shown. Any other type becomes an exception carrying a localized
   * message; it is printed and shown in a dialog, like any other failure while loading. Otherwise
   * the index.html in the report directory is loaded.
   */
  private void displayHTMLResults(ReportInfo ri)
  {
    reportInfo = ri;
    try
    {
      String reportType = reportInfo.getReportType();
      if (!"_html".equals(reportType)) {
        WAdminResource msg = SMCClient.bundle;
        String desc = msg.getString("ResultsNodeView.Error.ReportType.fmt.txt");
        desc = MessageFormat.format(desc, new Object[] {reportType});
        throw new Exception(desc);        
      }
      File file = new File(reportInfo.getDirectory(),"index.html");
      displayHTMLResults(file, ri.getReportFileEncoding());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(contentPanel,e);
    }
  }
  
  /**
   * Ends the busy state first, then shows a generated page for an error or a timeout. If
   * generating or loading that page fails, htmlPane shows the message itself. A completion that is
   * neither an error nor a timeout only ends the busy state and leaves the page as it is.
   */
  public void dproContractCompleted(ContractCompletedMessage ccm)
  {
    htmlPane.setClientWorking(false);
    setProgressTrackerEnabled(false);
    contentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    if (ccm.isError())
    {
      try
      {
        // Error pages need the contract details held by the parent ResultsNode; timeout pages are
        // built from the message alone.
        ContractInfo ci = getContractInfo();              
        File reportFile = ReportWriter.formatError(ccm, ci);
        reportInfo = createFakeReportInfoFrom(reportFile);        
        htmlPane.setPage(reportFile.toURI().toURL());
        backAction.setEnabled(htmlPane.getBackHistorySize() > 0);
        forwardAction.setEnabled(false);
        saveAction.setEnabled(true);
        saveAsZipAction.setEnabled(true);
        saveToolbarButton.setEnabled(true);        
      }
      catch (Exception e)
      {
        e.printStackTrace();
        htmlPane.displayError(ccm);
      }
    }
    else if (ccm.isTimeout())
    {
      try
      {
        File reportFile = ReportWriter.formatTimeout(ccm);
        reportInfo = createFakeReportInfoFrom(reportFile);
        htmlPane.setPage(reportFile.toURI().toURL());
        backAction.setEnabled(htmlPane.getBackHistorySize() > 0);
        forwardAction.setEnabled(false);
        saveAction.setEnabled(true);
        saveAsZipAction.setEnabled(true);
        saveToolbarButton.setEnabled(true);
      }
      catch(Exception e)
      {
        htmlPane.displayError(ccm);
      }
    }
  }
  
  public void dproInfo(InfoMessage im)
  {
    String msg = im.getMessage();
    // A single space instead of empty text keeps the label's line height, so the layout does not
    // collapse.
    infoLabel.setText(msg == null ? " " : msg);
  }
  
  public void dproRunContract(RunContractMessage rcm)
  {
    runningContractsList.add(rcm);    
  }

  /**
   * Removes the first running entry whose contract context and run context both equal those of the
   * completion. If none match, an error dialog names the contract.
   */
  public void dproRunContractCompleted(RunContractCompletedMessage rccm)
  {
    boolean found = false;
    
    Iterator i = runningContractsList.iterator();
    while(i.hasNext())
    {
      RunContractMessage rcm = (RunContractMessage)i.next();
      if (rcm.getHonorContractContext().equals(rccm.getHonorContractContext())
          && rcm.getRunHonorContractContext().equals(rccm.getRunHonorContractContext()))
      {
        i.remove();
        found = true;
        break;
      }
    }
    
    if (!found) {
      WAdminResource bundle = SMCClient.bundle;
      String contract = rccm.getHonorContractContext().getContract();
      String errorMsg = bundle.getString("InternalError.RunningContractNotFound.fmt.txt");
      errorMsg = MessageFormat.format(errorMsg, new Object[] {contract});
      String title = bundle.getString("Plugin.Error.Dialog.title.txt");
      JOptionPane.showMessageDialog(getComponent(), errorMsg, title, JOptionPane.ERROR_MESSAGE);
    }    
  }

  public void dproShowReport(ReportInfo ri)
  {
    displayHTMLResults(ri);
  }
  
  public Component getComponent()
  {
    return contentPanel;
  }
  
  /**
   * Created on first call and never filled here; the node's menu actions come through
   * addActionsForNodeContextMenu.
   */
  public List getContextMenuActions()
  {
    if (contextMenuActions == null)
    {
      contextMenuActions = new ArrayList(0);
    }
    return contextMenuActions;
  }

  private ContractInfo getContractInfo()
  {
    ResultsNode parentNode = (ResultsNode)getNode();
    return parentNode.getContractInfo();
  }
  
  /**
   * Synchronized because the chooser is a static shared across views. dir true sets
   * directories-only mode with the directory title; false sets files-only mode with the file
   * title.
   */
  static synchronized JFileChooser getFileChooser(boolean dir) {
    if (chooser == null)
    {
      chooser = new JFileChooser();
    }
    if (dir) {
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      WAdminResource msg = SMCClient.bundle;
      String title = msg.getString("ResultsNodeView.DirChooser.Title.txt");
      chooser.setDialogTitle(title);
    } else {
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      WAdminResource msg = SMCClient.bundle;
      String title = msg.getString("ResultsNodeView.FileChooser.Title.txt");      
      chooser.setDialogTitle(title);
    }
    return chooser;
  }
  
  public boolean getMessageIsFor(Message msg)
  {
    HonorContractContext msgHcc = msg.getHonorContractContext();
    // Compares the message's original session ID with the session ID of the context from this
    // view's last run, so only messages from that run are accepted.
    boolean accept = (hcc != null && msgHcc.getOriginalContractSessionID() 
                                             == hcc.getContractSessionID());
    return accept;
  }
  
  public com.ralnoro.console.plugins.NodeInterface getNode()
  {
    return node;
  }
    
  ReportInfo getReportInfo() {
    return reportInfo;
  }
  
  public java.util.List getToolBarActions()
  {
    return null;
  }
  
  public void pluginChange(com.ralnoro.console.plugins.PluginChangeEvent pce)
  {
  }
  
  /**
   * Enabling starts a 500 ms timer that advances the bar by 10 and wraps: 0, 10, ... 100, then 110
   * exceeds the maximum of 100 and resets to 0, so one sweep takes about 5.5 seconds. Disabling
   * stops the last timer and resets the bar. Both clear the info line.
   */
  public void setProgressTrackerEnabled(boolean enabled)
  {
    progressLabel.setEnabled(enabled);
    progressBar.setEnabled(enabled);
    if(enabled)
    {
      // ActionListener will be called twice a second...
      timer = new Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int value = progressBar.getValue() + 10;
          if(value > progressBar.getMaximum())
          {
            value = progressBar.getMinimum();
          }
          progressBar.setValue(value);
        }
      });
      timer.start();
    }
    else
    {
      // timer is null until the tracker has been enabled once.
      if (timer != null) {
        timer.stop();
      }
      progressBar.setValue(progressBar.getMinimum());
    }
    infoLabel.setText(" ");
  }
  /**
   * Copies a FileList by index into a List, which Zip.createZip takes.
   */
  private java.util.List toList(FileList fl)
  {
    ArrayList list = new ArrayList(fl.getSize());
    for (int i = 0 ; i < fl.getSize(); i++) {
      list.add(fl.get(i));
    }
    return list;
  }
  private class BackAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    public BackAction()
    {
      putValue(Action.SMALL_ICON, bundle.getImageIcon("Plugin.GUI.Icon.Back.16.image"));
      putValue(Action.SHORT_DESCRIPTION, bundle.getString("Plugin.GUI.Button.Back.ToolTip.txt"));
      setEnabled(false);
    }
    /**
     * Enables forward before stepping back, since stepping back leaves a page to go forward to. It
     * then uses the boolean htmlPane.back() returns as back's own enabled state. An IOException is
     * printed and leaves forward enabled.
     */
    public void actionPerformed(ActionEvent e)
    {
      forwardAction.setEnabled(true);
      try
      {
        backAction.setEnabled(htmlPane.back());
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();      
      }
    }
  }
  
  private class ForwardAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    public ForwardAction()
    {
      putValue(Action.SMALL_ICON, bundle.getImageIcon("Plugin.GUI.Icon.Forward.16.image"));
      putValue(Action.SHORT_DESCRIPTION, bundle.getString("Plugin.GUI.Button.Forward.ToolTip.txt"));
      setEnabled(false);
    }
    /**
     * Mirror of BackAction: enables back first, then takes its own state from htmlPane.forward().
     */
    public void actionPerformed(ActionEvent e)
    {
      backAction.setEnabled(true);
      try
      {
        forwardAction.setEnabled(htmlPane.forward());
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
  }
  
  private class SaveAsZipAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    public SaveAsZipAction()
    {
      putValue(Action.NAME, bundle.getString("Plugin.GUI.Menu.SaveAsZip.txt"));
    }
    /**
     * Zips every file under the current report directory into the chosen file; nothing happens if
     * no report is shown or the dialog is cancelled.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (reportInfo != null) {
        JFileChooser chooser = getFileChooser(false);
        
        String title = bundle.getString("ResultsNodeView.FileChooser.Title.SaveAsZip.txt"); 
        // Overrides the files-only title that getFileChooser has just set.
        chooser.setDialogTitle(title);
        
        chooser.addChoosableFileFilter(new ZipFileFilter());
        
        int rc = chooser.showSaveDialog(getComponent());
        
        if (rc == JFileChooser.APPROVE_OPTION) {
          File reportDir = reportInfo.getDirectory();
          File zipFile = chooser.getSelectedFile();
          
          // If user did not supply file name with 
          // .zip extension, we add it
          String name = zipFile.getName().toLowerCase();
          // The check ignores case, so "out.ZIP" is kept as is while "out" becomes "out.zip" in
          // the same folder.
          if (!name.endsWith(".zip")) {
            zipFile = new File(zipFile.getParentFile(), zipFile.getName() + ".zip");
          }
          
          try
          {            
            // Zip all files under supplied dir:            
            FileSet fs = new FileSetImpl(reportDir.getAbsolutePath(), null);
            // The file set is rooted at the report directory, and its list of matching files is
            // passed to Zip.createZip together with that same directory.
            FileList fl = FileSetUtil.getMatchingFiles(fs, null);
            List toAdd = toList(fl);            
            Zip.createZip(zipFile, reportInfo.getDirectory(), toAdd);
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
            String message = bundle.formatString("Plugin.Error.ZippingReport.fmt.txt",ex.getMessage());
            title = bundle.getString("Plugin.Error.Dialog.title.txt");
            JOptionPane.showMessageDialog(getComponent(), message, title, JOptionPane.ERROR_MESSAGE);
          }
        }
        // The zip filter is removed after every dialog, approved or not, because the chooser is
        // shared and SaveAction would otherwise still offer it.
        chooser.resetChoosableFileFilters();
      }
    }
  }

  private class SaveAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    public SaveAction()
    {
      putValue(Action.SMALL_ICON, bundle.getImageIcon("Plugin.GUI.Icon.Save.16.image"));
      putValue(Action.NAME, bundle.getString("Plugin.GUI.Menu.Save.txt"));
      setEnabled(false);
    }
    /**
     * Copies the whole report directory into the chosen directory through Copy.copyLocalDir.
     * Errors are printed and shown with the localized saving-error message.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (reportInfo != null) {
        JFileChooser chooser = getFileChooser(true);//directories only
        int rc = chooser.showSaveDialog(getComponent());
        
        if (rc == JFileChooser.APPROVE_OPTION) {
          File outDir = chooser.getSelectedFile();
          
          try
          {            
            Copy.copyLocalDir(outDir, reportInfo.getDirectory(), false, null);
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
            String message = bundle.formatString("Plugin.Error.SavingReport.fmt.txt",ex.getMessage());
            String title = bundle.getString("Plugin.Error.Dialog.title.txt");
            JOptionPane.showMessageDialog(getComponent(), message, title, JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    }
  }
  
  private class Listener implements ActionListener,
                                    HyperlinkListener
  {
    public void actionPerformed(ActionEvent e)
    {
    }
    /**
     * Only activated links navigate; entered and exited events are ignored. Following a link
     * starts a new path, so forward is disabled.
     */
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
      if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
      {
        URL url = e.getURL();
        htmlPane.setPage(url);
        backAction.setEnabled(htmlPane.getBackHistorySize() > 0);
        forwardAction.setEnabled(false);
      }
    }
  }
  private javax.swing.Timer timer;
  
  /**
   * Puts the view in its busy state, then starts the fixed test-suite contract. Its variables name
   * the provider, directory, contract file and HTML report type, plus a results ID when allowed,
   * and any name/value pairs in vars are appended. The returned context is stored in hcc, which
   * getMessageIsFor uses to filter messages.
   */
  HonorContractContext _runStoredContract(ContractInfo info,
      String[] vars) {
    contentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    backAction.setEnabled(false);
    forwardAction.setEnabled(false);
    saveAction.setEnabled(false);
    saveAsZipAction.setEnabled(false);
    saveToolbarButton.setEnabled(false);    
    htmlPane.setClientWorking(true);
    // History is cleared so back cannot return to pages from an earlier run.
    htmlPane.clearHistory();    
    setProgressTrackerEnabled(true);
    
    boolean useNiceResID = true;
    String temp = info.getDisplayName();
    // The results ID is dropped only when the display name holds a letter or digit that is not a
    // valid filename character; other invalid characters still allow it.
    for (int i = 0; i < temp.length(); i++)
    {
      char ch = temp.charAt(i);
      if (!DProUtil.isValidFilenameChar(ch) &&
          Character.isLetterOrDigit(ch))
      {
        useNiceResID = false;
        break;
      }            
    }
    
    List varList = new ArrayList();
    varList.add("server");
    varList.add(info.getProvider());
    varList.add("dir");
    varList.add(info.getDirectory());
    varList.add("contractFile");
    varList.add(info.getFileName());
    varList.add("reportType");
    varList.add("_html");
    if (useNiceResID)
    {
      varList.add("resultsID");
      String id = DProUtil.createSafeFileName(info.getDisplayName());
      // Collapses runs of underscores, so "a__b" and "a___b" both become "a_b".
      id = id.replaceAll("__+", "_");
      varList.add(id);
    }
    if (vars != null)
    {
      // vars is read as name/value pairs. With an odd length the last element has no partner and
      // is skipped; for example, length 3 adds only vars[0] and vars[1].
      for (int i = 0; i < (vars.length-1);)
      {
        varList.add(vars[i++]);
        varList.add(vars[i++]);
      }
    }
    String[] extraVars = new String[varList.size()];
    extraVars = (String[])varList.toArray(extraVars);
    
    // Honor ctr now:
    Controller controller = client.getController();        
    File contract = new File(DProEnvironment.getInstallDirectory(),
                               "Contract/SASTestSuite_contract.xml");
    HonorContractParms parms = new HonorContractParmsImpl();
    parms.setClientDPROVersion(controller.getClient().getClientDPROVersion());
    parms.setContract(contract.getAbsolutePath());
    parms.setLocale(contentPanel.getLocale().getLanguage());
    parms.setMessageGranularity(controller.getMessageGranularity());
    // -1 is passed for both the original session ID and the timeout.
    parms.setOriginalContractSessionID(-1);
    parms.setTimeout(-1);
    parms.setVariables(extraVars);
    hcc = client.honorContract(parms);
    return hcc;
  }
  
  /**
   * Shows only names ending in .zip, ignoring case.
   */
  private class ZipFileFilter extends FileFilter {

    public boolean accept(File file) {
      String name = file.getName().toLowerCase();
      return name.endsWith(".zip");
    }

    public String getDescription() {
      return bundle.getString("ZipFileFilter.txt");
    }
    
  }
}
