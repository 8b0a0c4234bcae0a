// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// a node of a plug-in's navigation tree, with what the console asks of it.
package com.ralnoro.console.plugins;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;

/**
 * A node in the console's navigation tree.
 */
public interface NodeInterface extends MutableTreeNode
{
    String getName();

    /**
     * @param size The icon's size in pixels (16 or 32).
     */
    Icon getIcon(int size);

    /**
     * @return the javax.swing.Actions of the node's context menu, or null.
     */
    List getContextMenuActions();

    /**
     * @return the javax.swing.Actions of the node's tool bar, or null.
     */
    List getToolBarActions();

    /**
     * @return the table shown for the node when it has no custom view, or null.
     */
    TableModelInterface getListViewData();

    /**
     * @return the view shown for the node instead of its list view, or null.
     */
    CustomViewInterface getCustomView();

    /**
     * @return the node's property tabs (WAPropertyTabs), or null.
     */
    List getPropertyTabs();

    /**
     * Reread the node's data.
     */
    void refresh();
}
