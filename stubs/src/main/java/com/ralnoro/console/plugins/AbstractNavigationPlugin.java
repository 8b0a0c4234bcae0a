// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the base of a navigation plug-in. It keeps what the plug-in tells the console about
// itself and hands the plug-in's tree changes on to the console's listeners.
package com.ralnoro.console.plugins;

import com.ralnoro.console.ConsoleInterface;
import com.ralnoro.workspace.plugins.AboutInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.Icon;

/**
 * A plug-in that adds a navigation tree to the console.
 */
public abstract class AbstractNavigationPlugin implements PluginNavigationInterface
{
    private final ConsoleInterface console;
    private final List<Consumer<PluginChangeEvent>> listeners = new CopyOnWriteArrayList<>();
    private Icon icon;
    private String name;
    private String description;
    private String categoryID;
    private NodeInterface rootNode;

    public AbstractNavigationPlugin(ConsoleInterface console)
    {
        this.console = console;
    }

    public ConsoleInterface getConsole()
    {
        return console;
    }

    public void setIcon(Icon icon)
    {
        this.icon = icon;
    }

    /**
     * @param size The icon's size in pixels; the plug-in has one icon for all sizes.
     */
    public Icon getIcon(int size)
    {
        return icon;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return the id of the console category the plug-in belongs to.
     */
    public String getCategoryID()
    {
        return categoryID;
    }

    public void _setCategoryID(String categoryID)
    {
        this.categoryID = categoryID;
    }

    public NodeInterface getRootNode()
    {
        return rootNode;
    }

    public void setRootNode(NodeInterface rootNode)
    {
        this.rootNode = rootNode;
    }

    /**
     * @return what the console's About box shows of the plug-in, or null if
     * the plug-in has no About box.
     */
    public AboutInterface getAbout()
    {
        return null;
    }

    /**
     * Register the console to be told of the changes of the plug-in's tree.
     */
    public void addPluginChangeListener(Consumer<PluginChangeEvent> listener)
    {
        listeners.add(listener);
    }

    public void firePluginChange(int type, NodeInterface node, List changes)
    {
        PluginChangeEvent event = new PluginChangeEvent(this, type, node, changes);
        for (Consumer<PluginChangeEvent> listener : listeners)
        {
            listener.accept(event);
        }
    }
}
