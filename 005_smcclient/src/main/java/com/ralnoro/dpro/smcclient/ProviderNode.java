package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractNode;
import com.ralnoro.console.plugins.CustomViewInterface;
import com.ralnoro.console.plugins.PluginNavigationInterface;
import com.ralnoro.console.plugins.TableModelInterface;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.provider.ProviderInfo;
import com.ralnoro.dpro.provider.StoredContractInfosMatchingKeywordsParmsImpl;
import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WAdminResource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreeNode;

/**
 * This is a tree node that represents one Data Processing Service
 * provider.
 */

public class ProviderNode extends AbstractNode
{
	private List contractInfoList;
	private boolean contractInfoRetrieved;
	private Vector childNodes;
	private String hostPort;
	private ProviderNodeView view;
	private boolean available;
	private ProviderInfo providerInfo;
	private boolean doRefreshData;
	private boolean firstTimeThrough;
	private ProviderNotAvailableView providerNotAvailableView;
	private List menuActions;
	/**
	 * Shared by all provider nodes and loaded once under the class lock.
	 */
	private static Icon icon;
	private static final String KEYWORD_SAS_TESTS = "SAS Test Suite";
	
	
	public ProviderNode(PluginNavigationInterface pn, String hostPort)
	{
		super(pn);		
		// Provider nodes hang directly under the plugin's root node.
		setParent(pn.getRootNode());
		
		this.hostPort = hostPort;
		childNodes = new Vector(1);
		contractInfoRetrieved = false;
		
		WAdminResource bundle = SMCClient.bundle;
		String nameFmt = bundle.getString("ProviderNode.Name.fmt.txt");
		String name = MessageFormat.format(nameFmt, hostPort);
		setName(name);
		
		synchronized (ProviderNode.class)
		{
		if (icon==null)
			icon = bundle.getImageIcon("ProviderNode.Icon.image");
		}
		
		// Makes getCustomView() trigger the provider fetch only on its first call.
		firstTimeThrough = true;
	}


	/**
	 * Take a number of seconds and convert it 
	 * to a more readable format in days, hours, minutes, and seconds.
	 * @param seconds The number of seconds to beautify.
	 * @return A beautified string.
	 */
	private String beautifySeconds(long seconds)
	{
		// Splits a span into the largest fitting units. For example, 3725 becomes 1 hour, 2
		// minutes, 5 seconds, and 90061 becomes 1 day, 1 hour, 1 minute, 1 second. Values below
		// 60, including negatives, use the seconds format.
		String rc = null;
		WAdminResource bundle = SMCClient.bundle;
		
		if (seconds < 60)
			rc = bundle.formatString("TimeSpan.Seconds.fmt.txt", "" + seconds);
		else
		{
			long minutes = seconds / 60;
			seconds = seconds % 60;
			if (minutes < 60)
				rc = bundle.formatString("TimeSpan.Minutes.fmt.txt", "" + minutes, "" + seconds);
			else
			{
				long hours = minutes / 60;
				minutes = minutes % 60;
				if (hours < 24)
					rc = bundle.formatString("TimeSpan.Hours.fmt.txt", "" + hours, "" + minutes, "" + seconds);
				else
				{
					long days = hours / 24;
					hours = hours % 24;
					rc = bundle.formatString("TimeSpan.Days.fmt.txt", "" + days, "" + hours, "" + minutes, "" + seconds);
				}
			}
		}
		return rc;
	}

	
	/**
	 * The provider is contacted at most once until refresh() sets doRefreshData. A failed fetch
	 * also counts as retrieved.
	 */
	public void checkChildNodesCreated()
	{
		if (!contractInfoRetrieved)
			getListViewData();
	}
	
	
	public Enumeration children()
	{
		// Check if the child nodes have been made yet.  If not we 
		// make them on-the-fly when called.
		checkChildNodesCreated();
		return childNodes.elements();
	}
	
	public boolean getAllowsChildren()
	{
		return true;
	}

	public TreeNode getChildAt(int childIndex)
	{
		// Check if the child nodes have been made yet.  If not we 
		// make them on-the-fly when called.
		checkChildNodesCreated();
		return (TreeNode)childNodes.get(childIndex);
	}


	public int getChildCount()
	{
		// Check if the child nodes have been made yet.  If not we 
		// make them on-the-fly when called.
		checkChildNodesCreated();
		return childNodes.size();
	}
	
	
	public List getContextMenuActions()
	{
		if (menuActions==null){
			menuActions = new ArrayList(1);
			menuActions.add(new RunAllAction());
		}
		return menuActions;
	}

	
	/**
	 * Access the DPRO provider and get the list of contract infos for
	 * the test suites held by that provider.  If the provider is not
	 * available it catches the exception and returns an empty list.
	 * @return A List of contract infos.
	 */
	private List getContractInfoList()
	{
		// Reset first so a failure leaves the node marked unavailable with no provider info,
		// rather than keeping stale values.
		providerInfo = null;
		available = false;
		ContractInfo[]scis = null;
		List rc = new ArrayList();
		
		// Clean out the child nodes in case there are any.
		childNodes.clear();
		
		try{
			Provider provider = ProviderFactory.getProvider(hostPort);
			// If getProvider() throws, providerInfo stays null, and the property tab shows blanks.
			providerInfo = ProviderFactory.createProviderInfo(hostPort, false, false);
			
			// Only contracts tagged with the test-suite keyword are requested, filtered by the
			// client's DPRO version.
			String[] keywords = {KEYWORD_SAS_TESTS};
			StoredContractInfosMatchingKeywordsParmsImpl cmk = new StoredContractInfosMatchingKeywordsParmsImpl(keywords);
			SMCClient smcClient = (SMCClient)getPlugin();
			String clientVersion = smcClient.getController().getClient().getClientDPROVersion();
			cmk.setClientDPROVersion(clientVersion);
			
			scis = provider.getStoredContractInfosMatchingKeywords(cmk);
			// The returned list and childNodes are filled in the same order, so index i refers to
			// the same suite in both.
			for (int i=0; i<scis.length; i++){
				ContractInfo ci = scis[i];
				rc.add(ci);
				
				// Create a test suite node to represent this TS.
				TestSuiteNode tsn = new TestSuiteNode(getPlugin(), ci);
				childNodes.add(tsn);
			}
			available = true;
			// Clearing this makes getCustomView() return null, so the standard table view is
			// shown.
			providerNotAvailableView = null;
		}
		catch (Exception e){
			e.printStackTrace();
			if (providerNotAvailableView==null)
				providerNotAvailableView = new ProviderNotAvailableView(this);
		}
		
		contractInfoRetrieved = true;
		return rc;
	}
	
	
	/**
	 * Returns null while the provider is reachable and the not-available view otherwise. If
	 * children were already fetched, the first call reuses that result.
	 */
	public CustomViewInterface getCustomView()
	{
		if (firstTimeThrough)
		{
			TableModelInterface tmi = getListViewData();
			if (tmi==null)
				providerNotAvailableView = new ProviderNotAvailableView(this);
		}
		firstTimeThrough = false;
		return providerNotAvailableView;
	}
	

	public Icon getIcon(int size)
	{
		return icon;
	}

	/**
	 * The first call fetches and builds the view. Later calls refetch only after refresh(), and
	 * otherwise return the cached view.
	 */
	public TableModelInterface getListViewData()
	{
		if (!contractInfoRetrieved)
		{
			contractInfoList = getContractInfoList();
			if (contractInfoList==null) return null;
			view = new ProviderNodeView(this);
			view.refreshView();
		}
		else if (doRefreshData)
		{
			contractInfoList = getContractInfoList();
			if (contractInfoList!=null) 
			{
				if (view == null)
				{
					view = new ProviderNodeView(this);
				}
				view.refreshView();
				if (available)
					providerNotAvailableView = null;
			}
			// Cleared after one refetch, so each refresh() causes exactly one provider round trip.
			doRefreshData = false;
		}

		return view;
	}

	
	public List getPropertyTabs()
	{
		// If the contractInfoRetrieved flag has not been set then the provider
		// has never been accessed before, so we call checkChildNodesCreated()
		// to force the provider to be accessed now.
		checkChildNodesCreated();
		
		List rc = new ArrayList(1);
		DefaultTableModel tableModel;
		Vector columnIdentifiers, rowData;

		WAdminResource bundle = SMCClient.bundle;
		tableModel = new SMCClientTableModel();
		
		// Column headers
		columnIdentifiers = new Vector(2);
		columnIdentifiers.add(bundle.getString("ProviderNode.Properties.FieldName.txt"));
		columnIdentifiers.add(bundle.getString("ProviderNode.Properties.Value.txt"));
		tableModel.setColumnIdentifiers(columnIdentifiers);

		// Host
		rowData = new Vector(2);
		rowData.add(bundle.getString("ProviderNode.Properties.Host.txt"));
		// hostPort must contain ':'. For example, "myhost:8080" gives host "myhost" and port
		// "8080". Without a colon, substring(0, -1) throws.
		String host = hostPort.substring(0, hostPort.indexOf(':'));
		rowData.add(host);
		tableModel.addRow(rowData);
		
		// Port
		rowData = new Vector(2);
		rowData.add(bundle.getString("ProviderNode.Properties.Port.txt"));
		String port = hostPort.substring(hostPort.indexOf(':')+1);
		rowData.add(port);
		tableModel.addRow(rowData);
		
		// Available
		rowData = new Vector(2);
		rowData.add(bundle.getString("ProviderNode.Properties.Available.txt"));
		// Reflects the outcome of the most recent fetch.
		rowData.add("" + available);
		tableModel.addRow(rowData);


		// Provider DPRO version
		rowData = new Vector(2);
		rowData.add(bundle.getString("ProviderNode.Properties.DPROVersion.txt"));
		rowData.add(providerInfo!=null?providerInfo.getProviderDPROVersion():"");
		tableModel.addRow(rowData);

		// Provider build version
		rowData = new Vector(2);
		rowData.add(bundle.getString("ProviderNode.Properties.BuildVersion.txt"));
		rowData.add(providerInfo!=null?providerInfo.getProviderBuildVersion():"");
		tableModel.addRow(rowData);

		// Up time
		rowData = new Vector(2);
		rowData.add(bundle.getString("ProviderNode.Properties.UpTime.txt"));
		// The provider reports uptime in seconds.
		rowData.add((providerInfo != null) ? (beautifySeconds(providerInfo.getUpTime())):"");
		tableModel.addRow(rowData);

		// OS Name
		rowData = new Vector(2);
		rowData.add(bundle.getString("ProviderNode.Properties.OSName.txt"));
		rowData.add((providerInfo!=null?providerInfo.getHostInfo().getOSName():""));
		tableModel.addRow(rowData);

		// OS Version
		rowData = new Vector(2);
		rowData.add(bundle.getString("ProviderNode.Properties.OSVersion.txt"));
		rowData.add((providerInfo!=null?providerInfo.getHostInfo().getOSVersion():""));
		tableModel.addRow(rowData);
		rowData = new Vector(2);
		
		// OS Arch
		rowData.add(bundle.getString("ProviderNode.Properties.OSArch.txt"));
		rowData.add((providerInfo!=null?providerInfo.getHostInfo().getOSArchitecture():""));
		tableModel.addRow(rowData);
		
		// Test Suite Count
		rowData = new Vector(2);
		rowData.add(bundle.getString("ProviderNode.Properties.TestSuiteCount.txt"));
		// contractInfoList is always set here, but the count is shown only when the last fetch
		// succeeded.
		rowData.add(available?(""+contractInfoList.size()):"");
		tableModel.addRow(rowData);
		
		JTable table = new JTable(tableModel);
		ProviderPropertiesTab ppt = new ProviderPropertiesTab(table);
		rc.add(ppt);

		return rc;
	}
	
	public List getToolBarActions(){
		return null;
	}

	public void refresh()
	{
		// Sets the flag before the call so getListViewData() refetches rather than returning the
		// cached view.
		doRefreshData = true;
		getListViewData();
	}
		
	/**
	 * Runs all test suites that have been retrieved from this provider
	 * on the client.
	 */
	public void runAllTestSuites(){
		// Guarantees contractInfoList is non-null. When the provider failed, the list is empty and
		// nothing runs.
		checkChildNodesCreated();
		SMCClient smcClient = (SMCClient)getPlugin();
		MainResultsNode mainResultsNode = smcClient.getMainReportNode();
		Iterator itr = contractInfoList.iterator();
		while (itr.hasNext()){
			ContractInfo ci = (ContractInfo)itr.next();
			mainResultsNode.runStoredContract(ci);
		}
	}
	
	
	// class ProviderPropertiesTab -------------------------------------------
	
	private class ProviderPropertiesTab extends WAPropertyTab{
		
		public ProviderPropertiesTab(JTable table){
			WAdminResource bundle = SMCClient.bundle;
			setName(bundle.getString("ProviderNode.Properties.Properties.txt"));
			setHelpProduct("smcclient");
			setHelpTopic("dpro_prop");
			
			setLayout(new BorderLayout());
			add(new JScrollPane(table));
		}
	}
	
	
	// class RunAllAction -------------------------------------------
	
	private class RunAllAction extends AbstractAction{
		
		private static final long serialVersionUID = 1L;
		
		public RunAllAction(){
			WAdminResource bundle = SMCClient.bundle;
			putValue(NAME, bundle.getString("Plugin.GUI.Menu.RunAll.txt"));
		}
		
		public void actionPerformed(ActionEvent evt){
			ProviderNode.this.runAllTestSuites();
		}
	}
}
