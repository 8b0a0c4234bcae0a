package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractNode;
import com.ralnoro.console.plugins.PluginNavigationInterface;
import com.ralnoro.console.plugins.TableModelInterface;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WAdminResource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * TestSuiteNode encapsulates a test (individualized by the name parameter)
 * and can be used to honor the contract that it represents.  To actually
 * honor the contract, a run test action is supplied
 * from the right click context menu in the GUI
 * 
 *
 */

public class TestSuiteNode extends AbstractNode
{
    private ContractInfo info;
    
    private List actionList;
    
    private TestSuiteNodeView view;
    
    // Testing icon
    private static Icon icon;

    // cached properties table
    private JTable cachedTable;

    private static final WAdminResource msg = SMCClient.bundle;
    
    public TestSuiteNode(PluginNavigationInterface plugin, ContractInfo info)
    {

        super(plugin);

        this.info = info;
        
        setName(info.getDisplayName());

        // One list is built per node and returned to every caller of getContextMenuActions().
        actionList = new ArrayList(1);
        actionList.add(new RunTestAction());

        // the icon is shared by all instances and loaded only once
        synchronized (TestSuiteNode.class)
        {
            if (icon == null) {
                
                String imageFileName = msg.getString("Plugin.GUI.Icon.Test.image");
                ClassLoader cl = this.getClass().getClassLoader();
                String resource = 
                    SMCClient.TESTING_IMAGE_ROOT + imageFileName;
                // The path is the image root plus the bundle's file name, e.g. "t.gif" becomes
                // "com/ralnoro/dpro/reporting/testing/images/t.gif". getResource returns null when
                // no such resource exists.
                URL url = cl.getResource(resource);
                icon = new ImageIcon(url);
            }
        }
        
    }
    
    public List getContextMenuActions()
    {
        return actionList;
    }
    
    public ContractInfo getContractInfo()
    {
        return info;
    }
    
    public Icon getIcon(int size)
    {
        // the same icon is returned for every size
        return icon;
    }

    /**
     * returns the TableModelInterface for this node's list view, created on
     *  first use.
     */
    public TableModelInterface getListViewData()
    {
        // Created on first use, so every later call returns the same view.
        if (view == null)
        {
            view = new TestSuiteNodeView(this);
        }
        return view;
    }
    
    /**
     *  returns a single properties tab showing the name, description,
     *   provider and contract file of this test
     */
    public List getPropertyTabs()
    {
        // The list and the tab are new on each call, but the JTable is cached. Its four rows hold
        // the name, description, provider and file path as they were on the first call.
        List tabList = new ArrayList(1);
        
        if (cachedTable == null)
        {
            // create a model for the table here, making the cells non-editable.
            DefaultTableModel model = new SMCClientTableModel();
            
            Vector columns = new Vector(2);
            columns.add(msg.getString("TestSuiteNode.Properties.FieldName.txt"));
            columns.add(msg.getString("TestSuiteNode.Properties.Value.txt"));
            model.setColumnIdentifiers(columns);
            
            Vector n = new Vector(2);
            n.add(msg.getString("TestSuiteNode.Properties.Name.txt"));
            n.add(this.getName());
            model.addRow(n);
            
            n = new Vector(2);
            n.add(msg.getString("TestSuiteNode.Properties.Desc.txt"));
            n.add(info.getDescription());
            model.addRow(n);
            
            n = new Vector(2);
            n.add(msg.getString("TestSuiteNode.Properties.Provider.txt"));
            n.add(info.getProvider());
            model.addRow(n);
            
            n = new Vector(2);
            n.add(msg.getString("TestSuiteNode.Properties.Contract.txt"));
            n.add(info.getFileFullPath());
            model.addRow(n);
            
            cachedTable = new JTable(model);
        }
        
        // A Swing component has only one parent, so wrapping the cached table in a new scroll pane
        // takes it out of any earlier tab.
        TestSuitePropertiesTab tab = new TestSuitePropertiesTab(cachedTable);
        
        tabList.add(tab);
        return tabList;
        
    }
    
    public List getToolBarActions(){
        return null;
    }

    public void refresh()
    {
    }
    
    class RunTestAction extends AbstractAction
    {

        private static final long serialVersionUID = 1;

        public RunTestAction()
        {
            String desc = msg.getString("Menu.RunTest.txt");
            putValue(NAME, desc);
        }
        
        public void actionPerformed(ActionEvent ae)
        {

            SMCClient client = (SMCClient) getPlugin();
            MainResultsNode mrn = client.getMainReportNode();
            // The contract is run through the results node, which is child 0 of the plugin's root
            // node.
            mrn.runStoredContract(info);
        }
    }

    private class TestSuitePropertiesTab extends WAPropertyTab
    {
        public TestSuitePropertiesTab(JTable table)
        {
            // Get resource bundle
            WAdminResource msg = SMCClient.bundle;
            
            this.setName(msg.getString("TestSuiteNode.Properties.Properties.txt")); 
            
            // Set help topic
            this.setHelpProduct("smcclient");
            this.setHelpTopic("dpro_prop");
            
            this.setLayout(new BorderLayout());
            this.add(new JScrollPane(table));
        }
    }

}
