/*
 * Backs the right-hand table for the main results node. refreshView rebuilds one row per child
 * ResultsNode, keeping a row wrapper in elems and four prebuilt JLabel cells in cellLabels, which
 * getObjectAt and getValueAt then read by row index. The context menu holds one reused close
 * action. Each request for the menu captures the current selection into it, and running it calls
 * node.remove for each captured index, highest first.
 */
package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractTableModel;
import com.ralnoro.console.plugins.ElementInterface;
import com.ralnoro.console.plugins.NodeInterface;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.results.testing.TestSuiteResult;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.workspace.WAdminResource;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * Generates a table model for viewing the results in the right hand table
 * view.
 */

public class MainResultsNodeView extends AbstractTableModel
{
	private transient MainResultsNode node;
	/**
	 * Row wrappers in child order, so index i in elems and in cellLabels describes the same child.
	 */
	private List elems;
	/**
	 * Sized [children][4] by refreshView and null until its first call, so getValueAt before then
	 * throws a NullPointerException.
	 */
	private JLabel[][] cellLabels;
	private List menuActions;
	private MRNVCloseAction mrnvCloseAction;
	private static final long serialVersionUID = 1L;
	
	public MainResultsNodeView(MainResultsNode node)
	{
		this.node = node;
		elems = new ArrayList();
	}
	
	public int getColumnCount()
	{
		// Must match the switch in getColumnName and the label indices 0 to 3 filled in
		// refreshView.
		return 4;
	}
	
	public String getColumnName(int i)
	{
		String result=null;
		WAdminResource msg = SMCClient.bundle;
		switch(i)
		{
			case 0: result = msg.getString("MainResultsNodeView.Column.TestSuite.txt");
					break;
			case 1: result = msg.getString("MainResultsNodeView.Column.Host.txt");
					break;
			case 2: result = msg.getString("MainResultsNodeView.Column.Submitted.txt");
					break;
			case 3: result = msg.getString("MainResultsNodeView.Column.Results.txt");
					break;
			default: result = super.getColumnName(i);
		}
		return result;
	}
	
	public List getContextMenuActions(ListSelectionModel lsm)
	{
		// Built only once; later calls return the same list and the same action.
		if (menuActions==null){
			menuActions = new ArrayList(1);
			mrnvCloseAction = new MRNVCloseAction();
			menuActions.add(mrnvCloseAction);
		}
		// Re-read on every request so the action works on the selection as it is when the menu
		// opens.
		mrnvCloseAction.setSelectedIndices(lsm);
		
		return menuActions;
	}
	
	public AbstractAction getDefaultContextMenuAction(ListSelectionModel lsm)
	{
		return null;
	}
	
	/**
	 * gets a message formatted containing information 
	 * about the test results at a given point in time
	 * @param tsr the test suite result
	 * @return a formatted message
	 */
	private String getDisplayString(TestSuiteResult tsr)
	{
		String result = null;
		// A null result leaves the string null, so that row's Results cell shows an empty label.
		if (tsr!=null)
		{
			Integer total = new Integer(tsr.getTestResultCount());
			Integer passed = new Integer(tsr.getPassCount());
			Integer failed = new Integer(tsr.getFailureCount());
			Integer errors = new Integer(tsr.getErrorCount());
		
			WAdminResource msg = SMCClient.bundle;
			result = msg.getString("MainResultsNodeView.ResultsInfo.fmt.txt");
			// The format receives total, passed, failed and errors as arguments 0 to 3 in that
			// order, for example 10, 8, 1 and 1.
			result = MessageFormat.format(result, total, passed, failed, errors);
		}
		return result;
	}
	
	public NodeInterface getNode()
	{
		return node;
	}
	
	public Object getObjectAt(int rowNum)
	{
		return (ElementInterface) elems.get(rowNum);
	}
	
	public int getRowCount()
	{
		return elems.size();
	}
	
	public ElementInterface[] getSelectedObjects(ListSelectionModel lsm)
	{
		List selectedObjects = new ArrayList();
		for (int i=0; i<elems.size(); i++)
		{
			if (lsm.isSelectedIndex(i))
			{
				selectedObjects.add((ElementInterface)elems.get(i));
			}
		}
		ElementInterface[] array = new ElementInterface[selectedObjects.size()];
		return (ElementInterface[])selectedObjects.toArray(array);
	}
		
	public List getToolBarActions(ListSelectionModel lsm)
	{
		return null;
	}
	
	/**
	 * Return the label for (row, column).
	 * @param row The row number.
	 * @param column The column number.
	 * @return JLabel
	 */
	public Object getValueAt(int row, int column)
	{
		return cellLabels[row][column];
	}
	
	public void refreshView()
	{
		elems.clear();
		int nodeCount = node.getChildCount();
		// Reallocated rather than cleared, so the array always matches the current child count.
		cellLabels = new JLabel[nodeCount][getColumnCount()];
		
		for(int i=0; i<nodeCount; i++){
			// Assumes every child is a ResultsNode; any other child type throws a
			// ClassCastException here.
			ResultsNode rsltNode = (ResultsNode) node.getChildAt(i);
			elems.add(new MainReportNodeViewTableItem(rsltNode));
			
			ContractInfo ci = rsltNode.getContractInfo();
			TestSuiteResult tsr = rsltNode.getTestSuiteResult();
			
			cellLabels[i][0]=new JLabel(ci.getDisplayName(), rsltNode.getIcon(16), SwingConstants.LEFT);
			cellLabels[i][1]=new JLabel(ci.getProvider());
			cellLabels[i][2]=new JLabel(rsltNode.getStartTime());
			cellLabels[i][3]=new JLabel(getDisplayString(tsr));
		}
	}
	
	// class MainReportNodeViewTableItem ------------------------------------------

	/**
	 * Generates an abstract item for each row in the results list
	 */
	class MainReportNodeViewTableItem implements ElementInterface
	{
		private ResultsNode node;
			
		public MainReportNodeViewTableItem(ResultsNode node)
		{
			this.node = node;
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
			// Returns the enclosing view's MainResultsNode, not this row's ResultsNode, which the
			// inner field shadows.
			return MainResultsNodeView.this.node;
		}
					
		public String getName()
		{
			ContractInfo ci = node.getContractInfo();
			return ci.getDisplayName();
		}
			
		/**
		 * Rows cannot be renamed, deleted or saved from here; these calls do nothing.
		 */
		public void setName(String name)
		{}
		
		public void delete() 
		{}

		public void persist() 
		{}
		
		public Root getMetadataObject()
		{
			return null;
		}
		
	}
	
	// class MRNVCloseAction ------------------------------------------
	
	private class MRNVCloseAction extends AbstractAction
	{
		private List selectedIndices;
		private static final long serialVersionUID = 1L;
		
		public MRNVCloseAction(){
			WAdminResource bundle = SMCClient.bundle;
			putValue(NAME, bundle.getString("Plugin.GUI.Menu.CloseResults.txt"));
			selectedIndices = new ArrayList(1);
		}
		
		public void actionPerformed(ActionEvent evt){
			// Must delete from bottom up!
			for (int i=selectedIndices.size()-1; i>=0; i--){
				Integer index = (Integer)selectedIndices.get(i);
				node.remove(index.intValue());
			}
		}
		
		public void setSelectedIndices(ListSelectionModel lsm){
			selectedIndices.clear();
			
			int minIndex = lsm.getMinSelectionIndex();
			// The minimum index is -1 when nothing is selected, so the action is disabled and the
			// list stays empty.
			if (minIndex > -1){
				int maxIndex = lsm.getMaxSelectionIndex();
				for (int i=minIndex; i<=maxIndex; i++){
					// The check skips gaps in a non-contiguous selection and adds indices in
					// ascending order, which the reverse loop in actionPerformed relies on.
					if (lsm.isSelectedIndex(i)){
						selectedIndices.add(new Integer(i));
					}
				}
				setEnabled(true);
			}
			else{
				setEnabled(false);
			}
		}
	}
}
