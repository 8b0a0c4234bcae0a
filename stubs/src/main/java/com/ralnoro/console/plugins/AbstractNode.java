// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the base of a plug-in's tree nodes. Its tree methods suit a node without children;
// a node with children overrides them.
package com.ralnoro.console.plugins;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node of a plug-in's navigation tree.
 */
public abstract class AbstractNode implements NodeInterface
{
    private final PluginNavigationInterface plugin;
    private String name;
    private MutableTreeNode parent;

    public AbstractNode(PluginNavigationInterface plugin)
    {
        this(plugin, null);
    }

    public AbstractNode(PluginNavigationInterface plugin, String name)
    {
        this.plugin = plugin;
        this.name = name;
    }

    public PluginNavigationInterface getPlugin()
    {
        return plugin;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public abstract Icon getIcon(int size);

    public abstract List getContextMenuActions();

    public abstract List getToolBarActions();

    public abstract TableModelInterface getListViewData();

    public abstract void refresh();

    /**
     * @return null: the node has no custom view.
     */
    public CustomViewInterface getCustomView()
    {
        return null;
    }

    /**
     * @return null: the node has no property tabs.
     */
    public List getPropertyTabs()
    {
        return null;
    }

    // -> TreeNode / MutableTreeNode

    public TreeNode getParent()
    {
        return parent;
    }

    public void setParent(MutableTreeNode newParent)
    {
        parent = newParent;
    }

    public Enumeration children()
    {
        return Collections.emptyEnumeration();
    }

    public boolean getAllowsChildren()
    {
        return false;
    }

    public TreeNode getChildAt(int childIndex)
    {
        throw new ArrayIndexOutOfBoundsException("node has no child at " + childIndex);
    }

    public int getChildCount()
    {
        return 0;
    }

    public int getIndex(TreeNode node)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            if (getChildAt(i) == node)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * A node is a leaf when it cannot have children, so that the tree need
     * not count the children (which may need a remote call) to draw it.
     */
    public boolean isLeaf()
    {
        return !getAllowsChildren();
    }

    public void insert(MutableTreeNode child, int index)
    {
        throw new IllegalStateException("node does not allow children");
    }

    public void remove(int index)
    {
        throw new ArrayIndexOutOfBoundsException("node has no child at " + index);
    }

    public void remove(MutableTreeNode node)
    {
        throw new IllegalArgumentException("argument is not a child");
    }

    public void removeFromParent()
    {
        if (parent != null)
        {
            parent.remove(this);
            parent = null;
        }
    }

    /**
     * The node's user object is its name.
     */
    public void setUserObject(Object object)
    {
        setName(String.valueOf(object));
    }

    public String toString()
    {
        return name;
    }
}
