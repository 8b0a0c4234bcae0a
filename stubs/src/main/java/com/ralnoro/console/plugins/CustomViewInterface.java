// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// a view a node shows in place of its list view.
package com.ralnoro.console.plugins;

import java.awt.Component;
import java.util.List;

/**
 * A node's own view.
 */
public interface CustomViewInterface
{
    /**
     * @return the component the console shows for the node.
     */
    Component getComponent();

    /**
     * @return the javax.swing.Actions of the view's context menu, or null.
     */
    List getContextMenuActions();

    /**
     * @return the javax.swing.Actions of the view's tool bar, or null.
     */
    List getToolBarActions();

    NodeInterface getNode();

    /**
     * Told of the changes of the plug-in's tree while the view is shown.
     */
    void pluginChange(PluginChangeEvent pce);
}
