package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.ConsoleChangeEvent;
import com.ralnoro.console.ConsoleChangeListener;
import com.ralnoro.console.ConsoleInterface;
import com.ralnoro.console.plugins.AbstractNavigationPlugin;
import com.ralnoro.console.plugins.IntObjPair;
import com.ralnoro.console.plugins.NodeInterface;
import com.ralnoro.console.visuals.MainConsole;
import com.ralnoro.dpro.common.MetadataServerConnection;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.controller.Controller;
import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.controller.HonorContractParms;
import com.ralnoro.dpro.dummyclient.DummyClient;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.plugins.AboutInterface;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/**
 * SMCClient is the plugin that is loaded by the SAS Management Console.  It is 
 * intended to be used to drive the execution of DPRO server(s) and report upon the results.
 * There are contracts that describe tests that the client can honor through the
 * execution of statements defined in the contract on the server side.
 * @see DummyClient
 * 
 *
 */

public class SMCClient extends AbstractNavigationPlugin
    implements ConsoleChangeListener

{

    // -> FIELDS
    // =========
    /**
     * Resource bundle containing the error messages to be available in
     * localization
     */
    protected static final WAdminResource bundle = new WAdminResource(
            SMCClient.class);
    
    private DummyClient client;
    
    private Logger logger;

    private MessageQueueListenerThread queueThread;

    private AboutInterface aboutDialogInfo;

    /**
     * Resolved against the console install directory, and only when PROP_CLIENT_INSTALL_DIR is not
     * set.
     */
    private static final String DPRO_CLIENT_RELATIVE_PATH = "../../SASDeploymentTesterClient/2.2"; 

    private static final String LOGGER_NAME = "com.ralnoro.dpro.smcclient.SMCClientLogger";

    private static final String PROP_CLIENT_INSTALL_DIR = "sas.dtclient.install.dir";

    public static final String TESTING_IMAGE_ROOT = "com/ralnoro/dpro/reporting/testing/images/";

    private static final String APP_DATA_SUBDIR = "SASDeploymentTesterSASMCPlugin/2.2";


    /**
     * Set to a value true if debugging message is needed on STDERR.
     * @see SMCClient#debugPrint(String)
     */
    private static final String PROP_DEBUG = "com.ralnoro.dpro.smcclient.debug";

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean DEBUG = Boolean.getBoolean(PROP_DEBUG);

    // -> CONSTRUCTORS
    // ================
    public SMCClient(ConsoleInterface console)
    {
        super(console);
        debugPrint("Constructor: entering");
        console.addConsoleListener(this);
        
        ImageIcon pluginIcon = bundle
                .getImageIcon("Plugin.Icon.image");
        this.setIcon(pluginIcon);
        
        String dproClientInstallDir = getDPROClientInstallDir();
        // Set the name of the plug-in
        this.setName(bundle.getString("Plugin.Name.txt"));

        // Set the description of the plug-in
        this.setDescription(bundle.getString("Plugin.Description.txt")); 

        // Set the plug-in's category ID (used for branding)
        this._setCategoryID("Application");

        // Order matters here. The root node must exist before child 0 (the results node) can be
        // read, and the client must be assigned before the queue thread starts, because that
        // thread calls getController() and client.delegateMessage().
        RootNode node = new RootNode(this, this.getName());
        this.setRootNode(node);

        logger = Logger.getLogger(LOGGER_NAME);

        MainResultsNode results = (MainResultsNode) node.getChildAt(0);
        client = new SMCPluginDummyClient(results, logger, APP_DATA_SUBDIR, dproClientInstallDir);

        results.loadPreviouslyCreatedReports();
        queueThread = new MessageQueueListenerThread();
        queueThread.start();
        debugPrint("Constructor: exiting");

    }

    public void consoleChange(ConsoleChangeEvent e)
    {

        debugPrint("consoleChange: entering");

        // Types 0, 3 and 5 reload the providers. Type 4 only removes provider nodes, type 9 shuts
        // the client down, and every other type is ignored.
        switch (e.getEventType())
        {

          case 0:
          case 3:
          case 5:
          {
            debugPrint("... server connected or repository changed");
            try
            {
                loadRegisteredProviders();
            }
            catch (MdException mde)
            {
                String title = bundle.getString("Plugin.Error.Dialog.title.txt");
                String fmt = "Plugin.Error.LoadingProviders.fmt.txt";
                String msg = bundle.formatString(fmt, mde.getMessage());
                JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
                mde.printStackTrace();
            }
            catch (RemoteException re)
            {
                debugPrint("... ... ... RemoteException: " + re.getMessage());
                Workspace.handleRemoteException(re);
            }

            // even if we have an error above, still need to fire this so
            //  the rootnode redisplays (especially on startup)
            List changedNodes = new ArrayList(1);
            NodeInterface rootNode = this.getRootNode();
            // The change is fired only when the root node has a parent, because its index is taken
            // from that parent.
            if (rootNode != null && rootNode.getParent() != null)
            {
                changedNodes.add(new IntObjPair(rootNode.getParent().getIndex(rootNode), rootNode));
                this.firePluginChange(3, rootNode, changedNodes);
            }
            break;
        }

          case 4:
          {
            RootNode rn = (RootNode) this.getRootNode();
            // Provider nodes are dropped here without being reloaded.
            rn.removeAllProviderNodes();
    
            List changedNodes = new ArrayList(1);
            NodeInterface rootNode = this.getRootNode();
            if (rootNode != null)
            {
                TreeNode parent = rootNode.getParent();
                if (parent != null)
                {
                    changedNodes.add(new IntObjPair(parent.getIndex(rootNode), rootNode));
                    this.firePluginChange(3, rootNode, changedNodes);
                }
            }
            break;
          }

          case 9:
            this.client.shutdown();
            break;

          default:
            break;
        }

        debugPrint("consoleChange: exiting");

    }

    /**
     * debugPrint utility method to print debugging messages.
     *
     * @param msg Message to be printed to the console.
     * @see SMCClient#PROP_DEBUG
     */
    public void debugPrint(String msg)
    {
        if (DEBUG)
        {
            System.err.println("[DT SAMCClient DEBUG]: " + msg);
        }
    }

    /**
     * The implementation of getAbout() for SMCClient
     *
     */
    public AboutInterface getAbout()
    {
        if (this.aboutDialogInfo == null)
        {
            // Created on the first request and reused after that.
            this.aboutDialogInfo  = new AboutDialogInfo(bundle);
        }
        return this.aboutDialogInfo;
    }
    
    // This is package visible as it can be used from the other classes
    //  (not the View classes) to find the correct controller.
    Controller getController()
    {
        return client.getController();
    }

    /**
     * The DPROClient is not guaranteed to be installed in a 
     * particular location relative to the SASMC plugin.  The best we can do is 
     * make an intelligent guess based on the assumption that the client will be
     * installed somewhere near the SASMC installation.
     */
    private String getDPROClientInstallDir()
    {
        String dproClientInstallDir = null;
        File dproClientInstallDirFile = null;
        
        // An explicit property value wins over the guessed location.
        String passedIn = System.getProperty(PROP_CLIENT_INSTALL_DIR);

        if (passedIn != null)
        {
            dproClientInstallDirFile = new File(passedIn);
        }
        else
        {
            // assume the DPROClient is installed in a location that can be
            // inferred relative to the SASMC installation.
            String sasMCInstallDir = Workspace.getWorkspace().getInstallDir();
            dproClientInstallDirFile = new File(sasMCInstallDir, DPRO_CLIENT_RELATIVE_PATH);
        }

        // try to get the canonical path, falling back to the absolute path if this is not possible.
        try
        {
            // The canonical path resolves the two ".." steps. For example, install dir /a/b/c
            // resolves to /a followed by the rest of the relative path.
            dproClientInstallDir = dproClientInstallDirFile.getCanonicalPath();
        }
        catch (Exception ioe)
        {
            // getCanonicalPath can throw IOException or SecurityException. The absolute path used
            // instead keeps the ".." segments.
            dproClientInstallDir = dproClientInstallDirFile.getAbsolutePath();
        }

        // Complain if we don't have this directory
        if (!dproClientInstallDirFile.isDirectory())
        {
            String msg = bundle.formatString(
                    "Plugin.Error.ClientNotFound.fmt.txt",
                    dproClientInstallDir);
            System.err.println(msg);
        }
        return dproClientInstallDir;
            
    }

    /**
     * Supplies the list of plug-in directories: the console's plug-ins
     * directory if set, otherwise the "plugins" directory below the
     * current working directory.
     *  
     * @return List A list of Strings naming the plug-in directories.
     * 
     */
    
    protected List getPluginDirectories() {
        
        List pluginDirs = new ArrayList();
        
        ConsoleInterface ci = this.getConsole();
        // The cast assumes the console is a MainConsole. Any other console throws
        // ClassCastException.
        MainConsole mci = (MainConsole) ci;
        String pluginDir = mci.getPluginsDir();
      
        if (pluginDir != null)
        {
            pluginDirs.add(pluginDir);
        }
        else 
        {
            String userDir = System.getProperty("user.dir");
            pluginDir = userDir + File.separator + "plugins";
            pluginDirs.add(pluginDir);
        }
        
        return pluginDirs;
    }
    
    
    public MainResultsNode getMainReportNode()
    {
        
        // Relies on the results node always being child 0 of the root node, as the constructor
        // also assumes.
        return (MainResultsNode) this.getRootNode().getChildAt(0);
        
    }
    
    
    public HonorContractContext honorContract(
        HonorContractParms parms)
    {

        // Run the contract with the plug-in's class loader as the context
        //  class loader, restoring the original one afterwards.
        HonorContractContext hcc;
        // The original loader is restored in finally, so it comes back even when honorContract
        // throws.
        ClassLoader orig = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try 
        {
            Controller controller = client.getController();   
            hcc = controller.honorContract(parms);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(orig);
        }
        return hcc;
           
    }
    
    protected void loadRegisteredProviders()
      throws MdException, RemoteException
    {

      // Existing provider nodes are removed first so a reload does not duplicate them. If the
      // metadata calls below throw, the root is left with no provider nodes.
      RootNode rn = (RootNode) this.getRootNode();
      rn.removeAllProviderNodes();

      ConsoleInterface console = this.getConsole();
      CMetadata repos = console.getDefaultRepository();

      String server = console.getServerName();
      int port = console.getServerPort();

      MetadataServerConnection metaConnection = new MetadataServerConnection(server, String.valueOf(port), repos);

      List providerList = metaConnection.getRegisteredProviders();

      Iterator i = providerList.iterator();
      while (i.hasNext())
      {
        String hostPort = (String) i.next();
        // Each entry is a String, and each one becomes its own provider node.
        rn.addProviderNode(hostPort);
      }

    }
 
    /**
     * This has the convenient side effect of disabling Drag and Drop operations.
     * 
     * @returns boolean false indicating that no Drag and Drop operations are defined
     */
    public boolean supportsDropOperations()
    {
        // Drop operations are not enabled for this plug-in
        return false;
    }

    // Inner class so that it can reach the enclosing plug-in's controller and client;
    //  passes each message from the controller to the client on the Swing event thread.
    class MessageQueueListenerThread extends Thread
    {
        public void run()
        {
            do {
                // m is final so the Runnable can capture it. invokeLater keeps messages in arrival
                // order and runs delegateMessage on the event dispatch thread, one at a time.
                final Message m = getController().getNextMessage();

                SwingUtilities.invokeLater(new Runnable()
                        {
                        public void run()
                        {
                            client.delegateMessage(m);
                        }

                        });
            } while (!this.isInterrupted());
        }

    }
}
