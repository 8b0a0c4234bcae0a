package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractNode;
import com.ralnoro.console.plugins.CustomViewInterface;
import com.ralnoro.console.plugins.PluginNavigationInterface;
import com.ralnoro.console.plugins.TableModelInterface;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.contract.ContractInfoImpl;
import com.ralnoro.dpro.reporting.ReportInfo;
import com.ralnoro.dpro.results.testing.TestSuiteResult;
import com.ralnoro.dpro.service.standard.Delete;
import com.ralnoro.visuals.image.decoder.BufferedInputStream;
import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WAdminResource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Represents a completed contract (test suite execution) in the plugin's
 * main tree view. It is a child of {@link MainResultsNode}.
 */
public class ResultsNode extends AbstractNode {
  
  private ResultsNodeView _view;
  private Icon _icon;
  private ContractInfo _info;
  private TestSuiteResult _suiteResult;
  private List _menuActions;
  private String _startTime;
  
  /** the name of the hidden file containing extra plugin data that should
   *  be retained (properties file format) inside an HTML report directory.
   */
  private static final String EXTRA_DISPLAY_INFO_FILE = ".sasmcPluginDisplayInfo";
  private static final String EXTRA_INFO_CONTRACT = "Contract";
  private static final String EXTRA_INFO_DESCRIPTION = "TestSuiteDesc";
  private static final String EXTRA_INFO_DISPLAY_NAME = "DisplayName";
  private static final String EXTRA_INFO_REPORT_NODE_NAME = "ReportNodeName";
  private static final String EXTRA_INFO_SUBMITTED = "Submitted";

  /**
   * Creates a new ResultsNode representing the test suite results found in the
   * given report directory.
   * 
   * @param plugin        The plugin
   * @param parent        The parent node
   * @param info          The ContractInfo for this test suite
   * @param tsr           The results of the test suite
   * @param mainReportHtml The main/root HTML report file for 
   *                        displaying in the associated JEditorPane
   * @param encoding        The encoding of the HTML main report file
   */
  public ResultsNode(PluginNavigationInterface plugin, MainResultsNode parent, 
      ContractInfo info, TestSuiteResult tsr, File mainReportHtml, Charset encoding) {
    this(plugin, parent, info);

    setTestSuiteResult(tsr);
    ResultsNodeView view = (ResultsNodeView) getCustomView();
    view.displayHTMLResults(mainReportHtml, encoding);
    
    // try to load extra plugin info from an info file, if present
    loadSASMCPluginExtraDisplayInfoFile(mainReportHtml.getParentFile());
  }
  
  
  /**
   * Creates a new, empty ResultsNode for the given TestSuite information
   * 
   * @param plugin   The plugin
   * @param parent   The parent node for a MainResultNode
   * @param info     The ContractInfo for the test suite for which this node will
   *                 display the results
   */
  public ResultsNode(PluginNavigationInterface plugin, MainResultsNode parent, 
      ContractInfo info) {
    
    super(plugin);
    
    setParent(parent);
    
    _info = info;
    
    WAdminResource msg = SMCClient.bundle;
    String name = msg.getString("ResultsNode.Name.fmt.txt");
    name = MessageFormat.format(name, info.getDisplayName(), info.getProvider());
    setName(name);

    String imageFileName = msg.getString("ResultsNode.Icon.image");
    ClassLoader cl = getClass().getClassLoader();
    String resource = "com/ralnoro/dpro/reporting/testing/images/" + imageFileName;
    URL url = cl.getResource(resource);
    _icon = new ImageIcon(url);
  }
  
  /**
   * Creates an info file with extra display data needed by the plugin, such
   * as the node's name and submit time.
   * 
   * @param info   The ReportInfo for the test suite report
   * @throws IOException if an I/O error occurs
   */
  void createSASMCPluginExtraDisplayInfoFile(ReportInfo info) throws IOException {
    File reportDir = info.getDirectory();
    File f = new File(reportDir, EXTRA_DISPLAY_INFO_FILE);
    ContractInfo ci = getContractInfo();
    
    Properties props = new Properties();
    props.setProperty("Version", "1");
    props.setProperty(EXTRA_INFO_CONTRACT, ci.getFileFullPath());
    props.setProperty(EXTRA_INFO_DESCRIPTION, (ci.getDescription() != null) ? ci.getDescription() : "");
    props.setProperty(EXTRA_INFO_DISPLAY_NAME, ci.getDisplayName());
    props.setProperty(EXTRA_INFO_REPORT_NODE_NAME, this.getName());
    props.setProperty(EXTRA_INFO_SUBMITTED, getStartTime());
    
    String comments = "Metadata used by the SASMC plugin.  Do not edit.";
    
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
    try {
      props.store(out, comments);
    }
    finally {
      out.close();
    }
  }
  
  /**
   * Loads the optional extra display info file to set the node's name 
   * and other values.
   */
  private void loadSASMCPluginExtraDisplayInfoFile(File reportDir) {
    File f = new File(reportDir, EXTRA_DISPLAY_INFO_FILE);
    
    if (f.isFile()) {
      try {
        Properties props = new Properties();
        
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
        props.load(in);
        in.close();
        
        // the node name
        String temp = props.getProperty(EXTRA_INFO_REPORT_NODE_NAME);
        if (temp != null)
          setName(temp);
        
        // start time
        temp = props.getProperty(EXTRA_INFO_SUBMITTED);
        if (temp != null)
          _startTime = temp;
        
        // see if we have extra test suite/contract info
        temp = props.getProperty(EXTRA_INFO_CONTRACT);
        if (temp != null) {
          // create a new ContractInfo
          File contract = new File(temp);
          ContractInfoImpl cii = new ContractInfoImpl(contract.getParent(), contract.getName());
          cii.setDescription(props.getProperty(EXTRA_INFO_DESCRIPTION));
          cii.setDisplayName(props.getProperty(EXTRA_INFO_DISPLAY_NAME));
          cii.setKeywords(_info.getKeywords());
          cii.setProvider(_info.getProvider());
          
          _info = cii;
        }
      }
      catch (IOException ioe) {
        // this is extra node info, not critical
        ioe.printStackTrace();
      }
    }
  }
  
  /**
   * Deletes the report directory.
   */
  public void deleteReport() {
    ResultsNodeView view = (ResultsNodeView) getCustomView();
    ReportInfo ri = view.getReportInfo();
    if (ri != null) {
      File dir = ri.getDirectory();
      Delete.deleteLocal(dir);
    }
  }
  
  public List getContextMenuActions() {
    if (_menuActions == null) {
      _menuActions = new ArrayList();
      
      // add the view's actions first
      ResultsNodeView rnv = (ResultsNodeView) getCustomView();
      if (rnv != null)
        rnv.addActionsForNodeContextMenu(_menuActions);
      
      // add the Close Action to end
      _menuActions.add(new CloseAction());
    }
    
    return _menuActions;
  }
  
  public ContractInfo getContractInfo() {
    return _info;
  }
  
  public CustomViewInterface getCustomView() {
    if (_view == null) {
      _view = new ResultsNodeView(this);
    }
    
    return _view;
  }
  
  @Override
  public Icon getIcon(int size) {
    return _icon;
  }
  
  public TableModelInterface getListViewData() {
    return null;
  }
  
  public List getPropertyTabs() {
    List tabList = new ArrayList(1);
    WAdminResource msg = SMCClient.bundle;
    
    DefaultTableModel model = new SMCClientTableModel();
    
    Vector columnHeaders = new Vector(2);
    columnHeaders.add(msg.getString("ProviderNode.Properties.FieldName.txt"));
    columnHeaders.add(msg.getString("ProviderNode.Properties.Value.txt"));
    model.setColumnIdentifiers(columnHeaders);
    
    Vector rowData = new Vector(2);
    rowData.add(msg.getString("ResultsNode.Properties.TestSuite.txt"));
    rowData.add(_info.getDisplayName());
    model.addRow(rowData);
    
    rowData = new Vector(2);
    rowData.add(msg.getString("ResultsNode.Properties.Description.txt"));
    rowData.add(_info.getDescription() != null ? _info.getDescription() : "");
    model.addRow(rowData);
    
    rowData = new Vector(2);
    rowData.add(msg.getString("ResultsNode.Properties.Host.txt"));
    rowData.add(_info.getProvider());
    model.addRow(rowData);
    
    rowData = new Vector(2);
    rowData.add(msg.getString("ResultsNode.Properties.Contract.txt"));
    rowData.add(_info.getFileFullPath());
    model.addRow(rowData);
    
    rowData = new Vector(2);
    rowData.add(msg.getString("ResultsNode.Properties.Submitted.txt"));
    rowData.add(getStartTime());
    model.addRow(rowData);
    
    rowData = new Vector(2);
    rowData.add(msg.getString("ResultsNode.Properties.TestCount.txt"));
    rowData.add(_suiteResult != null ? _suiteResult.getTestResultCount() + "" : "");
    model.addRow(rowData);
    
    rowData = new Vector(2);
    rowData.add(msg.getString("ResultsNode.Properties.PassCount.txt"));
    rowData.add(_suiteResult != null ? _suiteResult.getPassCount() + "" : "");
    model.addRow(rowData);

    rowData = new Vector(2);
    rowData.add(msg.getString("ResultsNode.Properties.FailCount.txt"));
    rowData.add(_suiteResult != null ? _suiteResult.getFailureCount() + "" : "");
    model.addRow(rowData);

    rowData = new Vector(2);
    rowData.add(msg.getString("ResultsNode.Properties.ErrorCount.txt"));
    rowData.add(_suiteResult != null ? _suiteResult.getErrorCount() + "" : "");
    model.addRow(rowData);
    
    final JTable table = new JTable(model);
    final WAPropertyTab tab = new WAPropertyTab();
    
    tab.setName(msg.getString("ResultsNode.Properties.Properties.txt"));
    tab.setLayout(new BorderLayout());
    tab.add(new JScrollPane(table));
    
    tabList.add(tab);    
    return tabList;
  }
  
  public String getStartTime() {
    return _startTime;
  }
  
  public TestSuiteResult getTestSuiteResult() {
    return _suiteResult;
  }
  
  public List getToolBarActions() {
    // no toolbar actions
    return null;
  }
  
  /** Does nothing */
  public void refresh() {
    
  }
  
  public void runStoredContract(ContractInfo info, String[] vars) {
   _startTime = DateFormat.getDateTimeInstance().format(new Date());
    
   // create the view if needed
    getCustomView();
    _view._runStoredContract(info, vars);
  }
  
  public void setTestSuiteResult(TestSuiteResult suiteResult) {
    _suiteResult = suiteResult;
    
    MainResultsNode parent = (MainResultsNode) getParent();
    MainResultsNodeView parentView = (MainResultsNodeView) parent.getListViewData();
    parentView.refreshView();
  }
  
  
  private class CloseAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;

    public CloseAction() {
      WAdminResource msg = SMCClient.bundle;
      putValue(Action.NAME, msg.getString("Plugin.GUI.Menu.CloseResults.txt"));
    }

    
    @Override
    public void actionPerformed(ActionEvent e) {
      MainResultsNode parentNode = (MainResultsNode) ResultsNode.this.getParent();
      parentNode.remove(ResultsNode.this);
    }
    
  }
  
}
