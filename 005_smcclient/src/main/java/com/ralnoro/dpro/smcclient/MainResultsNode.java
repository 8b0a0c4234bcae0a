package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractNode;
import com.ralnoro.console.plugins.IntObjPair;
import com.ralnoro.console.plugins.PluginNavigationInterface;
import com.ralnoro.console.plugins.TableModelInterface;
import com.ralnoro.dpro.common.DProEnvironment;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.contract.ContractInfoImpl;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.CreateReportMessage;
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
import com.ralnoro.dpro.contract.messages.WorkUnitStartedMessage;
import com.ralnoro.dpro.dummyclient.DummyClientActionsDelegate;
import com.ralnoro.dpro.reporting.ReportInfo;
import com.ralnoro.dpro.results.FormattedResults;
import com.ralnoro.dpro.results.testing.TestSuiteResult;
import com.ralnoro.dpro.service.standard.Copy;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WALoginDialog;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPasswordField;
import com.ralnoro.workspace.WAStandardDialog;
import com.ralnoro.workspace.WATextField;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The main node under SMC. Manages all the sasmc_plugin runs.
 */
public class MainResultsNode extends AbstractNode implements DummyClientActionsDelegate {
	private Vector childNodes;
	private MainResultsNodeView view;
	private Icon icon;
	private List /*<Action>*/ menuActions;

	private static final String CLIENT_TYPE_STRING = "sasmc_plugin";
	
	// No log file is used.
	private static final String LOG_FILE_NAME = null;
	
	// Keyword to show that a user/password is needed.
	private static final String KEYWORD_USERPASS = "UserAndPasswordNeeded";
	
	public MainResultsNode(PluginNavigationInterface plugin, RootNode parent) {
		super(plugin);
		setParent(parent);
		
		WAdminResource msg = SMCClient.bundle;
		setName(msg.getString("MainResultsNode.Name.txt"));
		
		String imageFileName = msg.getString("MainResultsNode.Icon.image");
		ClassLoader cl = getClass().getClassLoader();
		String resource = "com/ralnoro/dpro/reporting/testing/images/" + imageFileName;
		URL url = cl.getResource(resource);
		icon = new ImageIcon(url);
		
		childNodes = new Vector(3);
	}
	
	/** 
	 * This method creates an ResultsNode for a previously created report. 
	 * @param info A contract information object for the report.
	 * @param tsr Contains data written to the report.
	 * @param html The path to the content file for the report
	 * @param cs The Charset for the contents of the report file
	 */
	private void addOldResultsNode(ContractInfo info, TestSuiteResult tsr, File html, Charset cs) {
		SMCClient client = (SMCClient) getPlugin();
		ResultsNode child = new ResultsNode(client, this, info, tsr, html, cs);
		childNodes.add(child);
		if (view != null) view.refreshView();

		List pairList = new ArrayList(1);
		// The new child was appended, so its index is size-1.
		pairList.add(new IntObjPair(childNodes.size()-1, child));
		client.firePluginChange(1, this, pairList);
	}
	
	/** This method takes a given ContractInfo, makes a new ResultsNode and
	 *  immediately starts running the ContractInfo
	 * @param info the contract to run
	 * @return the newly created node or null
	 */
	private ResultsNode addResultsNode(ContractInfo info) {
		String[] userPass = null;

		if (getRequiresAuthentication(info)) {
			userPass = getUsernameAndPassword(info);
			
			// No credentials means no node: nothing is added to childNodes and null is returned.
			if (userPass == null) {
				return null;
			}
		}
	
		SMCClient client = (SMCClient) getPlugin();
		ResultsNode child = new ResultsNode(client, this, info);
		// The child joins childNodes before its run starts, so getViewForMessage can find its view
		// for any message the run produces.
		childNodes.add(child);
		child.runStoredContract(info, userPass);
		
		if (view != null) view.refreshView();

		List pairList = new ArrayList(1);
		// add appends, so the new child's index is size-1.
		pairList.add(new IntObjPair(childNodes.size()-1, child));
		client.firePluginChange(1, this, pairList);

		pairList = new ArrayList(1);
		pairList.add(new IntObjPair(0, child));
		// The second change is fired on the child itself, with index 0.
		client.firePluginChange(4, child, pairList);
		
		return child;
	}
	
	/**
	 * Returns an enumeration of ResultsNodes
	 */
	public Enumeration children() {
		return childNodes.elements();
	}
	
	/**
	 * Create the extra information file needed by the plugin.
	 * 
	 * @param crm the CreateReportMessage for the ContractInfo whose 
	 *            results the user wants to view.
	 *            
	 * @param info Information about the report being created.
	 * 
	 *  @throws IOException if the file needed to display the report in the 
	 *  Settings and Management Console could not be created. 
	 *  
	 */
	void createSASMCPluginExtraDisplayInfoFile(CreateReportMessage crm, ReportInfo info) throws IOException {
		
		// If no child's view claims the message, no file is created and no exception is thrown.
		ResultsNodeView view = getViewForMessage(crm);
		if (view != null) {
			ResultsNode node = (ResultsNode) view.getNode();
			node.createSASMCPluginExtraDisplayInfoFile(info);
		}
	}
	
	/**
	 * This method will be called when the contract is completed.
	 * @param ccm
	 */
	public void dproContractCompleted(ContractCompletedMessage ccm) {
		ResultsNodeView view = getViewForMessage(ccm);
		if (view != null) view.dproContractCompleted(ccm);
	}
	
	/**
	 * This method will be called for info messages.
	 * @param im
	 */
	public void dproInfo(InfoMessage im) {
		ResultsNodeView view = getViewForMessage(im);
		if (view != null) view.dproInfo(im);
	}
	
	/**
	 * This method will be called when the formatted results are complete.
	 * @param fr
	 * @param rm the ResultsMessage
	 */
	public void dproPostEndFormattedResults(FormattedResults fr, ResultsMessage rm) {
		
		try {
			Document doc = DProUtil.getDocumentFromResults(fr);
			Element root = doc.getDocumentElement();
			
			TestSuiteResult tsr = new TestSuiteResult();
			tsr.read(doc, root);

			// The results are parsed before the owning view is looked up. Any failure in parsing
			// or lookup is printed and swallowed, leaving the node without a TestSuiteResult.
			ResultsNodeView view = getViewForMessage(rm);
			if (view != null) ((ResultsNode) view.getNode()).setTestSuiteResult(tsr);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method will be called before the formatted results start.
	 * @param rm
	 */
	public void dproPreStartFormattedResults(ResultsMessage rm) {}
	
	/**
	 * This method will be called when a run action has completed
	 * executing.
	 * @param message The RunActionCompletedMessage.
	 */
	public void dproRunActionCompleted(RunActionCompletedMessage message) {}
	
	/**
	 * This method will be called when a run action has started
	 * executing.
	 * @param message The RunActionStartedMessage
	 */
	public void dproRunActionStarted(RunActionStartedMessage message) {}
	
	/**
	 * This method will be called when a contract run is completed.
	 * @param rccm
	 */
	public void dproRunContractCompleted(RunContractCompletedMessage rccm) {
		ResultsNodeView view = getViewForMessage(rccm);
		if (view != null) view.dproRunContractCompleted(rccm);
	}
	
	/**
	 * This method will be called when a contract starts.
	 * @param rcm
	 */
	public void dproRunContractStarted(RunContractMessage rcm) {
		ResultsNodeView view = getViewForMessage(rcm);
		if (view != null) view.dproRunContract(rcm);
	}
	
	/**
	 * This method will be called when a service has completed.
	 * @param message
	 */
	public void dproServiceCompleted(ServiceCompletedMessage message) {}

	/**
	 * This method will be called for DPRO system messages that are not covered
	 * by more specific calls.
	 * 
	 * @param message the DPROSystemMessage
	 */
	public void dproSystemMessage(DPROSystemMessage message) {}
	
	/**
	 * This method will be called when a work unit is completed.
	 * @param message
	 */
	public void dproWorkUnitCompleted(WorkUnitCompletedMessage message) {}
	
	/**
	 * This method will be called when a work unit is started.
	 * @param message
	 */
	public void dproWorkUnitStarted(WorkUnitStartedMessage message) {}
	
	
	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getChildAt(int)
	 */
	public TreeNode getChildAt(int index) {
		return (TreeNode) childNodes.get(index);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	public int getChildCount() {
		return childNodes.size();
	}
	
	public String getDPROClientTypeString() {
		return CLIENT_TYPE_STRING;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.console.plugins.AbstractNode#getContextMenuActions()
	 */
	public List getContextMenuActions() {
		if (menuActions == null) {
			menuActions = new ArrayList(2);
			menuActions.add(new SaveAllAction());
			menuActions.add(new CloseAllAction());
		}
		
		// Actions are created once, but their enabled state is recomputed on every call because
		// children come and go between menu displays.
		for (int i=0;i<menuActions.size();i++)
			((Action)menuActions.get(i)).setEnabled(getChildCount() > 0);
		
		return menuActions;
	}
	
	public String getDefaultReportType() {
		return "_html";
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.console.plugins.AbstractNode#getIcon(int)
	 */
	public Icon getIcon(int i) {
		return icon;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	public int getIndex(TreeNode treeNode) {
		return childNodes.indexOf(treeNode);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.console.plugins.AbstractNode#getListViewData()
	 */
	public TableModelInterface getListViewData() {
		// The view is created lazily. Until then, child changes skip refreshView because of the
		// null checks on view.
		if (view == null) {
			view = new MainResultsNodeView(this);
			view.refreshView();
		}
		return view;
	}

	public String getLoggerFileName() {
		return LOG_FILE_NAME;
	}
	/* (non-Javadoc)
	 * @return null - no toolbar actions at the main level
	 */
	public List getToolBarActions() {
		return null;
	}
	
	/**
	 * Checks whether the contract's keywords say that a user name and
	 * password are needed.
	 */
	public boolean getRequiresAuthentication(ContractInfo info) {
		boolean requires = false;
		String keywords = info.getKeywords();
		
		if (keywords != null) {
			// Keywords are split on ";" and compared exactly, case-sensitive and untrimmed.
			// "a;UserAndPasswordNeeded" requires credentials; "a; UserAndPasswordNeeded" does not,
			// because of the leading space. Null keywords mean no credentials.
			String [] array = keywords.split(";");
			
			for (int i=0;i<array.length;i++) {
				if (KEYWORD_USERPASS.equals(array[i])) {
					requires = true;
					break;
				}
			}
		}
		
		return requires;
	}
	

	/**
	 * Shows a dialog to the user requesting a sas user and password.
	 */
	private String [] getUsernameAndPassword(ContractInfo info) {
		String [] userPass = null;
		String title = SMCClient.bundle.getString("Plugin.Credentials.Title.txt");
		String desc = SMCClient.bundle.formatString("Plugin.Credentials.Desc.fmt.txt", info.getDisplayName(), info.getProvider());
		CredentialsDialog cd = new CredentialsDialog(Workspace.getWorkspace(), title, desc);
		cd.show();
		
		// Only a dialog return value of 1 yields credentials; any other outcome leaves userPass
		// null, which addResultsNode treats as "do not run".
		if (1 == cd.getReturnValue()) {
			// The array alternates names and values: "userid", name, "password", password. The
			// password has already gone through encrypt in getPassword.
			userPass = new String [] { "userid", cd.getUsername(), "password", cd.getPassword() };
		}
		
		return userPass;
	}

	/**
	 * Gets the ResultsNodeView for this Message
	 * @param msg
	 * @return ResultsNodeView or null if it can't find one
	 */
	private ResultsNodeView getViewForMessage(Message msg) {
		
		// Each child's custom view is cast to ResultsNodeView. The first view whose
		// getMessageIsFor accepts the message wins, and null means no child claimed it.
		for (int i=0;i<childNodes.size();i++) {
			ResultsNode node = (ResultsNode) childNodes.get(i);
			ResultsNodeView view = (ResultsNodeView) node.getCustomView();
			
			if (view.getMessageIsFor(msg))
				return view;
		}
		
		return null;
	}
	
	/**
	 * This function is used to put up a dialog window indicating an error.
	 * @param desc A meaningful description of the error.
	 * @param e The Exception that caused the error.
	 */
	public void handleHandleMessageError(String desc, Exception e) {
		Component parent = null;
		String title = SMCClient.bundle.getString("Plugin.Error.Dialog.title.txt");
		JOptionPane.showMessageDialog(parent, desc, title, JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * This method create a ResultsNode for a previous run using its summary 
	 * file. A contract is not rerun.
	 * @param summaryFile The summary file for a previous run.
	 */
	private void loadPreviouslyCreatedReport(File summaryFile) {
		
		Properties props = new Properties();
		
		try {
			BufferedInputStream bin = new BufferedInputStream(new FileInputStream(summaryFile));
			props.load(bin);
			bin.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return;
		}
		
		String type = props.getProperty("ReportType");
		Charset cs = Charset.forName(props.getProperty("ReportFileEncoding"));

		// Only "_html" reports, the same type getDefaultReportType returns, are reloaded. Other
		// types are skipped without a message.
		if ("_html".equals(type)) {
			File reportDir = summaryFile.getParentFile();
			
			// The results XML must sit beside the summary file; without it no node is added.
			File resultsXML = new File(reportDir, ".results.xml");			
			
			if (!resultsXML.isFile())
				return;

			Document doc = null;

			try {
				doc = DProUtil.getDocumentFromResults(resultsXML);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return;
			}

			TestSuiteResult tsr = new TestSuiteResult();

			try {
				tsr.read(doc, doc.getDocumentElement());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// The contract info is rebuilt only from the name, description and provider stored in
			// the results, because the contract is not rerun.
			ContractInfoImpl info = new ContractInfoImpl("", "");

			info.setDescription(tsr.getDescription());
			info.setDisplayName(tsr.getName());
			info.setProvider(tsr.getProvider());

			// index.html in the report directory becomes the content file the ResultsNode displays
			// with charset cs.
			File file = new File(reportDir, "index.html");

			addOldResultsNode(info, tsr, file, cs);
		}
	}
	
	/**
	 * This method will be called to load all the previously created
	 * reports and add them as childNodes to this MainResultsNode.
	 */
	void loadPreviouslyCreatedReports() {
		// The expected layout is reports directory, then each entry of dateDirs, then report
		// directories, each holding a .dproReport summary file. listFiles gives null for a
		// non-directory or an I/O error, and that is treated as empty.
		File reportDir = new File(DProEnvironment.getReportsDirectory());
		File[] dateDirs = reportDir.listFiles();
		int count = (dateDirs == null) ? 0 : dateDirs.length;
		
		for (int i=0;i<count;i++) {
			
			if (dateDirs[i].isDirectory()) {
				
				File[] reportDirs = dateDirs[i].listFiles();
				int reportCount = (reportDirs == null) ? 0 : reportDirs.length;
				
				for (int j=0;j<reportCount;j++) {
					
					File dir = reportDirs[j];
					
					if (dir.isDirectory()) {
						
						File summaryFile = new File(dir, ".dproReport");
						
						if (summaryFile.isFile()) {
							// listFiles has no guaranteed order, so the order of reloaded children
							// is not fixed.
							loadPreviouslyCreatedReport(summaryFile);
						}
					}
				}				
			}
		}
	}

	/**
	 * This method is used to prompt the user for input.
	 * @param info
	 * @return String containing the user's input
	 * @throws IOException
	 */
	public String promptForInput(InputPromptInfo info) throws IOException {

		Component parent = null;
		String input = null;
		String[] choices = info.getChoices();
		String prompt = info.getPrompt();
		boolean allowCancel = info.getAllowCancelInput();
		boolean allowEmptyInput = info.getAllowEmptyInput();
		boolean trimWhitespace = info.getTrimWhitespace();
		Pattern formatPattern = info.getInputFormat();
		boolean error = false;

		// The prompt repeats until the input is accepted. With allowCancel, a cancel ends the loop
		// and null is returned.
		do {
			error = false;

			// With a choice list, trimming and the empty-input check do not apply. Only a cancel
			// (null) can be rejected here.
			if (choices != null) {
				input = (String) JOptionPane.showInputDialog(parent, prompt, null,
						JOptionPane.QUESTION_MESSAGE, null, choices, null);

				// Rejecting a cancel shows no message; the same prompt simply reappears.
				if (input == null && !allowCancel) {
					error = true;
				}
			} else {
				input = JOptionPane.showInputDialog(parent, prompt);

				if (input == null) {
					if (!allowCancel) {
						error = true;
					}
				} else {
					// Trimming happens before both the empty check and the pattern match. For
					// example, " 42 " with a pattern of digits becomes "42" and matches.
					if (trimWhitespace) {
						input = input.trim();
					}

					if (input.length() == 0 && !allowEmptyInput) {
						error = true;
					}
				}
			}

			// The pattern is tried only on input that passed the earlier checks and is not null.
			// matches() requires the whole input to fit, not just a part of it.
			if (!error && input != null && formatPattern != null) {
				Matcher m = formatPattern.matcher(input);

				// A format failure is the only rejection that shows an error dialog before asking
				// again; the message from info is preferred over the bundle text.
				if (!m.matches()) {
					WAdminResource bundle = SMCClient.bundle;
					String errorMsg = info.getInputErrorMessage();

					if (errorMsg == null) {
						errorMsg = bundle.getString("Input.InvalidInput.txt");
					}

					String title = bundle.getString("Plugin.Error.Dialog.title.txt");

					JOptionPane.showMessageDialog(parent, errorMsg, title, JOptionPane.ERROR_MESSAGE);

					error = true;
				}
			}
		} while (error);
		
		return input;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.console.plugins.AbstractNode#refresh()
	 */
	public void refresh() {
	}
	
	/**
	 * @see com.ralnoro.console.plugins.AbstractNode#remove(int)
	 */
	public void remove(int index) {

		ResultsNode child = (ResultsNode) childNodes.remove(index);
		
		if (child != null) {
			// Removing a child is more than a view change: its report is deleted, and this
			// includes Close All.
			child.deleteReport();
			if (view != null) view.refreshView();

			List pairList = new ArrayList(1);
			// The index sent is the child's position before removal.
			pairList.add(new IntObjPair(index, child));
			getPlugin().firePluginChange(0, this, pairList);
		}
	}

	/**
	 * @see javax.swing.tree.MutableTreeNode#remove(MutableTreeNode)
	 */
	public void remove(MutableTreeNode node) {
		// getIndex returns -1 for a node not in the list, and Vector.remove then throws
		// ArrayIndexOutOfBoundsException.
		remove(getIndex(node));
	}
	
	/**
	 * Remove all of the MainResultsNodes children.
	 */
	public void removeAll() {
		
		// Index 0 is removed each time because the rest shift down. Every removal fires its own
		// change event.
		while (getChildCount() > 0)
			remove(0);
	}

	/**
	 * This method will start running a contract using DPRO, on the event
	 * dispatch thread.
	 * @param ci The information about the contract.
	 */
	public void runStoredContract(final ContractInfo ci) {
		// The work shows dialogs and changes the tree, so it runs on the event dispatch thread,
		// either directly or queued.
		if (SwingUtilities.isEventDispatchThread()) {
			runStoredContractImpl(ci);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					runStoredContractImpl(ci);
				}
			});
		}
	}
	
	private void runStoredContractImpl(ContractInfo ci) {

		// Without an initialized environment no node is created; only the error dialog appears.
		if (!DProEnvironment.isInitialized()) {
			Workspace parent = Workspace.getWorkspace();
			String desc = SMCClient.bundle.getString("Plugin.Error.DTEnvironment.txt");
			String title = SMCClient.bundle.getString("Plugin.Error.Dialog.title.txt");
			JOptionPane.showMessageDialog(parent, desc, title, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		addResultsNode(ci);
	}
	
	/**
	 * This method will prompt the user for a directory and then
	 * copy all the existing reports to the selected location.
	 */
	public void saveAll() {
		
		JFileChooser chooser = ResultsNodeView.getFileChooser(true);
		Component c = Workspace.getWorkspace();
		WAdminResource bundle = SMCClient.bundle;
		int rc = chooser.showSaveDialog(c);
		
		if (rc == JFileChooser.APPROVE_OPTION) {
			File outDir = chooser.getSelectedFile();
			int savedCount = 0;
			
			try {
				// savedCount counts only reports whose directory exists. An exception stops the
				// remaining copies, but the count dialog below still shows how many were saved
				// before it.
				for (int i=0;i<getChildCount();i++) {
					ResultsNode child = (ResultsNode) getChildAt(i);
					ResultsNodeView view = (ResultsNodeView) child.getCustomView();
					ReportInfo info = view.getReportInfo();
					
					if (info != null) {
						File reportDir = info.getDirectory();
						
						if (reportDir.isDirectory()) {
							String name = reportDir.getName();
							
							// Collapse runs of underscores into one.
							name = name.replaceAll("__+", "_"); 
							// For example, "a__b___c" becomes "a_b_c", and that name is used for
							// the subdirectory created under the chosen folder.
							File toDir = new File(outDir, name);
							toDir.mkdir();
							Copy.copyLocalDir(toDir, reportDir, false, null);
							savedCount++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Object [] params = { e.getMessage() }; 
				String message = bundle.formatString("Plugin.Error.SavingReports.fmt.txt", params);
				String title = bundle.getString("Plugin.Error.Dialog.title.txt");
				JOptionPane.showMessageDialog(c, message, title, JOptionPane.ERROR_MESSAGE);
			}

			// The summary is shown even after the error dialog, so the user sees a partial count.
			Object [] params = { Integer.valueOf(savedCount) };
			String title = bundle.getString("Plugin.Name.txt");
			String msg = bundle.formatString("Plugin.Message.SavedReportCount.fmt.txt", params);
			JOptionPane.showMessageDialog(c, msg, title, JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Show the information for the given ContractInfo.
	 * 
	 * @param srm The ShowReportMessage for the ContractInfo whose 
	 *             results the user wants to view.
	 *            
	 * @param ri Information about the report being displayed.
	 * 
	 * @throws IOException if the requested information could not be displayed.
	 * 
	 * @throws UnsupportedOperationException if the report could not be displayed.
	 * 
	 */
	public void showReport(ShowReportMessage srm, ReportInfo ri) 
		throws IOException, UnsupportedOperationException {
		
		for (int i=0;i<childNodes.size();i++) {
			ResultsNode node = (ResultsNode) childNodes.get(i);
			ResultsNodeView view = (ResultsNodeView) node.getCustomView();
			
			// Only the first child whose view claims the message shows the report; if none
			// matches, nothing happens.
			if (view.getMessageIsFor(srm)) {
				view.dproShowReport(ri);
				break;
			}
		}
	}
	
	/**
	 * Dialog to prompt user for username and password
	 */
	private static class CredentialsDialog extends WAStandardDialog {
		private static final long serialVersionUID = 1L;

		private JLabel descLabel;
		private JLabel userLabel;
		private JLabel passLabel;
		private WATextField userField;
		private WAPasswordField passField; //password
		private String desc;
		private static WAdminResource lgnBundle = WAdminResource.getBundle(WALoginDialog.class);
	
		/**
		 * This is for the modal case
		 */
		public CredentialsDialog(JFrame parent, String title, String desc) {
			super(parent, title);
	
			this.desc = desc;
			// Modal, so show() blocks until the dialog closes; getUsernameAndPassword reads the
			// return value and fields only after that.
			setModal(true);
			setHelpProduct("smcclient"); 
			setHelpTopic("dpro_credentials"); 
		}
	
		/* (non-Javadoc)
		 * @see com.ralnoro.workspace.WAStandardDialog#doDataExchange(boolean)
		 */
		protected boolean doDataExchange(boolean bSaveToModel) {
			// Nothing is copied into a model; getUsername and getPassword read the widgets
			// directly after the dialog closes.
			return true;
		}
	
		/**
		 * 
		 * @return encrypted password
		 */
		public String getPassword() {
	
			// encrypt the password
			try {
				// The password is trimmed before encrypting, matching the trimmed checks in
				// validateData.
				return Workspace.getMdFactory().getUtil().encrypt(new String (passField.getPassword()).trim());
			} catch (RemoteException re) {
				Workspace.handleRemoteException(re);
				return "";			
			}
		}
	
		/**
		 * @return the username
		 */
		public String getUsername() {
			return userField.getText().trim();
		}
	
		/* (non-Javadoc)
		 * @see com.ralnoro.workspace.WAStandardDialog#initialize()
		 */
		protected void initialize() {
			super.initialize();
			descLabel = new JLabel(desc);
			userLabel = new JLabel(lgnBundle.getString("LoginDialog.lblUsername.txt"));
			passLabel = new JLabel(lgnBundle.getString("LoginDialog.lblPassword.txt"));
			userField = new WATextField();
			userLabel.setLabelFor(userField);
			passField = new WAPasswordField();
			passLabel.setLabelFor(passField);		
	
			userLabel.setDisplayedMnemonic(lgnBundle.getString("LoginDialog.lblUsername.mnem").charAt(0));
			passLabel.setDisplayedMnemonic(lgnBundle.getString("LoginDialog.lblPassword.mnem").charAt(0));
		}
	
		/* (non-Javadoc)
		 * @see com.ralnoro.workspace.WAStandardDialog#layoutWidgets()
		 */
		protected void layoutWidgets() {
			WAPanel mainPanel = new WAPanel() {}; // need concrete classes.
			mainPanel.setLayout(new BorderLayout());
	
			JPanel temp = new JPanel(new BorderLayout());
			temp.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
			temp.add(descLabel, BorderLayout.BEFORE_LINE_BEGINS);
			mainPanel.add(temp, BorderLayout.NORTH);
	
			temp = new JPanel(new GridBagLayout());
			temp.add(userLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
			
			temp.add(userField, new GridBagConstraints(1, 0, 1, 1, 1, 0, 
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
			
			temp.add(passLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
			
			temp.add(passField, new GridBagConstraints(1, 1, 1, 1, 1, 0, 
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
			
			mainPanel.add(temp);
	
			mainPanel.setHelpProduct("smcclient"); 
			mainPanel.setHelpTopic("dpro_credentials"); 
			setMainPanel(mainPanel);
			super.layoutWidgets();
		}
	
		/**
		 *  Override WAStandardDialog method to do field validations.
		 *  @return <code>true</code> if field validation succeeds; <code>false</code> otherwise.
		 */
		public boolean validateData() {
	
			// checking fields; a password starting with "{sas" is rejected
			if ((userField.getText().trim().length() == 0)
				|| (String.valueOf(passField.getPassword()).trim().length() == 0)
				|| (String.valueOf(passField.getPassword()).trim().toLowerCase().indexOf("{sas") == 0)) {
				userField.requestFocus();
				MessageUtil.displayMessage(lgnBundle.getString(
					"LoginDialog.LoginError.txt"),
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
	
			return true;
		}
	}

	/**
	 * Simple action to prompt user for a directory and copy
	 * all of the reports in this MainResultsNode to the selected
	 * location.
	 */
	private class SaveAllAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		
		public SaveAllAction() {
			WAdminResource msg = SMCClient.bundle;
			putValue(NAME, msg.getString("Plugin.GUI.Menu.SaveAllResults.txt"));
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			saveAll();
		}
	}
	
	/**
	 * Simple action to remove all of the ResultsNodes
	 * from the MainResultsNode.
	 */
	private class CloseAllAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		
		public CloseAllAction() {
			WAdminResource msg = SMCClient.bundle;
			putValue(NAME, msg.getString("Plugin.GUI.Menu.CloseAllResults.txt"));
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			removeAll();
		}
	}
}
