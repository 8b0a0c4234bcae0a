// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the table the console shows as a node's list view, with the actions on its rows.
package com.ralnoro.console.plugins;

import java.util.List;

import javax.swing.Action;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * The list view of a node: one row per element.
 */
public interface TableModelInterface extends TableModel
{
    /**
     * @param sel The table's selection.
     * @return the javax.swing.Actions of the context menu for the selected rows, or null.
     */
    List getContextMenuActions(ListSelectionModel sel);

    /**
     * @param sel The table's selection.
     * @return the action run when a row is double-clicked, or null.
     */
    Action getDefaultContextMenuAction(ListSelectionModel sel);

    /**
     * @return the node whose list view this is.
     */
    NodeInterface getNode();

    /**
     * @return the element (an ElementInterface) shown in the row.
     */
    Object getObjectAt(int row);

    ElementInterface[] getSelectedObjects(ListSelectionModel sel);

    /**
     * @param sel The table's selection.
     * @return the javax.swing.Actions of the tool bar, or null.
     */
    List getToolBarActions(ListSelectionModel sel);
}
