/*
 * A list view model for a test suite node that always shows exactly one row. The row is built once
 * in the constructor from the node's contract info: display name and icon in column 0, description
 * in column 1. That row is backed by a single TableItem, which forwards name, icon, property tabs
 * and node to the view's node. The run-test action is created on the first getContextMenuActions
 * call, and getDefaultContextMenuAction returns that same instance, so it stays null until the
 * menu has been requested. Running it asks the plugin's main results node to run the node's stored
 * contract.
 */
package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractTableModel;
import com.ralnoro.console.plugins.ElementInterface;
import com.ralnoro.console.plugins.NodeInterface;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.workspace.WAdminResource;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;

public class TestSuiteNodeView extends
    AbstractTableModel
{
// PRIVATE
  //=======

// -> FIELDS
  //==========
  private static final long serialVersionUID = 1L;
  
  private transient TestSuiteNode node;
  private RunTestAction runTestAction;
  private List contextMenuActionList;
  private transient ElementInterface elem;
  /**
   * One row of two labels, filled in the constructor and never rebuilt, so later changes to the
   * contract info are not shown.
   */
  private JLabel   [][] cellLabels;
  
// -> CONSTRUCTORS
  //================

// PUBLIC
  //=======
  public TestSuiteNodeView(TestSuiteNode node)
  {
    super();
    this.node = node;
    // TableItem reads node through the enclosing view, so it relies on node having been assigned
    // on the line above.
    this.elem = new TableItem();
    
    //one row is all that is required
    this.cellLabels = new JLabel[1][this.getColumnCount()];
    
    ContractInfo i = node.getContractInfo();
    
    // Size 16 is requested, but TestSuiteNode returns its one shared icon for every size.
    this.cellLabels[0][0] = 
      new JLabel(i.getDisplayName(), node.getIcon(16), JLabel.LEFT);
    
    this.cellLabels[0][1] =
      new JLabel(i.getDescription());
    
    return;
  }


  /**
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  public int getColumnCount()
  {
    return 2;
  }

  /**
   * @param column
   */
  public String getColumnName(int column)
  {
    WAdminResource msg = SMCClient.bundle;
    
    switch(column)
    {
      case 0:
      {
        return msg.getString("ProviderNodeView.Column.Test.txt");
      }
      case 1:
      {
        return msg.getString("ProviderNodeView.Column.Desc.txt");
      }
    }
    // Any index other than 0 or 1 falls back to the superclass's column name.
    return super.getColumnName(column);
    
  }

  /**
   * @param sel
   */
  public List getContextMenuActions(ListSelectionModel sel)
  {
    if (this.contextMenuActionList == null)
    {
      this.contextMenuActionList = new ArrayList(1);
      this.runTestAction = new RunTestAction();
      this.contextMenuActionList.add(this.runTestAction);
    }
    return this.contextMenuActionList;
  }

  /**
   * @param sel
   */
  public AbstractAction getDefaultContextMenuAction(ListSelectionModel sel)
  {
    // null until the context menu actions have been requested
    return this.runTestAction;
  }

  public NodeInterface getNode()
  {
    return this.node;
  }
  
  public Object getObjectAt(int i)
  {
    // Only row 0 exists, and any other index yields null rather than throwing, unlike getValueAt.
    return (i == 0) ? this.elem : null;
  }

  public int getRowCount()
  {
    return 1;
  }
  
  /**
   * @param sel
   */
  public ElementInterface [] getSelectedObjects(ListSelectionModel sel)
  {
    // An empty selection reports -1; any other selection must include the single row, so the one
    // element is returned.
    int min = sel.getMinSelectionIndex();
    if (min == -1)
    {
      return new ElementInterface[0];
    }
    else
    {
      ElementInterface [] result = new ElementInterface[1];
      result[0] = elem;
      return result;
    }

  }

  /**
   * @param selectionModel
   */
  public List getToolBarActions(ListSelectionModel selectionModel)
  {
    //no tool bar actions
    return null;
  }
  
  public Object getValueAt(int row, int col)
  {
    // Valid only for row 0 and columns 0 and 1; other indices throw
    // ArrayIndexOutOfBoundsException.
    return this.cellLabels[row][col];
  }

// PROTECTED
  //=========

// -> INNER CLASSES
  //================
  
// UTILITY CLASSES
// -------------------------------------------------
  
  class RunTestAction extends AbstractAction
  {

    private static final long serialVersionUID = 1;
    
    public RunTestAction()
    {
      String desc = SMCClient.bundle.getString("Menu.RunTest.txt");
      putValue(NAME, desc);
    }
    
    public void actionPerformed(ActionEvent ae)
    {
      // Casts the node's plugin to SMCClient to reach its main results node.
      SMCClient client = (SMCClient) node.getPlugin();

      ContractInfo info = node.getContractInfo();
      
      MainResultsNode mrn = client.getMainReportNode();
      
      mrn.runStoredContract(info);
    }
    
  }
  
  class TableItem implements ElementInterface
  {
    public TableItem()
    {
      return;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.console.plugins.ElementInterface#getPropertyTabs()
     */
    public List getPropertyTabs()
    {
      // forward the call to the node this view belongs to
      return TestSuiteNodeView.this.node.getPropertyTabs();
    }

    public javax.swing.Icon getIcon(int size)
    {
      return TestSuiteNodeView.this.node.getIcon(size);
    }

    /**
     * @return NodeInterface
     */
    public NodeInterface getNode()
    {
      return TestSuiteNodeView.this.node;
    }

    public String getName()
    {
      //return the nodes name from here
      return TestSuiteNodeView.this.node.getName();
    }

    /**
     * @param newName
     */
    public void setName(String newName)
    {
      //renaming is not supported
      return;
    }

    public void delete()
    {
      //empty
    }

    public void persist()
    {
      //empty
    }

    /**
     * No metadata object backs this table item.
     */
    public Root getMetadataObject()
    {
      return null;
    }

    
  }
}
