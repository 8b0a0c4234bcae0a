// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the listener a plug-in registers to hear of the console's changes.
package com.ralnoro.console;

import java.util.EventListener;

/**
 * Told of the console's changes.
 */
public interface ConsoleChangeListener extends EventListener
{
    void consoleChange(ConsoleChangeEvent e);
}
