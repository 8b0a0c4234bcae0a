// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// what the nodes of a navigation plug-in see of their plug-in.
package com.ralnoro.console.plugins;

import java.util.List;

import javax.swing.Icon;

/**
 * A plug-in that adds a navigation tree to the console.
 */
public interface PluginNavigationInterface
{
    /**
     * @return the top node of the plug-in's tree.
     */
    NodeInterface getRootNode();

    /**
     * @param size The icon's size in pixels (16 or 32).
     * @return the plug-in's icon.
     */
    Icon getIcon(int size);

    /**
     * Tell the console that the plug-in's tree changed.
     * @param type 0 = children removed, 1 = children inserted,
     * 3 = the structure below node changed, 4 = show node.
     * @param node The node whose children changed (the node to show for 4).
     * @param changes IntObjPairs of the child index and the child.
     */
    void firePluginChange(int type, NodeInterface node, List changes);
}
