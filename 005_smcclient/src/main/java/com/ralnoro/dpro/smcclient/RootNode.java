/*
 * Root tree node of the plugin: the constructor puts a MainResultsNode first, and addProviderNode
 * appends ProviderNodes after it. Its context menu runs all test suites on each provider. refresh
 * reloads providers through the SMCClient and redraws the list view if one exists.
 */
package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractNode;
import com.ralnoro.console.plugins.PluginNavigationInterface;
import com.ralnoro.console.plugins.TableModelInterface;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.Workspace;

import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class RootNode
extends AbstractNode
{
  /**
   * Index 0 holds the main results node; provider nodes follow from index 1.
   */
  private Vector childNodes = new Vector(3);
  private RootNodeView view;
  private List contextMenuActions;
  
  public RootNode(com.ralnoro.console.plugins.PluginNavigationInterface iface,String stuff)
  {
    super(iface,stuff);
    childNodes.add(new MainResultsNode(iface, this));
  }
  
  public void addProviderNode(String providerName)
  {
    ProviderNode child = new ProviderNode(getPlugin(), providerName);
    childNodes.add(child);
  }
  
  public Enumeration children() {
    return childNodes.elements();
  }
  
  public boolean getAllowsChildren() {
    return true;
  }
  
  public javax.swing.tree.TreeNode getChildAt(int index) {
    return (TreeNode)childNodes.get(index);
  }
  
  public int getChildCount() {
    return childNodes.size();
  }
  public java.util.List getContextMenuActions()
  {
    if (contextMenuActions == null)
    {
      contextMenuActions = new ArrayList(1);
      contextMenuActions.add(new RunAllOnAllServersAction());
    }
    return contextMenuActions;
  }
  
  public Icon getIcon(int size)
  {
    return getPlugin().getIcon(size);
  }

  /**
   * The view is created and filled on first request and reused afterwards.
   */
  public TableModelInterface getListViewData()
  {
    if (view == null)
    {
      view = new RootNodeView(this);
      view.refreshView();
    }
    return view;
  }
  public List getToolBarActions()
  {
    return null;
  }
  
  /**
   * An MdException is ignored and leaves the view unchanged; a RemoteException goes to the
   * workspace handler.
   */
  public void refresh() {
    SMCClient client = (SMCClient)getPlugin();
    try
    {
      client.loadRegisteredProviders();
      if (view != null)
        view.refreshView();
    }
    catch(MdException me)
    {
    }
    catch(RemoteException re)
    {
      com.ralnoro.workspace.Workspace.handleRemoteException(re);
    }
  }
  
  public void remove(int index) {
    childNodes.remove(index);
  }
  
  public void remove(MutableTreeNode node) {
    childNodes.remove(node);
  }
  
  public void removeAllProviderNodes() {
    // Reads index 1 every time because each removal shifts the next child into that slot. The loop
    // runs childCount - 1 times; for example, three children give two passes, which removes both
    // providers.
    for (int childCount = getChildCount(), i = 1; i < childCount; i++)
    {
      TreeNode child = getChildAt(1);
      if (child instanceof ProviderNode)
      {
        remove((ProviderNode)child);
      }
    }
  }
  
  private class RunAllOnAllServersAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    public RunAllOnAllServersAction()
    {
      String name = SMCClient.bundle.getString("Action.RunAllOnAllServers.txt");
      putValue(Action.NAME, name);
    }
    public void actionPerformed(ActionEvent e)
    {
      // Starts at 1 to skip the main results node and casts each later child to ProviderNode.
      for(int i = 1; i < getChildCount(); i++)
      {
        ProviderNode providerNode = (ProviderNode)getChildAt(i);
        providerNode.runAllTestSuites();
      }
    }
  }
}
