// Stand-in for the vendor's management console workspace API (not available from any registry):
// the console's main window, which plug-ins use as the parent of their dialogs, and the
// console's handles to its install directory, its error reporting and the metadata server.
package com.ralnoro.workspace;

import com.ralnoro.metadata.remote.MdFactory;

import java.awt.GraphicsEnvironment;
import java.rmi.RemoteException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The console's main window. There is one, made when it is first asked for.
 */
public class Workspace extends JFrame
{
    private static final long serialVersionUID = 1L;

    private static Workspace workspace;
    private static MdFactory mdFactory;

    private Workspace()
    {
    }

    public static synchronized Workspace getWorkspace()
    {
        if (workspace == null)
        {
            workspace = new Workspace();
        }
        return workspace;
    }

    /**
     * @return the directory the console was started in, which is taken as its
     * install directory.
     */
    public String getInstallDir()
    {
        return System.getProperty("user.dir");
    }

    /**
     * @return the factory of the connections to the metadata server.
     */
    public static synchronized MdFactory getMdFactory()
    {
        if (mdFactory == null)
        {
            mdFactory = new MdFactory();
        }
        return mdFactory;
    }

    /**
     * Report a failed call to a server: on stderr, and in a message box
     * when there is a display.
     */
    public static void handleRemoteException(RemoteException re)
    {
        re.printStackTrace();
        if (!GraphicsEnvironment.isHeadless())
        {
            JOptionPane.showMessageDialog(workspace, re.getMessage(), "Remote Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
