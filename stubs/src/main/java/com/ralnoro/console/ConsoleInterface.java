// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the console as a plug-in sees it. Written from the calls in 005_smcclient (SMCClient).
package com.ralnoro.console;

import com.ralnoro.metadata.remote.CMetadata;

/**
 * The console that hosts the navigation plug-ins.
 */
public interface ConsoleInterface
{
    /**
     * Register a listener for the console's changes (connection, repository, exit).
     */
    void addConsoleListener(ConsoleChangeListener listener);

    /**
     * @return the repository the console works with on the metadata server.
     */
    CMetadata getDefaultRepository();

    /**
     * @return the host of the metadata server the console is connected to.
     */
    String getServerName();

    /**
     * @return the port of the metadata server the console is connected to.
     */
    int getServerPort();
}
