// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the console itself, cut down to the host's part for one navigation plug-in. main() makes the
// plug-in (class dpro.stub.plugin, default com.ralnoro.dpro.smcclient.SMCClient, loaded by name
// from the class path) with this console, shows its tree and, for the selected node, its custom
// view or else its list view, offers the context-menu actions of the nodes and rows and their
// property tabs (Properties), shows the plug-in's About box (Help menu), sends the
// plug-in event 0 (connected) and, when the window closes, event 9 before it exits.
// The metadata server is the one of Workspace.getMdFactory(), at dpro.stub.metadata.host
// (default localhost) and dpro.stub.metadata.port (default 8561).
package com.ralnoro.console.visuals;

import com.ralnoro.console.ConsoleChangeEvent;
import com.ralnoro.console.ConsoleChangeListener;
import com.ralnoro.console.ConsoleInterface;
import com.ralnoro.console.plugins.AbstractNavigationPlugin;
import com.ralnoro.console.plugins.CustomViewInterface;
import com.ralnoro.console.plugins.ElementInterface;
import com.ralnoro.console.plugins.IntObjPair;
import com.ralnoro.console.plugins.NodeInterface;
import com.ralnoro.console.plugins.PluginChangeEvent;
import com.ralnoro.console.plugins.TableModelInterface;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.plugins.AboutInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The console: a window with the plug-in's navigation tree on the left and the
 * selected node's view on the right.
 */
public class MainConsole implements ConsoleInterface
{
    /** The system property that names the plug-in class. */
    public static final String PROP_PLUGIN = "dpro.stub.plugin";
    /** The system property that names the metadata server's host. */
    public static final String PROP_METADATA_HOST = "dpro.stub.metadata.host";
    /** The system property that names the metadata server's port. */
    public static final String PROP_METADATA_PORT = "dpro.stub.metadata.port";

    private static final String DEFAULT_PLUGIN = "com.ralnoro.dpro.smcclient.SMCClient";

    // console events
    private static final int EVENT_CONNECTED = 0;
    private static final int EVENT_EXITING = 9;

    // plug-in changes
    private static final int CHANGE_REMOVED = 0;
    private static final int CHANGE_INSERTED = 1;
    private static final int CHANGE_STRUCTURE = 3;
    private static final int CHANGE_SHOW = 4;

    private final List listeners = new CopyOnWriteArrayList();
    private CMetadata defaultRepository;

    private AbstractNavigationPlugin plugin;
    private DefaultTreeModel treeModel;
    private JTree tree;
    private JPanel viewPanel;
    private CustomViewInterface shownCustomView;

    public void addConsoleListener(ConsoleChangeListener listener)
    {
        listeners.add(listener);
    }

    public CMetadata getDefaultRepository()
    {
        return defaultRepository;
    }

    public String getServerName()
    {
        return System.getProperty(PROP_METADATA_HOST, "localhost");
    }

    public int getServerPort()
    {
        return Integer.getInteger(PROP_METADATA_PORT, 8561).intValue();
    }

    /**
     * @return null: this console loads its plug-in from the class path, not from
     * a plug-ins directory.
     */
    public String getPluginsDir()
    {
        return null;
    }

    private void fireConsoleChange(int eventType)
    {
        ConsoleChangeEvent event = new ConsoleChangeEvent(this, eventType);
        for (int i = 0; i < listeners.size(); i++)
        {
            ((ConsoleChangeListener) listeners.get(i)).consoleChange(event);
        }
    }

    /**
     * Start the console with its plug-in.
     */
    public static void main(String[] args)
    {
        final String pluginClass = System.getProperty(PROP_PLUGIN, DEFAULT_PLUGIN);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    new MainConsole().start(pluginClass);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }

    private void start(String pluginClass) throws Exception
    {
        Class cls = Class.forName(pluginClass);
        plugin = (AbstractNavigationPlugin) cls.getConstructor(ConsoleInterface.class).newInstance(this);

        // The plug-in's root goes below a node of the plug-in's category, which
        // becomes its parent: the plug-in reports changes only once it has one.
        DefaultMutableTreeNode category = new DefaultMutableTreeNode(plugin.getCategoryID());
        category.add(plugin.getRootNode());
        treeModel = new DefaultTreeModel(category);
        plugin.addPluginChangeListener(this::pluginChange);

        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new NodeRenderer());
        tree.addTreeSelectionListener(e -> showSelectedNode());
        tree.addMouseListener(new TreePopupListener());

        viewPanel = new JPanel(new BorderLayout());
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(tree), viewPanel);
        split.setDividerLocation(280);

        final Workspace frame = Workspace.getWorkspace();
        frame.setTitle(plugin.getName() + " - " + plugin.getDescription());
        frame.getContentPane().add(split);
        final AboutInterface about = plugin.getAbout();
        if (about != null)
        {
            JMenu help = new JMenu("Help");
            JMenuItem aboutItem = new JMenuItem("About " + plugin.getName());
            aboutItem.addActionListener(e -> showAbout(about));
            help.add(aboutItem);
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(help);
            frame.setJMenuBar(menuBar);
        }
        frame.setSize(new Dimension(1000, 650));
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                fireConsoleChange(EVENT_EXITING);
                frame.dispose();
                System.exit(0);
            }
        });
        frame.setVisible(true);

        connect();
        tree.setSelectionRow(0);
    }

    /**
     * Connect to the metadata server: take its first repository as the default
     * one and tell the plug-in. The window does so when it opens; a console used
     * without a window (headless) calls it itself.
     */
    public void connect()
    {
        List repositories = Workspace.getMdFactory().getOMIUtil().getRepositories();
        defaultRepository = repositories.isEmpty() ? null : (CMetadata) repositories.get(0);
        fireConsoleChange(EVENT_CONNECTED);
    }

    /**
     * Show a change of the plug-in's tree, on the event thread.
     */
    private void pluginChange(final PluginChangeEvent event)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> pluginChange(event));
            return;
        }

        NodeInterface node = event.getNode();
        List changes = event.getChanges();
        int[] indices = new int[changes == null ? 0 : changes.size()];
        Object[] children = new Object[indices.length];
        for (int i = 0; i < indices.length; i++)
        {
            IntObjPair pair = (IntObjPair) changes.get(i);
            indices[i] = pair.getIndex();
            children[i] = pair.getObject();
        }

        switch (event.getType())
        {
          case CHANGE_REMOVED:
            treeModel.nodesWereRemoved(node, indices, children);
            break;
          case CHANGE_INSERTED:
            treeModel.nodesWereInserted(node, indices);
            break;
          case CHANGE_STRUCTURE:
            treeModel.nodeStructureChanged(node);
            break;
          case CHANGE_SHOW:
            TreePath path = getPath(node);
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
            break;
          default:
            break;
        }

        if (shownCustomView != null)
        {
            shownCustomView.pluginChange(event);
        }
        showSelectedNode();
    }

    private TreePath getPath(TreeNode node)
    {
        List path = new ArrayList();
        for (TreeNode n = node; n != null; n = n.getParent())
        {
            path.add(0, n);
        }
        return new TreePath(path.toArray());
    }

    /**
     * Show the selected node's custom view, or else its list view.
     */
    private void showSelectedNode()
    {
        viewPanel.removeAll();
        shownCustomView = null;

        TreePath path = tree.getSelectionPath();
        Object selected = path == null ? null : path.getLastPathComponent();
        if (selected instanceof NodeInterface)
        {
            NodeInterface node = (NodeInterface) selected;
            CustomViewInterface customView = node.getCustomView();
            if (customView != null)
            {
                shownCustomView = customView;
                viewPanel.add(customView.getComponent(), BorderLayout.CENTER);
            }
            else
            {
                TableModelInterface model = node.getListViewData();
                if (model != null)
                {
                    viewPanel.add(new JScrollPane(createListView(model)), BorderLayout.CENTER);
                }
            }
        }
        viewPanel.revalidate();
        viewPanel.repaint();
    }

    private JTable createListView(final TableModelInterface model)
    {
        final JTable table = new JTable(model);
        table.setDefaultRenderer(Object.class, new LabelCellRenderer());
        table.setRowHeight(20);
        table.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                maybePopup(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                maybePopup(e);
            }

            public void mouseClicked(MouseEvent e)
            {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
                {
                    // the row actions are asked first, for the selection, as the
                    // default action is one of them
                    model.getContextMenuActions(table.getSelectionModel());
                    Action action = model.getDefaultContextMenuAction(table.getSelectionModel());
                    if (action != null && action.isEnabled())
                    {
                        action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED,
                                (String) action.getValue(Action.NAME)));
                    }
                }
            }

            private void maybePopup(MouseEvent e)
            {
                if (!e.isPopupTrigger())
                {
                    return;
                }
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0 && !table.isRowSelected(row))
                {
                    table.setRowSelectionInterval(row, row);
                }
                ListSelectionModel lsm = table.getSelectionModel();
                ElementInterface[] selected = model.getSelectedObjects(lsm);
                ElementInterface element = selected != null && selected.length == 1 ? selected[0] : null;
                showPopup(model.getContextMenuActions(lsm),
                        element == null ? null : element.getPropertyTabs(),
                        element == null ? null : element.getName(), table, e);
            }
        });
        return table;
    }

    /**
     * Offer the actions and, if there are property tabs, Properties.
     */
    private void showPopup(List actions, final List propertyTabs, final String name,
            Component invoker, MouseEvent e)
    {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; actions != null && i < actions.size(); i++)
        {
            Action action = (Action) actions.get(i);
            if (action != null)
            {
                menu.add(action);
            }
        }
        if (propertyTabs != null && !propertyTabs.isEmpty())
        {
            if (menu.getComponentCount() > 0)
            {
                menu.addSeparator();
            }
            JMenuItem properties = new JMenuItem("Properties");
            properties.addActionListener(a -> showProperties(name, propertyTabs));
            menu.add(properties);
        }
        if (menu.getComponentCount() > 0)
        {
            menu.show(invoker, e.getX(), e.getY());
        }
    }

    /**
     * Offers the context menu of the node under the mouse.
     */
    private class TreePopupListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            maybePopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            maybePopup(e);
        }

        private void maybePopup(MouseEvent e)
        {
            if (!e.isPopupTrigger())
            {
                return;
            }
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if (path == null || !(path.getLastPathComponent() instanceof NodeInterface))
            {
                return;
            }
            tree.setSelectionPath(path);
            NodeInterface node = (NodeInterface) path.getLastPathComponent();
            showPopup(node.getContextMenuActions(), node.getPropertyTabs(), node.getName(), tree, e);
        }
    }

    /**
     * Show property tabs, each titled with its name, in a dialog.
     */
    private void showProperties(String name, List propertyTabs)
    {
        final JDialog dialog = new JDialog(Workspace.getWorkspace(), name + " Properties", true);
        JTabbedPane tabs = new JTabbedPane();
        for (int i = 0; i < propertyTabs.size(); i++)
        {
            Component tab = (Component) propertyTabs.get(i);
            tabs.addTab(tab.getName(), tab);
        }
        JButton close = new JButton(UIManager.getString("OptionPane.okButtonText"));
        close.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(Workspace.getWorkspace());
        dialog.setVisible(true);
    }

    /**
     * Show the plug-in's About box.
     */
    private void showAbout(AboutInterface about)
    {
        List lines = new ArrayList();
        lines.add(about.getFormalName());
        lines.add("Version " + about.getVersion());
        lines.add(about.getDescription());
        Vector additional = about.getAdditionalInfo();
        if (additional != null)
        {
            lines.addAll(additional);
        }
        lines.add(about.getCopyright());
        JOptionPane.showMessageDialog(Workspace.getWorkspace(), lines.toArray(),
                "About " + about.getFormalName(), JOptionPane.INFORMATION_MESSAGE, about.getImage());
    }

    /**
     * Draws a node with its name and 16-pixel icon.
     */
    private static class NodeRenderer extends DefaultTreeCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (value instanceof NodeInterface)
            {
                NodeInterface node = (NodeInterface) value;
                setText(node.getName());
                if (node.getIcon(16) != null)
                {
                    setIcon(node.getIcon(16));
                }
            }
            return this;
        }
    }

    /**
     * The cells of a list view are JLabels: draws the label itself.
     */
    private static class LabelCellRenderer implements TableCellRenderer
    {
        private final DefaultTableCellRenderer other = new DefaultTableCellRenderer();

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (!(value instanceof JLabel))
            {
                return other.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            JLabel label = (JLabel) value;
            label.setOpaque(true);
            label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            return label;
        }
    }
}
