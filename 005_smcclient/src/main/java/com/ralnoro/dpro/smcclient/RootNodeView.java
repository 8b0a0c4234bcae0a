package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractTableModel;
import com.ralnoro.console.plugins.ElementInterface;
import com.ralnoro.console.plugins.NodeInterface;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.workspace.WAdminResource;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;

/**
 * Table model for the root node's list view, with one row per child node and two columns (name,
 * description). There are no rows or cells until refreshView() has run.
 */
public class RootNodeView extends AbstractTableModel
{
// PRIVATE
  //=========

// -> FIELDS
  //=========

  private transient RootNode           node;
  /**
   * elems and cellLabels are rebuilt together in refreshView(), so row i of one always matches row
   * i of the other.
   */
  private List                         elems;
  private JLabel        [][]           cellLabels;
  private List                         contextMenuActions;

  private static final long serialVersionUID = 1;

// -> CONSTRUCTORS
  //================

// PUBLIC
  //=======
  /**
   * Create a view with information in root. The view is in an uninitialized state 
   * and must be refreshed with <code>refreshView()</code> before it is useful.
   * 
   * @param root model of Listview
   */
  public RootNodeView(RootNode root)
  {
    super();
    this.node = root;
    this.elems = new ArrayList();
    return;
  }


// PUBLIC
  //=======
  // -> INTERFACE METHODS
  //---------------------

  /**
   * Get column count of this table
   * 
   * @return 2
   */
  public int getColumnCount()
  {
    return 2;
  }

  /**
   * Get the name of columnIndex
   * 
   * @param columnIndex
   * @return
   */
  public String getColumnName(int columnIndex)
  {
    //Get resource bundle
    WAdminResource msg = SMCClient.bundle;    
    switch (columnIndex)
    {
      case 0: return msg.getString("RootNodeTableModel.Column.Name.txt");
      case 1: return msg.getString("RootNodeTableModel.Column.Desc.txt");
      default:  return super.getColumnName(columnIndex);
    }
  } // getColumnName()

  /**
   * Get Context Menu Actions
   * 
   * @param sel ListSelection Model
   * @return collection of actions
   */
  public List getContextMenuActions(ListSelectionModel sel)
  {
    // Created once and then reused, so every call returns the same empty list instance.
    if (contextMenuActions == null)
    {
      //No context menu actions are defined; an empty list is returned.
      this.contextMenuActions = new  ArrayList(0);
    }
    
    return contextMenuActions;
  } // getContextMenuActions()

  /**
   * getDefaultContextMenuAction in case user dbl-clicks on a row.
   * Some implementations provide a default action whose behavior depends on the
   * context. <br>
   * <code> getDefaultContextMenuAction() </code> returns null, since there
   * are no such cases defined for the RootNodeView.
   * 
   * @param sel represents selection model
   * @return null
   */
  public AbstractAction getDefaultContextMenuAction(ListSelectionModel sel)
  {
    return null;
  } // getDefaultContextMenuAction()

  /**
   * @return NodeInterface
   */
  public NodeInterface getNode()
  {
    return this.node;
  } // getNode()

  /**
   * @param row
   * @see com.ralnoro.console.plugins.TableModelInterface#getObjectAt(int)
   */
  public Object getObjectAt(int row)
  {
    // row must lie in 0..getRowCount()-1. elems only ever holds RootNodeViewTableItem objects, so
    // the cast holds.
    return (ElementInterface) this.elems.get(row);
  } // getObjectAt()

  /**
   * @see javax.swing.table.TableModel#getRowCount()
   */
  public int getRowCount()
  {
    return this.elems.size();
  } // getRowCount()

  /**
   * @param sel ListSelectionModel
   */
  public ElementInterface [] getSelectedObjects(ListSelectionModel sel)
  {
    List selection = new ArrayList();
    
    // Every row is tested, so the result is in row order. An empty selection yields an empty
    // array.
    for (int i = 0; i < this.elems.size(); i++)
    {
      if(sel.isSelectedIndex(i))
      {
        selection.add((ElementInterface) elems.get(i));
      }
    }
    ElementInterface [] selectionArray = new ElementInterface[selection.size()];

    return (ElementInterface[]) selection.toArray(selectionArray);
  } // getSelectedObjects()

  /**
   * getToolBarActions()
   */
  public List getToolBarActions(ListSelectionModel list)
  {
    return null;
  } // getToolBarActions()

  /**
   * utility method to return value of cell.
   */
  public Object getValueAt(int row, int col)
  {
    // cellLabels stays null until refreshView() has run, so calling this earlier throws
    // NullPointerException.
    return this.cellLabels[row][col];
  } // getValueAt()

  /**
   * refreshView 
   *  
   */
  public void refreshView()
  {
    //  Construct cellLabels[row][col], one row per child node
    WAdminResource msg = SMCClient.bundle;

    // Clearing first stops repeated refreshes from piling up rows. rowCount is read once, so both
    // structures get the same size.
    this.elems.clear();    
    //get number of children 
    int rowCount = node.getChildCount();
    // The array is sized from getColumnCount(), so any new column must also be filled in the loop
    // below.
    cellLabels = new JLabel[rowCount][this.getColumnCount()];
    for(int i = 0; i < rowCount; i++)
    {
      NodeInterface child = (NodeInterface) this.node.getChildAt(i);
      elems.add(new RootNodeViewTableItem(child));
      cellLabels[i][0] = new JLabel(child.getName(),child.getIcon(16),JLabel.LEFT);
      // Children that are neither provider nor results nodes keep an empty description.
      String desc = "";
      if(child instanceof ProviderNode)
      {
        desc = msg.getString("RootNodeTableModel.Desc.Server.txt");
      }
      else if(child instanceof MainResultsNode)
      {
        desc = msg.getString("RootNodeTableModel.Desc.Results.txt");
      }
      cellLabels[i][1] = new JLabel(desc);
    }

  } // end refreshView()

  //Inner Class
  class RootNodeViewTableItem implements ElementInterface
  {
    /**
     * This field shadows the outer field. It holds the wrapped child, while getNode() returns the
     * view's root node.
     */
    private NodeInterface node;
    
    public RootNodeViewTableItem(NodeInterface node)
    {
      this.node = node;
    }
    public List getPropertyTabs()
    {
      // Only provider rows have property tabs. Every other row returns null.
      if(!(node instanceof ProviderNode))
      { 
        return null;
      }
      else
      {
        ProviderNode pNode = (ProviderNode) node;
        return pNode.getPropertyTabs();
      }
    }

    public javax.swing.Icon getIcon(int size)
    {
      return node.getIcon(size);
    }

    public NodeInterface getNode()
    {
      return RootNodeView.this.node;     
    }

    public String getName()
    {
      return node.getName();
    }

    /**
     * setName, delete and persist do nothing, so rows cannot be renamed, deleted or persisted from
     * this view.
     */
    public void setName(String name)
    {
    }

    public void delete()
    {
    }

    public void persist()
    {
    }

    public Root getMetadataObject()
    {
      // No metadata object backs this table item.
      return null;
    }
    
  }

}
