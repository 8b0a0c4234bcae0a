package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractTableModel;
import com.ralnoro.console.plugins.ElementInterface;
import com.ralnoro.console.plugins.NodeInterface;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.workspace.WAdminResource;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * Used by the ProviderNode to display the list of test suites
 * provided by this Data Processing Provider.
 */

public class ProviderNodeView extends AbstractTableModel
{
	private transient ProviderNode node;
	private List testSuites;
	private JLabel[][] cellLabels;	
	private List contextMenuActionList;
	private RunTestAction runTestAction;
	/**
	 * Shared across views and loaded once under the class lock.
	 */
	private static Icon suiteIcon;
	private static final long serialVersionUID = 1L;

	public ProviderNodeView(ProviderNode n)
	{
		node = n;
        synchronized(ProviderNodeView.class)
        {
        	WAdminResource bundle = SMCClient.bundle;
        	
            if (suiteIcon == null)
            {
            	String imageFileName = bundle.getString("Plugin.GUI.Icon.Test.image");
				ClassLoader l;
				l = getClass().getClassLoader();
             	// The image name from the bundle is resolved against the class loader root, not
             	// relative to this package.
             	String resourceName = "com/ralnoro/dpro/reporting/testing/images/"+imageFileName;
             	URL url = l.getResource(resourceName);
             	suiteIcon = new ImageIcon(url);
            }
        }
	}
	
	
	public int getColumnCount()
	{
		// Must match the two labels built per row in refreshView().
		return 2;
	}
	
	
	public String getColumnName(int i)
	{	
		String result;
		WAdminResource bundle = SMCClient.bundle;
		switch(i)
		{
			case 0: result = bundle.getString("ProviderNodeView.Column.Test.txt");
					break;
			case 1: result = bundle.getString("ProviderNodeView.Column.Desc.txt");
					break;
			default: result = super.getColumnName(i);
		}
		return result;
	}


	public List getContextMenuActions(ListSelectionModel lsm)
	{
		// Create the action list if it's not there
		if (contextMenuActionList==null)
		{
			contextMenuActionList = new ArrayList(1);
			runTestAction = new RunTestAction();
			contextMenuActionList.add(runTestAction);
		}
		
		// The action keeps this model and reads the live selection when it fires, not a snapshot.
		runTestAction.setSelectionModel(lsm);
		
		return contextMenuActionList;
	}
	
	
	public AbstractAction getDefaultContextMenuAction(ListSelectionModel lsm)
	{
		// Stays null until getContextMenuActions() has been called once.
		return runTestAction;
	}
	
	
	public NodeInterface getNode()
	{
		return node;
	}


	public Object getObjectAt(int rowNum)
	{
		// testSuites is null until refreshView() has run.
		return (ElementInterface) testSuites.get(rowNum);
	}
	
	
	public int getRowCount()
	{
		return testSuites.size();
	}
	
	
	public ElementInterface[] getSelectedObjects(ListSelectionModel lsm)
	{
		List selectedObjects = new ArrayList();
		for (int i=0; i<testSuites.size(); i++)
		{
			if (lsm.isSelectedIndex(i))
			{
				selectedObjects.add((ElementInterface)testSuites.get(i));
			}
		}
		ElementInterface[] array = new ElementInterface[selectedObjects.size()];
		return (ElementInterface[])selectedObjects.toArray(array);
	}
	
	
	public List getToolBarActions(ListSelectionModel selectionModel)
	{
		return null;
	}
	
	
	public Object getValueAt(int r, int c)
	{
		return cellLabels[r][c];
	}
	
	
	/**
	 * Get the information to fill in the table that represents
	 * the list of test suites.
	 */
	void refreshView()
	{
		// Get the number of child nodes
		int nodeCount = node.getChildCount();
		
		// Make the row items and cell labels for the table
		testSuites = new ArrayList(nodeCount);
		cellLabels = new JLabel[nodeCount][getColumnCount()];
		
		// For each child node get the contract info.
		// Add the result to the testSuites list.
		// Create the cellLabels array which fills out the table
		
		for (int i=0; i<nodeCount; i++)
		{
			TestSuiteNode tsNode = (TestSuiteNode) node.getChildAt(i);
			// Rows follow child order, so a selection index maps directly to testSuites.
			testSuites.add(new ContractInfoTableItem(tsNode));
			
			// Create the table draw info
			ContractInfo ci = tsNode.getContractInfo();
			cellLabels[i][0]=new JLabel(ci.getDisplayName(), suiteIcon, SwingConstants.LEFT);
			cellLabels[i][1]=new JLabel(ci.getDescription());
		}
	}
	
	
	// class ContractInfoTableItem ---------------------------------------------
	
	/**
	 * Creates a table object entry for a given test suite.
	 */
	class ContractInfoTableItem implements ElementInterface
	{	
		private TestSuiteNode node;
		
		
		public ContractInfoTableItem(TestSuiteNode pn)
		{
			node = pn;
		}
		
		
		public List getPropertyTabs()
		{
			return node.getPropertyTabs();
		}


		public Icon getIcon(int size)
		{
			return node.getIcon(size);
		}


		public NodeInterface getNode()
		{
			// Returns the provider node, not the row's test suite node.
			return ProviderNodeView.this.node;
		}
			
			
		public String getName()
		{
			return node.getName();
		}	
		
		
		public void setName(String n)
		{}
		
		
		public void delete() 
		{}


		public void persist() 
		{}
			
			
		public Root getMetadataObject()
		{
			return null;
		}
	} // class ContractInfoTableItem
	
	
	// class RunTestAction ---------------------------------------------------
	
	/**
	 * Runs the selected test suites.
	 */
	class RunTestAction extends AbstractAction
	{
		private ListSelectionModel selectionModel;
		private static final long serialVersionUID = 1L;
		
		
		public RunTestAction()
		{
			WAdminResource bundle = SMCClient.bundle;
			String desc = bundle.getString("Menu.RunTest.txt");
			putValue(NAME, desc);
		}


		public void actionPerformed(ActionEvent evt)
		{
			// Ignores events fired while the selection is still being dragged.
			if (!selectionModel.getValueIsAdjusting())
			{
				SMCClient smcClient = (SMCClient)node.getPlugin();
				
				int minIndex = selectionModel.getMinSelectionIndex();
				// A minimum of -1 means nothing is selected, and nothing is run.
				if (minIndex > -1)
				{
					List infosToRun = new ArrayList(1);
					
					// Get a list of contract infos to pass to the main results node for running
					int maxIndex = selectionModel.getMaxSelectionIndex();
					for (int i=minIndex; i<=maxIndex; i++)
					{
						if (selectionModel.isSelectedIndex(i))
						{
							// Is the selection a contract info element?
							ContractInfoTableItem citi = (ContractInfoTableItem)testSuites.get(i);
							ContractInfo ci = citi.node.getContractInfo();
							infosToRun.add(ci);
						}
					} // loop over each selection
					
					// Submit the list to the main results node
					MainResultsNode mainResultsNode = smcClient.getMainReportNode();
					Iterator itr = infosToRun.iterator();
					while (itr.hasNext()){
						ContractInfo ci = (ContractInfo)itr.next();
						mainResultsNode.runStoredContract(ci);
					}
				}
			}
		}
		
		
		public void setSelectionModel(ListSelectionModel sm)
		{
			this.selectionModel = sm;
		}
		
	} // class RunTestAction
	
} // class ProviderNodeView
