// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the change of a plug-in's tree, as the console hands it on to the custom view shown.
package com.ralnoro.console.plugins;

import java.util.EventObject;
import java.util.List;

/**
 * A change of a plug-in's navigation tree.
 * @see PluginNavigationInterface#firePluginChange(int, NodeInterface, List)
 */
public class PluginChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final int type;
    private final transient NodeInterface node;
    private final transient List changes;

    /**
     * @param source The plug-in.
     * @param type The kind of change.
     * @param node The node whose children changed, or the node to show.
     * @param changes IntObjPairs of the child index and the child.
     */
    public PluginChangeEvent(Object source, int type, NodeInterface node, List changes)
    {
        super(source);
        this.type = type;
        this.node = node;
        this.changes = changes;
    }

    public int getType()
    {
        return type;
    }

    public NodeInterface getNode()
    {
        return node;
    }

    /**
     * @return IntObjPairs of the child index and the child.
     */
    public List getChanges()
    {
        return changes;
    }
}
